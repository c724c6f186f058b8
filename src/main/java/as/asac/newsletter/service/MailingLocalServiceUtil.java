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
			"select * from Newsletter_Mailing where mailingId = ?",
			resultSet -> {
				Mailing mailing = new Mailing();

				mailing.setMailingId(resultSet.getLong("mailingId"));
				mailing.setBulletinId(resultSet.getLong("bulletinId"));
				mailing.setStatus(resultSet.getInt("status"));
				mailing.setStartDate(resultSet.getTimestamp("startDate"));
				mailing.setEmail(resultSet.getString("email"));
				mailing.setEmailName(resultSet.getString("emailName"));

				return mailing;
			},
			mailingId);

		return mailings.isEmpty() ? null : mailings.get(0);
	}

	/**
	 * The addresses linked to the mailing, by id unless a comparator is given; start and end
	 * page them, and -1, -1 returns them all.
	 */
	public static List<Addresse> getAddresses(
		long mailingId, int start, int end,
		OrderByComparator<Addresse> orderByComparator) {

		List<Addresse> addresses = NewsletterTables.query(
			"select a.* from Newsletter_Addresse a inner join " +
				"Newsletter_Mailing_Addresse ma on a.addresseId = " +
					"ma.addresseId where ma.mailingId = ? order by " +
						"a.addresseId",
			resultSet -> {
				Addresse addresse = new Addresse();

				addresse.setAddresseId(resultSet.getLong("addresseId"));
				addresse.setUuid(resultSet.getString("uuid_"));
				addresse.setName(resultSet.getString("name"));
				addresse.setSurname(resultSet.getString("surname"));
				addresse.setEmail(resultSet.getString("email"));

				return addresse;
			},
			mailingId);

		if (orderByComparator != null) {
			addresses.sort(orderByComparator);
		}

		return ListUtil.subList(addresses, start, end);
	}

}
