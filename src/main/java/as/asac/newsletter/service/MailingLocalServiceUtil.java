package as.asac.newsletter.service;

import as.asac.newsletter.model.Addresse;
import as.asac.newsletter.model.Mailing;

import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.OrderByComparator;

import java.util.List;

/**
 * Mailings and the addresses linked to them.
 */
public class MailingLocalServiceUtil {

	public static int countAddresses(long mailingId) {
		return NewsletterTables.count(
			"select count(*) from Newsletter_Mailing_Addresse where " +
				"mailingId = ?",
			mailingId);
	}

	/**
	 * Returns null when there is no mailing with that id.
	 */
	public static Mailing fetchMailing(long mailingId) {
		List<Mailing> mailings = NewsletterTables.query(
			Mailing.class, "select * from Newsletter_Mailing where mailingId = ?",
			mailingId);

		return mailings.isEmpty() ? null : mailings.get(0);
	}

	/**
	 * The addresses linked to the mailing, by id unless a comparator is given, paged by start
	 * and end (-1, -1 for all).
	 */
	public static List<Addresse> getAddresses(
		long mailingId, int start, int end,
		OrderByComparator<Addresse> orderByComparator) {

		List<Addresse> addresses = NewsletterTables.query(
			Addresse.class,
			"select a.* from Newsletter_Addresse a inner join " +
				"Newsletter_Mailing_Addresse ma on a.addresseId = " +
					"ma.addresseId where ma.mailingId = ? order by " +
						"a.addresseId",
			mailingId);

		if (orderByComparator != null) {
			addresses.sort(orderByComparator);
		}

		return ListUtil.subList(addresses, start, end);
	}

}
