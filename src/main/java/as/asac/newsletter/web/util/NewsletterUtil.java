/*
 * Static helpers for the newsletter module: finding asset vocabularies that apply to a class,
 * building breadcrumb and preview-page links, queueing and tracking the per-recipient mail entries
 * of a mailing, and sending personalised HTML mail. A mailing's addresses are turned into mail
 * entries by queueMailingEntries, removed by unQueueMailingEntries, and flagged by
 * updateMailingEntriesSendStatus. getMailingProgress compares the entry count with the address
 * count. Before sending, message text goes through processText for placeholders and fixBody for
 * absolute links. Most helpers catch service exceptions, log them and return a default value
 * rather than throwing.
 */
package as.asac.newsletter.web.util;

import as.asac.newsletter.model.Addresse;
import as.asac.newsletter.model.Bulletin;
import as.asac.newsletter.model.MailEntry;
import as.asac.newsletter.model.Mailing;
import as.asac.newsletter.service.BulletinLocalServiceUtil;
import as.asac.newsletter.service.MailEntryLocalServiceUtil;
import as.asac.newsletter.service.MailingLocalServiceUtil;
import as.asac.newsletter.web.constants.NewsletterPortletKeys;

import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.captcha.util.CaptchaUtil;
import com.liferay.mail.kernel.model.MailMessage;
import com.liferay.mail.kernel.service.MailServiceUtil;
import com.liferay.portal.kernel.captcha.CaptchaException;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ClassName;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.servlet.taglib.ui.BreadcrumbEntry;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.xml.DocumentException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.portlet.ActionRequest;
import javax.portlet.PortletRequest;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;
import javax.servlet.http.HttpServletRequest;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NewsletterUtil {

    /**
     * Returns the first vocabulary of the group whose selected class name ids include the id of
     * classNameString, or null when none match or the group has no vocabularies.
     */
    public static AssetVocabulary getGroupVocabularyByClassName(long groupId,
	    String classNameString) throws SystemException {

	AssetVocabulary assetVocabulary = null;

	ClassName className = ClassNameLocalServiceUtil
		.getClassName(classNameString);

	long[] groupIds = { groupId };

	List<AssetVocabulary> assetVocabularies = AssetVocabularyLocalServiceUtil
		.getGroupsVocabularies(groupIds, className.getValue());

	for (AssetVocabulary vocabulary : assetVocabularies) {
	    if (Arrays.stream(vocabulary.getSelectedClassNameIds()).anyMatch(
		    value -> (value == className.getClassNameId()))) {
		assetVocabulary = vocabulary;
		break;
	    }
	}
	// Only the first vocabulary is logged, which is not necessarily the matched one.
	AssetVocabulary vocabularyForLog = assetVocabularies.size() > 0 ? assetVocabularies
		.get(0) : null;

	if (_log.isDebugEnabled()) {
	    _log.debug("groupId: " + groupId);
	    _log.debug("classNameString: " + classNameString);
	    _log.debug("assetVocabularies size: " + assetVocabularies.size());
	    if (Validator.isNotNull(vocabularyForLog)
		    && vocabularyForLog.getSelectedClassNameIds().length > 0) {
		_log.debug("assetVocabulary modelClassNameIds: "
			+ StringUtil.merge(
				vocabularyForLog.getSelectedClassNameIds(), ","));
	    }
	    if (Validator.isNotNull(assetVocabulary)) {
		_log.debug("assetVocabulary title: "
			+ assetVocabulary.getTitle(LocaleUtil.getDefault()));
		_log.debug("classNameId: " + className.getClassNameId());
		_log.debug("className value: " + className.getValue());
	    }
	    _log.debug("-----------------------------------");
	}

	return assetVocabulary;
    }

    public static BreadcrumbEntry getBreadcrumbEntry(String title,
	    Map<String, String> params, HttpServletRequest httpServletRequest) {
	ThemeDisplay themeDisplay = (ThemeDisplay) httpServletRequest
		.getAttribute(WebKeys.THEME_DISPLAY);
	BreadcrumbEntry breadcrumbEntry = new BreadcrumbEntry();

	// The URL always targets the newsletter admin portlet on the current layout in render phase,
	// whatever portlet is calling this.
	LiferayPortletURL liferayPortletURL = PortletURLFactoryUtil.create(
		httpServletRequest,
		"as_asac_newsletter_web_NewsletterAdminPortlet",
		themeDisplay.getLayout(), PortletRequest.RENDER_PHASE);

	try {
	    // If the maximized state is refused, the error is logged and the URL is built in its
	    // current window state.
	    liferayPortletURL.setWindowState(WindowState.MAXIMIZED);
	} catch (WindowStateException e) {
	    _log.error(e);
	}

	breadcrumbEntry.setTitle(LanguageUtil.get(httpServletRequest, title));

	// Every map entry becomes a URL parameter; keys longer than 50 characters are shortened first.
	for (Map.Entry<String, String> entry : params.entrySet()) {
	    liferayPortletURL.setParameter(
		    StringUtil.shorten(entry.getKey(), 50), entry.getValue());
	}

	breadcrumbEntry.setURL(liferayPortletURL.toString());

	return breadcrumbEntry;
    }

    /**
     * False when no mailing has this id or the lookup throws SystemException.
     */
    public static boolean isScheduled(long mailingId) {

	boolean scheduled = false;

	try {
	    Mailing mailing = MailingLocalServiceUtil.fetchMailing(mailingId);

	    scheduled = Validator.isNotNull(mailing) && isScheduled(mailing);

	} catch (SystemException e) {
	    _log.error(e);
	}

	return scheduled;
    }

    public static boolean isScheduled(Mailing mailing) {

	boolean scheduled = false;

	// Scheduled and sending mailings count as scheduled
	if (mailing.getStatus() == NewsletterPortletKeys.STATUS_SCHEDULED
		|| mailing.getStatus() == NewsletterPortletKeys.STATUS_SENDING) {
	    scheduled = true;
	}

	return scheduled;
    }

    public static void queueMailingEntries(Mailing mailing,
	    ServiceContext serviceContext) throws SystemException {

	// Passing -1, -1 and a null comparator requests every address of the mailing with no paging or
	// ordering.
	List<Addresse> addresses = MailingLocalServiceUtil.getAddresses(
		mailing.getMailingId(), -1, -1, null);

	Bulletin bulletin = BulletinLocalServiceUtil.fetchBulletin(mailing
		.getBulletinId());

	for (Addresse addresse : addresses) {
	    try {
		MailEntry mailEntry = MailEntryLocalServiceUtil
			.getByAddresseIdAndMailingId(addresse.getAddresseId(),
				mailing.getMailingId());

		// An address that already has an entry for this mailing is skipped, so calling this again
		// queues only newly added addresses.
		if (Validator.isNull(mailEntry)) {
		    MailEntryLocalServiceUtil.addMailEntry(mailing, addresse,
			    bulletin.getUuid(), true, mailing.getStartDate(),
			    serviceContext);
		}

	    } catch (PortalException pe) {

		_log.debug(pe);
	    } catch (SystemException se) {

		_log.debug(se);
	    }
	}

    }

    /**
     * Deletes every queued entry of the mailing, the reverse of queueMailingEntries.
     */
    public static void unQueueMailingEntries(long mailingId) {
	MailEntryLocalServiceUtil.removeByMailingId(mailingId);
    }

    public static void updateMailingEntriesSendStatus(long mailingId,
	    boolean sending) {

	List<MailEntry> mailEntries = MailEntryLocalServiceUtil.getByMailingId(
		mailingId, -1, -1, null);

	// Each entry is saved separately; if one update fails it is logged and the remaining entries
	// are still updated.
	for (MailEntry mailEntry : mailEntries) {
	    mailEntry.setSending(sending);
	    try {
		MailEntryLocalServiceUtil.updateMailEntry(mailEntry);
	    } catch (SystemException e) {
		_log.error(e);
	    }
	}

    }

    /**
     * Percentage of the mailing's addresses that no longer have a mail entry; e.g. 200 addresses
     * and 50 entries left give (200 - 50) * 100 / 200 = 75.
     */
    public static int getMailingProgress(Mailing mailing) {

	int percentage = 0;

	try {
	    int mailEntriesCount = MailEntryLocalServiceUtil
		    .countByMailingId(mailing.getMailingId());

	    int mailingAddresseCount = MailingLocalServiceUtil
		    .countAddresses(mailing.getMailingId());

	    // With no addresses the division is skipped and the result stays 0.
	    if (mailingAddresseCount > 0) {
		int difference = mailingAddresseCount - mailEntriesCount;
		percentage = difference * 100 / mailingAddresseCount;
	    }

	    _log.debug(percentage);
	} catch (SystemException e) {
	    _log.error(e);
	}

	return percentage;
    }

    /**
     * Sends one HTML message from the mailing's sender address to the entry's address; returns
     * false only when an address cannot be parsed or the display name cannot be encoded, and true
     * once the message has been handed to the mail service.
     */
    public static boolean sendEmail(MailEntry mailEntry, Mailing mailing,
	    String body, String subject) {

	if (_log.isDebugEnabled()) {
	    _log.debug("Enviando email a :" + mailEntry.getEmail());
	    _log.debug("Asunto :" + subject);
	    _log.debug("Con contenido a :" + body);
	}

	try {
	    InternetAddress from = new InternetAddress(mailing.getEmail());

	    // The display name is only set when present, so the sender may appear as a bare address.
	    if (Validator.isNotNull(mailing.getEmailName())) {
		from.setPersonal(mailing.getEmailName());
	    }

	    InternetAddress to = new InternetAddress(mailEntry.getEmail());
	    MailMessage mailMessage = new MailMessage();
	    mailMessage.setSubject(subject);
	    mailMessage.setBody(body);
	    mailMessage.setFrom(from);
	    mailMessage.setTo(to);
	    mailMessage.setHTMLFormat(true);

	    MailServiceUtil.sendEmail(mailMessage);
	} catch (AddressException e) {
	    _log.error(e);
	    return false;
	} catch (UnsupportedEncodingException e) {
	    _log.error(e);
	    return false;
	}

	return true;
    }

    public static String processText(String text, Bulletin bulletin,
	    Addresse addresse) {

	// Placeholders are replaced only when text, bulletin and addresse are all present; otherwise
	// the text comes back unchanged.
	if (Validator.isNotNull(text) && Validator.isNotNull(bulletin)
		&& Validator.isNotNull(addresse)) {
	    text = text.replace("@name@", addresse.getName());
	    text = text.replace("@surname@", addresse.getSurname());
	    text = text.replace("@addresseUuid@", addresse.getUuid());
	    text = text.replace("@bulletinUuid@", bulletin.getUuid());
	}

	if (_log.isDebugEnabled()) {
	    _log.debug(text);
	}

	return text;
    }

    /**
     * Chooses the page used to preview content: the group's default page if it is a portlet page,
     * else the first public portlet page.
     */
    public static long getLayoutPreviewPlid(long groupId)
	    throws SystemException {

	long defaultPlid = LayoutLocalServiceUtil.getDefaultPlid(groupId);
	Layout defaultLayout = LayoutLocalServiceUtil.fetchLayout(defaultPlid);

	// When the default layout cannot be fetched, the default plid is returned as is.
	if (Validator.isNotNull(defaultLayout)
		&& !defaultLayout.isTypePortlet()) {

	    _log.debug("defaultLayout: " + defaultLayout);

	    List<Layout> publicLayouts = LayoutLocalServiceUtil.getLayouts(
		    groupId, false);

	    // Use the first public portlet layout, if any
	    for (Layout layoutToLink : publicLayouts) {
		if (layoutToLink.isTypePortlet()) {
		    defaultPlid = layoutToLink.getPlid();
		    break;
		}
	    }
	}

	return defaultPlid;
    }

    /**
     * Lists the group's vocabularies that apply to className, reading the selectedClassNameIds
     * setting of each vocabulary directly.
     */
    public static List<AssetVocabulary> getVocabulariesByClassName(long groupId,
	    String className) {

	long targetClassNameId = PortalUtil.getClassNameId(className);

	List<AssetVocabulary> matchedVocabularies = new ArrayList<AssetVocabulary>();
	List<AssetVocabulary> vocabularies = new ArrayList<AssetVocabulary>();

	try {
	    vocabularies = AssetVocabularyLocalServiceUtil
		    .getGroupVocabularies(groupId, true);
	} catch (PortalException e) {
	    _log.error(e);
	}

	for (AssetVocabulary vocabulary : vocabularies) {
	    try {

		String settings = vocabulary.getSettings();

		// A vocabulary with no settings, or with no selectedClassNameIds entry, is treated as
		// applying to every class and is always included.
		if (Validator.isNull(settings)) {
		    matchedVocabularies.add(vocabulary);
		    continue;
		}

		UnicodeProperties settingsProperties = new UnicodeProperties(
			true);

		settingsProperties.load(settings);

		String selectedClassNameIdsStr = settingsProperties
			.getProperty("selectedClassNameIds");

		if (Validator.isNull(selectedClassNameIdsStr)) {
		    matchedVocabularies.add(vocabulary);
		    continue;
		}

		// Entries look like "classNameId:classTypePK"
		String[] mappings = selectedClassNameIdsStr.split(",");

		for (String mapping : mappings) {
		    String[] parts = mapping.split(":");

		    // Only the part before the colon is compared; e.g. "10005:0" matches when the target
		    // class name id is 10005.
		    if (parts.length > 0) {
			long classNameId = Long.parseLong(parts[0]);

			if (classNameId == targetClassNameId) {
			    matchedVocabularies.add(vocabulary);

			    break;
			}
		    }
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	return matchedVocabularies;
    }

    /**
     * Returns an empty list when the captcha passes, or a list with the one language key
     * "contact-error-captcha" when it fails.
     */
    public static List<String> checkCaptcha(ActionRequest actionRequest) {

	List<String> errors = new ArrayList<String>();

	try {
	    CaptchaUtil.check(actionRequest);
	} catch (CaptchaException ce) {
	    _log.info(ce);
	    errors.add("contact-error-captcha");
	}

	return errors;
    }

    /**
     * Resolves relative link and image URLs against the site's portal URL so they still work when
     * the HTML is read in a mail client.
     */
    public static String fixBody(String body, long companyId, long groupId)
	    throws DocumentException {

	try {
	    Company company = CompanyLocalServiceUtil.getCompanyById(companyId);

	    String portalUrl = company.getPortalURL(groupId, false);

	    // Jsoup wraps fragments in a full html/head/body document, so the returned body is a
	    // complete HTML document, not the original fragment.
	    Document document = Jsoup.parse(body, portalUrl);

	    Elements links = document.select("a[href]");
	    for (Element element : links) {
		String fullPath = element.absUrl("href");
		element.attr("href", fullPath);
	    }

	    Elements images = document.select("img");
	    for (Element element : images) {
		String fullPath = element.absUrl("src");
		element.attr("src", fullPath);
	    }

	    body = document.html();

	} catch (Exception e) {
	    _log.error(e);
	}
	return body;
    }

    private static Log _log = LogFactoryUtil
	    .getLog(NewsletterUtil.class.getName());
}
