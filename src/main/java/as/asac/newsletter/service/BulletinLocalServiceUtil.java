/*
 * Keeps a site's bulletins in Newsletter_Bulletin through NewsletterTables. addBulletin builds the
 * model and inserts it, the reads map rows back into Bulletin objects, and deletes go by id.
 * Listing reads every bulletin of the group and cuts the page out in memory.
 */
package as.asac.newsletter.service;

import as.asac.newsletter.model.Bulletin;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.uuid.PortalUUIDUtil;

import java.util.Date;
import java.util.List;

/**
 * The bulletins of a site.
 */
public class BulletinLocalServiceUtil {

	public static Bulletin addBulletin(long groupId, String name) {
		Bulletin bulletin = new Bulletin();

		// The counter keyed by the class name hands out a new id on each call; fetchBulletin and
		// deleteBulletin find the row by it.
		bulletin.setBulletinId(
			CounterLocalServiceUtil.increment(Bulletin.class.getName()));
		bulletin.setUuid(PortalUUIDUtil.generate());
		bulletin.setGroupId(groupId);
		bulletin.setName(name);
		bulletin.setCreateDate(new Date());

		NewsletterTables.update(
			"insert into Newsletter_Bulletin (bulletinId, uuid_, groupId, " +
				"name, createDate) values (?, ?, ?, ?, ?)",
			bulletin.getBulletinId(), bulletin.getUuid(), groupId, name,
			bulletin.getCreateDate());

		return bulletin;
	}

	public static void deleteBulletin(long bulletinId) {
		NewsletterTables.update(
			"delete from Newsletter_Bulletin where bulletinId = ?", bulletinId);
	}

	/**
	 * Returns null when there is no bulletin with that id.
	 */
	public static Bulletin fetchBulletin(long bulletinId) {
		List<Bulletin> bulletins = _getBulletins(
			"bulletinId = ? order by bulletinId", bulletinId);

		return bulletins.isEmpty() ? null : bulletins.get(0);
	}

	/**
	 * The site's bulletins, paged, in the comparator's order by bulletinId, createDate or
	 * name; any other column, or none, orders them by createDate descending.
	 */
	public static List<Bulletin> getBulletins(
		long groupId, int start, int end,
		OrderByComparator<Bulletin> orderByComparator) {

		String orderBy = "createDate desc";

		// Only the comparator's first field is used, and only when it is one of _ORDER_BY_COLUMNS,
		// so the text joined into the SQL is always one of those names or the default. Example:
		// name ascending gives order by name asc, bulletinId.
		if ((orderByComparator != null) &&
			ArrayUtil.contains(
				_ORDER_BY_COLUMNS, orderByComparator.getOrderByFields()[0])) {

			orderBy = orderByComparator.getOrderByFields()[0] +
				(orderByComparator.isAscending() ? " asc" : " desc");
		}

		// bulletinId breaks ties, keeping rows with equal sort values in a fixed order between
		// pages; the whole group is read and then cut to start..end.
		return ListUtil.subList(
			_getBulletins(
				"groupId = ? order by " + orderBy + ", bulletinId", groupId),
			start, end);
	}

	public static int getBulletinsCount(long groupId) {
		return NewsletterTables.count(
			"select count(*) from Newsletter_Bulletin where groupId = ?",
			groupId);
	}

	private static List<Bulletin> _getBulletins(
		String where, Object... values) {

		return NewsletterTables.query(
			Bulletin.class, "select * from Newsletter_Bulletin where " + where,
			values);
	}

	/**
	 * Matched exactly against the comparator's first field.
	 */
	private static final String[] _ORDER_BY_COLUMNS = {
		"bulletinId", "createDate", "name"
	};

}
