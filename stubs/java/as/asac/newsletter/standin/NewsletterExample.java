/**
 * The example, in the portal's part: renders both tabs of the admin portlet on sample data, runs
 * its four actions and the NewsletterUtil jobs. Its arguments (name=value) are render parameters.
 */
package as.asac.newsletter.standin;

import as.asac.newsletter.model.Addresse;
import as.asac.newsletter.model.Bulletin;
import as.asac.newsletter.model.MailEntry;
import as.asac.newsletter.model.Mailing;
import as.asac.newsletter.service.BulletinLocalServiceUtil;
import as.asac.newsletter.service.MailEntryLocalServiceUtil;
import as.asac.newsletter.service.MailingLocalServiceUtil;
import as.asac.newsletter.service.SampleData;
import as.asac.newsletter.web.constants.NewsletterPortletKeys;
import as.asac.newsletter.web.util.NewsletterUtil;

import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.frontend.taglib.clay.servlet.taglib.display.context.SearchContainerManagementToolbarDisplayContext;
import com.liferay.portal.kernel.bean.BeanPropertiesUtil;
import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletRequest;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs a console walk-through of the admin portlet and NewsletterUtil: it seeds three bulletins
 * and three lists through the portlet's update actions, then renders each tab named by the tab
 * argument (or both). Next it runs the four actions, removing the first row seen on each tab, and
 * prints NewsletterUtil's results for vocabulary lookup, mailing queueing, e-mail sending,
 * progress, preview page and captcha checks. Arguments are name=value pairs used as render
 * parameters. _rowIds keeps only the first row id per tab, since it uses putIfAbsent. The run ends
 * with System.exit.
 */
public class NewsletterExample {

	public static void main(String[] args) throws Exception {
		PortalStandIn.start();

		_companyId = PortalStandIn.addCompany("http://news.example.com");

		long contentPlid = PortalStandIn.addLayout(_GROUP_ID, false, "content");

		_plid = PortalStandIn.addLayout(_GROUP_ID, false, "portlet");
		_portlet = PortletStandIn.deploy("as.asac.newsletter.web.NewsletterAdminPortlet");

		String[] names = {"May", "June", "April", "Members", "Partners", "Press"};

		for (int i = 0; i < names.length; i++) {
			_call(
				(i < 3) ? NewsletterPortletKeys.ACTION_UPDATE_BULLETIN :
					NewsletterPortletKeys.ACTION_UPDATE_LIST,
				"name", names[i]);
		}

		Map<String, String[]> parameters = new HashMap<>();

		for (String arg : args) {
			parameters.put(arg.split("=")[0], new String[] {arg.split("=")[1]});
		}

		String[] tabs = parameters.getOrDefault(
			"tab", new String[] {NewsletterPortletKeys.TAB_BULLETIN, NewsletterPortletKeys.TAB_LIST});

		for (String tab : tabs) {
			parameters.put("tab", new String[] {tab});

			_render(parameters);
		}

		System.out.println("\n== The four actions");

		_call(NewsletterPortletKeys.ACTION_UPDATE_BULLETIN, "name", "July");
		_call(
			NewsletterPortletKeys.ACTION_REMOVE_BULLETIN, "rowIds",
			_rowIds.get(NewsletterPortletKeys.TAB_BULLETIN));
		_call(NewsletterPortletKeys.ACTION_UPDATE_LIST, "name", "Friends");
		_call(
			NewsletterPortletKeys.ACTION_REMOVE_LIST, "rowIds",
			_rowIds.get(NewsletterPortletKeys.TAB_LIST));

		for (String tab : tabs) {
			_render(Map.of("tab", new String[] {tab}));
		}

		System.out.println("\n== Vocabulary lookup");

		long otherGroupId = _GROUP_ID + 1;

		AssetVocabularyLocalServiceUtil.addVocabulary(
			0, _GROUP_ID, "Articles", null, null,
			"selectedClassNameIds=" + PortalUtil.getClassNameId("Article") + ":-1", null);
		AssetVocabularyLocalServiceUtil.addVocabulary(0, _GROUP_ID, "Topics", null, null, null, null);

		for (long groupId : new long[] {_GROUP_ID, otherGroupId}) {
			AssetVocabulary assetVocabulary = NewsletterUtil.getGroupVocabularyByClassName(
				groupId, Addresse.class.getName());

			System.out.println(
				"site " + groupId + ": getGroupVocabularyByClassName " +
					((assetVocabulary == null) ? null : assetVocabulary.getName()) +
						", getVocabulariesByClassName " +
							_column(
								NewsletterUtil.getVocabulariesByClassName(
									groupId, Addresse.class.getName()),
								"name"));
		}

		System.out.println("\n== Mailing status, queue and personal e-mail");

		Bulletin bulletin = BulletinLocalServiceUtil.getBulletins(_GROUP_ID, 0, 1, null).get(0);
		Mailing mailing = MailingLocalServiceUtil.fetchMailing(
			SampleData.addMailing(
				bulletin.getBulletinId(), NewsletterPortletKeys.STATUS_SENDING, "news@example.com",
				"Asac News", SampleData.addAddresse("Ana", "Lopez", "ana@example.com"),
				SampleData.addAddresse("Luis", "Garcia", "luis@example.com"),
				SampleData.addAddresse("Eva", "Ruiz", "eva@example.com"),
				SampleData.addAddresse("Bad", "Address", "bad address@")));
		int status = mailing.getStatus();

		System.out.println(
			"status " + status + ": " +
				LanguageUtil.get(
					(HttpServletRequest)null, NewsletterPortletKeys.getStatusLabel(status)) +
						", css class " + NewsletterPortletKeys.getStatusCssClass(status));

		NewsletterUtil.queueMailingEntries(mailing, new ServiceContext());
		NewsletterUtil.queueMailingEntries(mailing, new ServiceContext());

		List<MailEntry> mailEntries = MailEntryLocalServiceUtil.getByMailingId(
			mailing.getMailingId(), -1, -1, null);
		List<Addresse> addresses = MailingLocalServiceUtil.getAddresses(
			mailing.getMailingId(), -1, -1, null);

		System.out.println(
			"queued twice: " + _column(mailEntries, "email") + ", sending " +
				_column(mailEntries, "sending") + ", isScheduled " +
					NewsletterUtil.isScheduled(mailing.getMailingId()));

		for (int i = 0; i < mailEntries.size(); i++) {
			String text = NewsletterUtil.fixBody(
				NewsletterUtil.processText(
					"<p>Hello @name@ @surname@</p><a href=\"/read?b=@bulletinUuid@\">Read</a>" +
						"<img src=\"/logo.png\"><a href=\"/quit?a=@addresseUuid@\">Quit</a>",
					bulletin, addresses.get(i)),
				_companyId, _GROUP_ID);

			System.out.println(
				"sendEmail to " + mailEntries.get(i).getEmail() + ": " +
					NewsletterUtil.sendEmail(mailEntries.get(i), mailing, text, bulletin.getName()));
		}

		NewsletterUtil.updateMailingEntriesSendStatus(mailing.getMailingId(), false);

		System.out.println(
			"updateMailingEntriesSendStatus false: sending " +
				_column(
					MailEntryLocalServiceUtil.getByMailingId(mailing.getMailingId(), -1, -1, null),
					"sending") +
						", progress " + NewsletterUtil.getMailingProgress(mailing) + "%");

		for (MailEntry mailEntry : mailEntries.subList(0, 3)) {
			SampleData.update(
				"delete from Newsletter_MailEntry where mailEntryId = ?",
				mailEntry.getMailEntryId());
		}

		System.out.println(
			"3 of 4 entries sent and removed, progress " +
				NewsletterUtil.getMailingProgress(mailing) + "%");

		NewsletterUtil.unQueueMailingEntries(mailing.getMailingId());

		System.out.println(
			"unQueueMailingEntries: " +
				MailEntryLocalServiceUtil.countByMailingId(mailing.getMailingId()) + " entries");

		System.out.println("\n== Preview page");

		long otherPlid = PortalStandIn.addLayout(otherGroupId, false, "portlet");

		System.out.println(
			"site " + _GROUP_ID + ", pages " + contentPlid + " (content), " + _plid +
				" (portlet): " + NewsletterUtil.getLayoutPreviewPlid(_GROUP_ID) + "\nsite " +
					otherGroupId + ", page " + otherPlid + " (portlet): " +
						NewsletterUtil.getLayoutPreviewPlid(otherGroupId));

		System.out.println("\n== Captcha, text 4ab2 kept in the session");

		for (String answer : new String[] {"4ab2", "zzzz"}) {
			PortletRequest portletRequest = PortletStandIn.request(
				NewsletterPortletKeys.NEWSLETTERADMIN_PORTLET_ID, PortletRequest.ACTION_PHASE,
				_companyId, _plid, Map.of("captchaText", new String[] {answer}));

			portletRequest.getPortletSession().setAttribute(WebKeys.CAPTCHA_TEXT, "4ab2");

			System.out.println(
				"checkCaptcha, answer " + answer + ": " +
					NewsletterUtil.checkCaptcha((ActionRequest)portletRequest));
		}

		System.exit(0);
	}

	private static void _call(String actionName, String name, String value) throws Exception {
		System.out.println("action " + actionName + " " + name + "=" + value);

		PortletStandIn.call(
			_portlet, PortletRequest.ACTION_PHASE, _companyId, _plid,
			Map.of(
				ActionRequest.ACTION_NAME, new String[] {actionName}, name, new String[] {value}));
	}

	private static String _column(List<?> rows, String property) {
		StringBuilder sb = new StringBuilder();

		for (Object row : rows) {
			sb.append(" " + BeanPropertiesUtil.getObjectSilent(row, property));
		}

		return "[" + sb.toString().trim() + "]";
	}

	private static void _render(Map<String, String[]> parameters) throws Exception {
		System.out.print("\n== Render");

		parameters.forEach((name, values) -> System.out.print(" " + name + "=" + values[0]));

		PortletRequest portletRequest = PortletStandIn.call(
			_portlet, PortletRequest.RENDER_PHASE, _companyId, _plid, parameters);

		SearchContainerManagementToolbarDisplayContext toolbar =
			(SearchContainerManagementToolbarDisplayContext)portletRequest.getAttribute(
				"managementToolbarDisplayContext");
		SearchContainer<?> searchContainer = (SearchContainer<?>)portletRequest.getAttribute(
			"searchContainer");

		System.out.println(
			"\npage: " + portletRequest.getAttribute(PortletStandIn.INCLUDED_PAGE) +
				"\ncreation menu: " + toolbar.getCreationMenu() + "\nfilter: " +
					toolbar.getFilterDropdownItems() + "\nactions: " +
						toolbar.getActionDropdownItems() + "\nsorting: " +
							toolbar.getSortingURL() + "\nrows " +
								(searchContainer.getStart() + 1) + " to " +
									searchContainer.getResultEnd() + " of " +
										searchContainer.getTotal() + ":");

		String tab = parameters.get("tab")[0];
		String id = tab.equals(NewsletterPortletKeys.TAB_LIST) ? "categoryId" : "bulletinId";

		for (Object row : searchContainer.getResults()) {
			System.out.println(
				"  " + _column(List.of(row), id) + " " + _column(List.of(row), "name") + " " +
					_column(List.of(row), "createDate"));

			_rowIds.putIfAbsent(tab, String.valueOf(BeanPropertiesUtil.getObjectSilent(row, id)));
		}

		List<?> breadcrumbEntries = (List<?>)PortalUtil.getHttpServletRequest(
			portletRequest
		).getAttribute(
			WebKeys.PORTLET_BREADCRUMBS
		);

		System.out.println(
			"breadcrumb: " + _column(breadcrumbEntries, "title") + " " +
				_column(breadcrumbEntries, "URL"));
	}

	private static final long _GROUP_ID = 20121;

	private static long _companyId;
	private static long _plid;
	private static GenericPortlet _portlet;
	private static final Map<String, String> _rowIds = new HashMap<>();

}
