/*
 * Holds one Newsletter_Bulletin row. BulletinLocalServiceUtil.addBulletin sets every field before
 * the insert, and NewsletterTables.query fills it back by setter name, so the uuid_ column reaches
 * setUuid and setCreateDate receives a Timestamp.
 */
package as.asac.newsletter.model;

import java.util.Date;

/**
 * A bulletin of a site, the content that a mailing sends.
 */
public class Bulletin {

	public long getBulletinId() {
		return _bulletinId;
	}

	public void setBulletinId(long bulletinId) {
		_bulletinId = bulletinId;
	}

	public String getUuid() {
		return _uuid;
	}

	public void setUuid(String uuid) {
		_uuid = uuid;
	}

	public long getGroupId() {
		return _groupId;
	}

	public void setGroupId(long groupId) {
		_groupId = groupId;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public Date getCreateDate() {
		return _createDate;
	}

	public void setCreateDate(Date createDate) {
		_createDate = createDate;
	}

	private long _bulletinId;
	private String _uuid;
	private long _groupId;
	private String _name;
	private Date _createDate;

}
