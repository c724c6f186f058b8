/**
 * Sample rows for the example and the tests: addresses and mailings go into the module's
 * tables as the module's other portlets would put them there.
 */
package as.asac.newsletter.standin;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.uuid.PortalUUIDUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SampleData {

	public static long addAddresse(String name, String surname, String email)
		throws SQLException {

		long addresseId = CounterLocalServiceUtil.increment();

		update(
			"insert into Newsletter_Addresse (addresseId, uuid_, name, " +
				"surname, email) values (?, ?, ?, ?, ?)",
			addresseId, PortalUUIDUtil.generate(), name, surname, email);

		return addresseId;
	}

	/**
	 * Adds a mailing of the bulletin from the sender, starting now, to the addresses.
	 */
	public static long addMailing(
			long bulletinId, int status, String email, String emailName,
			long... addresseIds)
		throws SQLException {

		long mailingId = CounterLocalServiceUtil.increment();

		update(
			"insert into Newsletter_Mailing (mailingId, bulletinId, status, " +
				"startDate, email, emailName) values (?, ?, ?, ?, ?, ?)",
			mailingId, bulletinId, status,
			new Timestamp(System.currentTimeMillis()), email, emailName);

		for (long addresseId : addresseIds) {
			update(
				"insert into Newsletter_Mailing_Addresse (mailingId, " +
					"addresseId) values (?, ?)",
				mailingId, addresseId);
		}

		return mailingId;
	}

	public static void update(String sql, Object... values)
		throws SQLException {

		try (Connection connection = DataAccess.getConnection();
			PreparedStatement preparedStatement = connection.prepareStatement(
				sql)) {

			for (int i = 0; i < values.length; i++) {
				preparedStatement.setObject(i + 1, values[i]);
			}

			preparedStatement.executeUpdate();
		}
	}

}
