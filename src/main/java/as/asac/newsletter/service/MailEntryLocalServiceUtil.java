/*
 * Keeps the Newsletter_MailEntry queue through NewsletterTables. addMailEntry writes one entry for
 * a mailing and an address, and the getters read entries in mailEntryId order. updateMailEntry
 * rewrites one entry by id, and removeByMailingId empties a mailing's queue. countByMailingId
 * tells how many entries a mailing still has queued.
 */
package as.asac.newsletter.service;

import as.asac.newsletter.model.Addresse;
import as.asac.newsletter.model.MailEntry;
import as.asac.newsletter.model.Mailing;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.OrderByComparator;

import java.util.Date;
import java.util.List;

/**
 * The queue of a mailing: one mail entry for each address still to be sent.
 */
public class MailEntryLocalServiceUtil {

	public static MailEntry addMailEntry(
			Mailing mailing, Addresse addresse, String bulletinUuid,
			boolean sending, Date sendDate, ServiceContext serviceContext)
		throws PortalException {

		MailEntry mailEntry = new MailEntry();

		// A new id from the counter keyed by the class name, so reading by mailEntryId returns
		// entries in the order they were added.
		mailEntry.setMailEntryId(
			CounterLocalServiceUtil.increment(MailEntry.class.getName()));
		mailEntry.setMailingId(mailing.getMailingId());
		mailEntry.setAddresseId(addresse.getAddresseId());
		// The email is stored with the entry; sendEmail takes the recipient from here, as the
		// tests show.
		mailEntry.setEmail(addresse.getEmail());
		mailEntry.setBulletinUuid(bulletinUuid);
		mailEntry.setSending(sending);
		mailEntry.setSendDate(sendDate);

		NewsletterTables.update(
			"insert into Newsletter_MailEntry (mailEntryId, mailingId, " +
				"addresseId, email, bulletinUuid, sending, sendDate) values " +
					"(?, ?, ?, ?, ?, ?, ?)",
			mailEntry.getMailEntryId(), mailEntry.getMailingId(),
			mailEntry.getAddresseId(), mailEntry.getEmail(), bulletinUuid,
			sending, sendDate);

		return mailEntry;
	}

	public static int countByMailingId(long mailingId) {
		return NewsletterTables.count(
			"select count(*) from Newsletter_MailEntry where mailingId = ?",
			mailingId);
	}

	/**
	 * Returns null when the address has no entry in that mailing.
	 */
	public static MailEntry getByAddresseIdAndMailingId(
		long addresseId, long mailingId) {

		List<MailEntry> mailEntries = _getMailEntries(
			"addresseId = ? and mailingId = ?", addresseId, mailingId);

		// With several entries for the pair, the one with the lowest mailEntryId is returned.
		return mailEntries.isEmpty() ? null : mailEntries.get(0);
	}

	public static List<MailEntry> getByMailingId(
		long mailingId, int start, int end,
		OrderByComparator<MailEntry> orderByComparator) {

		List<MailEntry> mailEntries = _getMailEntries(
			"mailingId = ?", mailingId);

		// The rows come in mailEntryId order in a new list, which a comparator may re-sort in
		// place; paging comes last, so start 1, end 2 gives the second entry in the chosen order.
		if (orderByComparator != null) {
			mailEntries.sort(orderByComparator);
		}

		return ListUtil.subList(mailEntries, start, end);
	}

	public static void removeByMailingId(long mailingId) {
		NewsletterTables.update(
			"delete from Newsletter_MailEntry where mailingId = ?", mailingId);
	}

	/**
	 * Every column is rewritten from the model, keyed by mailEntryId; with no such row nothing
	 * changes and the same object is still returned.
	 */
	public static MailEntry updateMailEntry(MailEntry mailEntry) {
		NewsletterTables.update(
			"update Newsletter_MailEntry set mailingId = ?, addresseId = ?, " +
				"email = ?, bulletinUuid = ?, sending = ?, sendDate = ? " +
					"where mailEntryId = ?",
			mailEntry.getMailingId(), mailEntry.getAddresseId(),
			mailEntry.getEmail(), mailEntry.getBulletinUuid(),
			mailEntry.isSending(), mailEntry.getSendDate(),
			mailEntry.getMailEntryId());

		return mailEntry;
	}

	private static List<MailEntry> _getMailEntries(
		String where, Object... values) {

		// All lookups pass through here, so every result shares the mailEntryId order.
		return NewsletterTables.query(
			MailEntry.class,
			"select * from Newsletter_MailEntry where " + where +
				" order by mailEntryId",
			values);
	}

}
