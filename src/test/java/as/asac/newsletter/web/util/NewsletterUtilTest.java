package as.asac.newsletter.web.util;

import as.asac.newsletter.model.Addresse;
import as.asac.newsletter.model.Bulletin;
import as.asac.newsletter.model.MailEntry;
import as.asac.newsletter.model.Mailing;
import as.asac.newsletter.service.BulletinLocalServiceUtil;
import as.asac.newsletter.service.MailEntryLocalServiceUtil;
import as.asac.newsletter.service.MailingLocalServiceUtil;
import as.asac.newsletter.service.NewsletterTables;
import as.asac.newsletter.standin.PortalStandIn;
import as.asac.newsletter.standin.PortletStandIn;
import as.asac.newsletter.standin.SampleData;

import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.PortletRequest;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class NewsletterUtilTest {

	@Before
	public void setUp() throws Exception {
		PortalStandIn.start();
		NewsletterTables.createTables();

		_bulletin = BulletinLocalServiceUtil.addBulletin(_GROUP_ID, "June");
	}

	@Test
	public void testCaptcha() throws Exception {
		long plid = PortalStandIn.addLayout(_GROUP_ID, false, "portlet");

		for (String answer : new String[] {"4ab2", "4AB2", ""}) {
			PortletRequest portletRequest = PortletStandIn.request(
				"newsletter", PortletRequest.ACTION_PHASE,
				PortalStandIn.addCompany("http://a.com"), plid,
				Map.of("captchaText", new String[] {answer}));

			portletRequest.getPortletSession().setAttribute(WebKeys.CAPTCHA_TEXT, "4ab2");

			Assert.assertEquals(
				answer.equals("4ab2") ? List.of() : List.of("contact-error-captcha"),
				NewsletterUtil.checkCaptcha((ActionRequest)portletRequest));
		}
	}

	@Test
	public void testLayoutPreviewPlid() {
		PortalStandIn.addLayout(_GROUP_ID, false, "content");
		PortalStandIn.addLayout(_GROUP_ID, true, "portlet");

		long plid = PortalStandIn.addLayout(_GROUP_ID, false, "portlet");

		PortalStandIn.addLayout(_GROUP_ID, false, "portlet");

		Assert.assertEquals(plid, NewsletterUtil.getLayoutPreviewPlid(_GROUP_ID));

		plid = PortalStandIn.addLayout(_GROUP_ID + 1, false, "portlet");

		PortalStandIn.addLayout(_GROUP_ID + 1, false, "portlet");

		Assert.assertEquals(plid, NewsletterUtil.getLayoutPreviewPlid(_GROUP_ID + 1));
	}

	@Test
	public void testMailingProgress() throws Exception {
		Mailing mailing = _addMailing(1, 4);

		NewsletterUtil.queueMailingEntries(mailing, new ServiceContext());

		Assert.assertEquals(0, NewsletterUtil.getMailingProgress(mailing));

		NewsletterUtil.unQueueMailingEntries(mailing.getMailingId());

		MailEntryLocalServiceUtil.addMailEntry(
			mailing, MailingLocalServiceUtil.getAddresses(mailing.getMailingId(), 0, 1, null).get(0),
			_bulletin.getUuid(), true, null, new ServiceContext());

		Assert.assertEquals(75, NewsletterUtil.getMailingProgress(mailing));
		Assert.assertEquals(0, NewsletterUtil.getMailingProgress(_addMailing(1, 0)));
	}

	@Test
	public void testPersonalEmail() throws Exception {
		Mailing mailing = _addMailing(1, 1);
		Addresse addresse = MailingLocalServiceUtil.getAddresses(
			mailing.getMailingId(), -1, -1, null).get(0);
		String text = "@name@ @surname@ <a href=\"/u?a=@addresseUuid@&b=@bulletinUuid@\">u</a>" +
			"<img src=\"img/logo.png\"><a href=\"https://b.org/x\">x</a>";

		Assert.assertEquals(text, NewsletterUtil.processText(text, null, addresse));

		String body = NewsletterUtil.fixBody(
			NewsletterUtil.processText(text, _bulletin, addresse),
			PortalStandIn.addCompany("http://news.example.com/"), _GROUP_ID);

		NewsletterUtil.queueMailingEntries(mailing, new ServiceContext());

		MailEntry mailEntry = MailEntryLocalServiceUtil.getByMailingId(
			mailing.getMailingId(), -1, -1, null).get(0);

		Assert.assertTrue(NewsletterUtil.sendEmail(mailEntry, mailing, body, "June"));

		String mail = PortalStandIn.sentMails.get(0);

		Assert.assertTrue(mail, mail.contains("from: News <news@example.com>\n  to: user0@example.com"));
		Assert.assertTrue(
			mail,
			mail.contains(
				"Name0 Surname0 <a href=\"http://news.example.com/u?a=" + addresse.getUuid() +
					"&amp;b=" + _bulletin.getUuid() + "\">u</a><img src=\"http://news." +
						"example.com/img/logo.png\"><a href=\"https://b.org/x\">"));

		mailEntry.setEmail("user0 @example..com");

		Assert.assertFalse(NewsletterUtil.sendEmail(mailEntry, mailing, body, "June"));
		Assert.assertEquals(1, PortalStandIn.sentMails.size());
	}

	@Test
	public void testQueue() throws Exception {
		Mailing mailing = _addMailing(4, 3);
		List<Addresse> addresses = MailingLocalServiceUtil.getAddresses(
			mailing.getMailingId(), -1, -1, null);

		MailEntryLocalServiceUtil.addMailEntry(
			mailing, addresses.get(0), _bulletin.getUuid(), false, null, new ServiceContext());

		Mailing otherMailing = _addMailing(0, 2);

		for (Mailing queuedMailing : new Mailing[] {mailing, mailing, otherMailing}) {
			NewsletterUtil.queueMailingEntries(queuedMailing, new ServiceContext());
		}

		List<MailEntry> mailEntries = MailEntryLocalServiceUtil.getByMailingId(
			mailing.getMailingId(), -1, -1, null);

		Assert.assertEquals(3, mailEntries.size());

		for (int i = 0; i < 3; i++) {
			Assert.assertEquals(addresses.get(i).getAddresseId(), mailEntries.get(i).getAddresseId());
			Assert.assertEquals(addresses.get(i).getEmail(), mailEntries.get(i).getEmail());
			Assert.assertEquals(i > 0, mailEntries.get(i).isSending());
		}

		Assert.assertEquals(mailing.getStartDate(), mailEntries.get(1).getSendDate());
		Assert.assertEquals(_bulletin.getUuid(), mailEntries.get(1).getBulletinUuid());

		NewsletterUtil.updateMailingEntriesSendStatus(mailing.getMailingId(), false);

		for (MailEntry mailEntry :
				MailEntryLocalServiceUtil.getByMailingId(mailing.getMailingId(), -1, -1, null)) {

			Assert.assertFalse(mailEntry.isSending());
		}

		NewsletterUtil.unQueueMailingEntries(mailing.getMailingId());

		Assert.assertEquals(0, MailEntryLocalServiceUtil.countByMailingId(mailing.getMailingId()));
		Assert.assertEquals(
			2, MailEntryLocalServiceUtil.countByMailingId(otherMailing.getMailingId()));
	}

	@Test
	public void testScheduled() throws Exception {
		for (int status = 0; status < 5; status++) {
			Assert.assertEquals(
				(status == 1) || (status == 4),
				NewsletterUtil.isScheduled(_addMailing(status, 0).getMailingId()));
		}
	}

	@Test
	public void testVocabularies() throws Exception {
		String addresse = Addresse.class.getName();

		_addVocabulary(_GROUP_ID, "Topics", null);
		_addVocabulary(_GROUP_ID, "Articles", "selectedClassNameIds=" + PortalUtil.getClassNameId("Article") + ":0");
		_addVocabulary(
			_GROUP_ID, "Lists",
			"selectedClassNameIds=" + PortalUtil.getClassNameId("Article") + ":0," +
				PortalUtil.getClassNameId(addresse) + ":-1");
		_addVocabulary(_GROUP_ID + 1, "Tags", null);

		Assert.assertEquals(
			"Lists", NewsletterUtil.getGroupVocabularyByClassName(_GROUP_ID, addresse).getName());
		Assert.assertNull(NewsletterUtil.getGroupVocabularyByClassName(_GROUP_ID + 1, addresse));
		Assert.assertNull(NewsletterUtil.getGroupVocabularyByClassName(_GROUP_ID + 2, addresse));
		Assert.assertEquals(
			"[Topics, Lists]", _names(NewsletterUtil.getVocabulariesByClassName(_GROUP_ID, addresse)));
		Assert.assertEquals(
			"[Tags]", _names(NewsletterUtil.getVocabulariesByClassName(_GROUP_ID + 1, addresse)));
	}

	private Mailing _addMailing(int status, int addresseCount) throws Exception {
		long[] addresseIds = new long[addresseCount];

		for (int i = 0; i < addresseCount; i++) {
			addresseIds[i] = SampleData.addAddresse(
				"Name" + i, "Surname" + i, "user" + i + "@example.com");
		}

		return MailingLocalServiceUtil.fetchMailing(
			SampleData.addMailing(
				_bulletin.getBulletinId(), status, "news@example.com", "News", addresseIds));
	}

	private void _addVocabulary(long groupId, String title, String settings)
		throws Exception {

		AssetVocabularyLocalServiceUtil.addVocabulary(
			0, groupId, title, null, null, settings, null);
	}

	private String _names(List<AssetVocabulary> assetVocabularies) {
		return Arrays.toString(
			assetVocabularies.stream().map(AssetVocabulary::getName).toArray());
	}

	private static final long _GROUP_ID = 20121;

	private Bulletin _bulletin;

}
