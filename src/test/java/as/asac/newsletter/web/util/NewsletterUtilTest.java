/*
 * Exercises NewsletterUtil on the services and tables: the captcha check, choosing a preview
 * layout, and personalising and sending one mail. It also covers the mailing queue with its
 * progress and scheduled state, and finding vocabularies bound to Addresse. Before each test the
 * tables are created and a bulletin named June is added to group 20121.
 */
package as.asac.newsletter.web.util;

import as.asac.newsletter.model.Addresse;
import as.asac.newsletter.model.Bulletin;
import as.asac.newsletter.model.MailEntry;
import as.asac.newsletter.model.Mailing;
import as.asac.newsletter.service.BulletinLocalServiceUtil;
import as.asac.newsletter.service.MailEntryLocalServiceUtil;
import as.asac.newsletter.service.MailingLocalServiceUtil;
import as.asac.newsletter.service.NewsletterTables;
import as.asac.newsletter.service.SampleData;
import as.asac.newsletter.standin.PortalStandIn;
import as.asac.newsletter.standin.PortletStandIn;

import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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

		for (String answer : new String[] {"4ab2", "4AB2"}) {
			PortletRequest portletRequest = PortletStandIn.request(
				"newsletter", PortletRequest.ACTION_PHASE, PortalStandIn.addCompany("http://a.org"),
				plid, Map.of("captchaText", new String[] {answer}));

			// The expected text goes into the session under the captcha key. The exact answer
			// yields no errors and the upper-case one yields contact-error-captcha, so the check
			// is case-sensitive.
			portletRequest.getPortletSession().setAttribute(WebKeys.CAPTCHA_TEXT, "4ab2");

			Assert.assertEquals(
				answer.equals("4ab2") ? List.of() : List.of("contact-error-captcha"),
				NewsletterUtil.checkCaptcha((ActionRequest)portletRequest));
		}
	}

	@Test
	public void testLayoutPreviewPlid() {
		// Layouts that must not be chosen come first: a content layout and a portlet layout added
		// with true.
		PortalStandIn.addLayout(_GROUP_ID, false, "content");
		PortalStandIn.addLayout(_GROUP_ID, true, "portlet");

		long plid = PortalStandIn.addLayout(_GROUP_ID, false, "portlet");
		long otherPlid = PortalStandIn.addLayout(_GROUP_ID + 1, false, "portlet");

		PortalStandIn.addLayout(_GROUP_ID, false, "portlet");
		PortalStandIn.addLayout(_GROUP_ID + 1, false, "portlet");

		// Each group's first portlet layout added with false is expected, not one added later or
		// in another group.
		Assert.assertEquals(plid, NewsletterUtil.getLayoutPreviewPlid(_GROUP_ID));
		Assert.assertEquals(otherPlid, NewsletterUtil.getLayoutPreviewPlid(_GROUP_ID + 1));
	}

	@Test
	public void testPersonalEmail() throws Exception {
		Mailing mailing = _addMailing(1, 1);
		Addresse addresse = MailingLocalServiceUtil.getAddresses(
			mailing.getMailingId(), -1, -1, null).get(0);
		String text = "@name@ <a href=\"/u?a=@addresseUuid@&b=@bulletinUuid@\">@surname@</a>" +
			"<img src=\"i.png\">";

		// With no bulletin the text comes back unchanged, placeholders included.
		Assert.assertEquals(text, NewsletterUtil.processText(text, null, addresse));

		// The four placeholders are filled from the address and bulletin; fixBody makes the
		// relative href and src absolute on the company URL without doubling its slash, and writes
		// & as &amp;.
		String body = NewsletterUtil.fixBody(NewsletterUtil.processText(text, _bulletin, addresse),
			PortalStandIn.addCompany("http://a.org/"), _GROUP_ID);

		NewsletterUtil.queueMailingEntries(mailing, new ServiceContext());

		MailEntry mailEntry = MailEntryLocalServiceUtil.getByMailingId(
			mailing.getMailingId(), -1, -1, null).get(0);

		Assert.assertTrue(NewsletterUtil.sendEmail(mailEntry, mailing, body, "June"));

		mailEntry.setEmail("u0 @a..org");

		// The malformed email makes sendEmail return false, and no second mail is recorded.
		Assert.assertFalse(NewsletterUtil.sendEmail(mailEntry, mailing, body, "June"));
		Assert.assertEquals(1, PortalStandIn.sentMails.size());

		String mail = PortalStandIn.sentMails.get(0);

		// The mailing's sender name and email form the From header, and the entry's email the To.
		Assert.assertTrue(mail, mail.contains("from: News <news@a.org>\n  to: u0@a.org"));
		Assert.assertTrue(
			mail,
			mail.contains(
				"Name0 <a href=\"http://a.org/u?a=" + addresse.getUuid() + "&amp;b=" +
					_bulletin.getUuid() + "\">Surname0</a><img src=\"http://a.org/i.png\">"));
	}

	@Test
	public void testQueue() throws Exception {
		// mailing has status 4 and three addresses; otherMailing has status 0 and two.
		Mailing mailing = _addMailing(4, 3);
		Mailing otherMailing = _addMailing(0, 2);

		// The first address gets an entry before queuing, with sending false and no send date.
		MailEntryLocalServiceUtil.addMailEntry(
			mailing, MailingLocalServiceUtil.getAddresses(mailing.getMailingId(), 0, 1, null).get(0),
			_bulletin.getUuid(), false, null, new ServiceContext());

		for (Mailing queuedMailing : new Mailing[] {mailing, mailing, otherMailing}) {
			NewsletterUtil.queueMailingEntries(queuedMailing, new ServiceContext());
		}

		// The existing entry is kept as it was and queuing twice adds nothing more, so each
		// address has one entry; the new ones have sending true.
		Assert.assertEquals("[u0@a.org false, u1@a.org true, u2@a.org true]", _entries(mailing));
		// New entries take the mailing's start date as their send date; start 1, end 2 picks the
		// second entry.
		Assert.assertEquals(mailing.getStartDate(),
			MailEntryLocalServiceUtil.getByMailingId(mailing.getMailingId(), 1, 2, null).get(0).getSendDate());

		NewsletterUtil.updateMailingEntriesSendStatus(mailing.getMailingId(), false);

		Assert.assertEquals("[u0@a.org false, u1@a.org false, u2@a.org false]", _entries(mailing));

		NewsletterUtil.unQueueMailingEntries(mailing.getMailingId());

		Assert.assertEquals("[]", _entries(mailing));
		Assert.assertEquals("[u0@a.org true, u1@a.org true]", _entries(otherMailing));
		// Both of otherMailing's two addresses are still queued, so it stands at 0.
		Assert.assertEquals(0, NewsletterUtil.getMailingProgress(otherMailing));

		NewsletterUtil.unQueueMailingEntries(otherMailing.getMailingId());

		MailEntryLocalServiceUtil.addMailEntry(
			mailing, MailingLocalServiceUtil.getAddresses(mailing.getMailingId(), 0, 1, null).get(0),
			_bulletin.getUuid(), true, null, new ServiceContext());

		// Three addresses with one still queued give 66, two of three sent, rounded down; an empty
		// queue gives 100, and a mailing with no addresses gives 0.
		Assert.assertEquals(66, NewsletterUtil.getMailingProgress(mailing));
		Assert.assertEquals(100, NewsletterUtil.getMailingProgress(otherMailing));
		Assert.assertEquals(0, NewsletterUtil.getMailingProgress(_addMailing(1, 0)));

		// Only statuses 1 and 4 count as scheduled, and an id with no mailing is not scheduled.
		for (int status = 0; status < 5; status++) {
			Assert.assertEquals(
				(status == 1) || (status == 4),
				NewsletterUtil.isScheduled(_addMailing(status, 0).getMailingId()));
		}

		Assert.assertFalse(NewsletterUtil.isScheduled(-1));
	}

	@Test
	public void testVocabularies() throws Exception {
		String addresse = Addresse.class.getName();
		String article = PortalUtil.getClassNameId("Article") + ":0";

		// Topics has no settings, Articles is bound to Article only, and Lists to both Article and
		// Addresse.
		for (String[] vocabulary : new String[][] {
					{"Topics", null}, {"Articles", article},
					{"Lists", article + "," + PortalUtil.getClassNameId(addresse) + ":-1"}
				}) {

			AssetVocabularyLocalServiceUtil.addVocabulary(0, _GROUP_ID, vocabulary[0], null, null,
				(vocabulary[1] == null) ? null : "selectedClassNameIds=" + vocabulary[1], null);
		}

		Assert.assertEquals(
			"Lists", NewsletterUtil.getGroupVocabularyByClassName(_GROUP_ID, addresse).getName());
		// Another group has no vocabulary for Addresse, which gives null.
		Assert.assertNull(NewsletterUtil.getGroupVocabularyByClassName(_GROUP_ID + 1, addresse));
		// Topics, with no settings, is returned beside Lists, while Articles is left out.
		Assert.assertEquals("[Topics, Lists]",
			NewsletterUtil.getVocabulariesByClassName(_GROUP_ID, addresse
			).stream().map(AssetVocabulary::getName).collect(Collectors.toList()).toString());
	}

	private Mailing _addMailing(int status, int addresseCount) throws Exception {
		long[] addresseIds = new long[addresseCount];

		for (int i = 0; i < addresseCount; i++) {
			// Each call adds new addresses numbered from 0, so two mailings never share an address
			// row.
			addresseIds[i] = SampleData.addAddresse("Name" + i, "Surname" + i, "u" + i + "@a.org");
		}

		// The mailing is read back through fetchMailing, so the tests use the stored row with its
		// start date.
		return MailingLocalServiceUtil.fetchMailing(
			SampleData.addMailing(_bulletin.getBulletinId(), status, "news@a.org", "News", addresseIds));
	}

	private String _entries(Mailing mailing) {
		return MailEntryLocalServiceUtil.getByMailingId(mailing.getMailingId(), -1, -1, null
		).stream().map(mailEntry -> mailEntry.getEmail() + " " + mailEntry.isSending()).collect(
			Collectors.toList()).toString();
	}

	private static final long _GROUP_ID = 20121;

	private Bulletin _bulletin;

}
