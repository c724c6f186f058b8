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
import as.asac.newsletter.standin.SampleData;

import com.liferay.portal.kernel.service.ServiceContext;

import java.util.List;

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
	public void testMailingProgress() throws Exception {
		Mailing mailing = _addMailing(1, 4);

		NewsletterUtil.queueMailingEntries(mailing, new ServiceContext());

		Assert.assertEquals(0, NewsletterUtil.getMailingProgress(mailing));

		NewsletterUtil.unQueueMailingEntries(mailing.getMailingId());

		MailEntryLocalServiceUtil.addMailEntry(
			mailing,
			MailingLocalServiceUtil.getAddresses(
				mailing.getMailingId(), 0, 1, null
			).get(
				0
			),
			_bulletin.getUuid(), true, null, new ServiceContext());

		Assert.assertEquals(75, NewsletterUtil.getMailingProgress(mailing));
		Assert.assertEquals(
			0, NewsletterUtil.getMailingProgress(_addMailing(1, 0)));
	}

	@Test
	public void testProcessText() {
		Addresse addresse = new Addresse();

		addresse.setName("Ana");
		addresse.setSurname("Lopez");
		addresse.setUuid("a-uuid");

		String text =
			"@name@ @surname@ @addresseUuid@ @bulletinUuid@ @unsubscribe@";

		Assert.assertEquals(
			"Ana Lopez a-uuid " + _bulletin.getUuid() + " @unsubscribe@",
			NewsletterUtil.processText(text, _bulletin, addresse));
		Assert.assertEquals(
			text, NewsletterUtil.processText(text, null, addresse));
	}

	@Test
	public void testQueueAddsOneEntryForEachAddresse() throws Exception {
		Mailing mailing = _addMailing(4, 3);

		List<Addresse> addresses = MailingLocalServiceUtil.getAddresses(
			mailing.getMailingId(), -1, -1, null);

		MailEntryLocalServiceUtil.addMailEntry(
			mailing, addresses.get(0), _bulletin.getUuid(), false, null,
			new ServiceContext());

		NewsletterUtil.queueMailingEntries(mailing, new ServiceContext());
		NewsletterUtil.queueMailingEntries(mailing, new ServiceContext());

		List<MailEntry> mailEntries = MailEntryLocalServiceUtil.getByMailingId(
			mailing.getMailingId(), -1, -1, null);

		Assert.assertEquals(3, mailEntries.size());

		for (int i = 0; i < 3; i++) {
			MailEntry mailEntry = mailEntries.get(i);

			Assert.assertEquals(
				addresses.get(i).getAddresseId(), mailEntry.getAddresseId());
			Assert.assertEquals(
				addresses.get(i).getEmail(), mailEntry.getEmail());
			Assert.assertEquals(i > 0, mailEntry.isSending());
		}

		Assert.assertEquals(
			mailing.getStartDate(), mailEntries.get(1).getSendDate());
		Assert.assertEquals(
			_bulletin.getUuid(), mailEntries.get(1).getBulletinUuid());

		NewsletterUtil.updateMailingEntriesSendStatus(
			mailing.getMailingId(), false);

		for (MailEntry mailEntry :
				MailEntryLocalServiceUtil.getByMailingId(
					mailing.getMailingId(), -1, -1, null)) {

			Assert.assertFalse(mailEntry.isSending());
		}

		Mailing otherMailing = _addMailing(0, 2);

		NewsletterUtil.queueMailingEntries(otherMailing, new ServiceContext());

		NewsletterUtil.unQueueMailingEntries(mailing.getMailingId());

		Assert.assertEquals(
			0,
			MailEntryLocalServiceUtil.countByMailingId(mailing.getMailingId()));
		Assert.assertEquals(
			2,
			MailEntryLocalServiceUtil.countByMailingId(
				otherMailing.getMailingId()));
	}

	@Test
	public void testScheduledStatuses() throws Exception {
		Assert.assertTrue(
			NewsletterUtil.isScheduled(_addMailing(4, 0).getMailingId()));
		Assert.assertTrue(
			NewsletterUtil.isScheduled(_addMailing(1, 0).getMailingId()));
		Assert.assertFalse(
			NewsletterUtil.isScheduled(_addMailing(0, 0).getMailingId()));
		Assert.assertFalse(
			NewsletterUtil.isScheduled(_addMailing(3, 0).getMailingId()));
	}

	private Mailing _addMailing(int status, int addresseCount)
		throws Exception {

		long[] addresseIds = new long[addresseCount];

		for (int i = 0; i < addresseCount; i++) {
			addresseIds[i] = SampleData.addAddresse(
				"Name" + i, "Surname" + i, "user" + i + "@example.com");
		}

		return MailingLocalServiceUtil.fetchMailing(
			SampleData.addMailing(
				_bulletin.getBulletinId(), status, "news@example.com", "News",
				addresseIds));
	}

	private static final long _GROUP_ID = 20121;

	private Bulletin _bulletin;

}
