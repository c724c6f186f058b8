/**
 * Sample rows for the example and the tests, put into the module's tables as the module's other
 * portlets would put them there.
 */
package as.asac.newsletter.service;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.portal.kernel.uuid.PortalUUIDUtil;

import java.util.Date;

/**
 * Inserts rows by SQL into the newsletter tables with ids from the counter; addMailing also links
 * each given address.
 */
public class SampleData {

	public static long addAddresse(String name, String surname, String email) {
		long addresseId = CounterLocalServiceUtil.increment();

		NewsletterTables.update(
			"insert into Newsletter_Addresse values (?, ?, ?, ?, ?)", addresseId,
			PortalUUIDUtil.generate(), name, surname, email);

		return addresseId;
	}

	public static long addMailing(
		long bulletinId, int status, String email, String emailName, long... addresseIds) {

		long mailingId = CounterLocalServiceUtil.increment();

		NewsletterTables.update(
			"insert into Newsletter_Mailing values (?, ?, ?, ?, ?, ?)", mailingId, bulletinId,
			status, new Date(), email, emailName);

		for (long addresseId : addresseIds) {
			NewsletterTables.update(
				"insert into Newsletter_Mailing_Addresse values (?, ?)", mailingId, addresseId);
		}

		return mailingId;
	}

	public static void update(String sql, Object... values) {
		NewsletterTables.update(sql, values);
	}

}
