/*
 * Holds one Newsletter_Mailing row, filled by NewsletterTables.query through its setters. status
 * is a plain int: the tests treat 1 and 4 as scheduled and map 0 to 4 to labels through
 * NewsletterPortletKeys. email and emailName appear as the From of each sent mail.
 */
package as.asac.newsletter.model;

import java.util.Date;

/**
 * One sending of a bulletin to the addresses linked to it, from the given sender.
 */
public class Mailing {

	public long getMailingId() {
		return _mailingId;
	}

	public void setMailingId(long mailingId) {
		_mailingId = mailingId;
	}

	public long getBulletinId() {
		return _bulletinId;
	}

	public void setBulletinId(long bulletinId) {
		_bulletinId = bulletinId;
	}

	public int getStatus() {
		return _status;
	}

	public void setStatus(int status) {
		_status = status;
	}

	public Date getStartDate() {
		return _startDate;
	}

	public void setStartDate(Date startDate) {
		_startDate = startDate;
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(String email) {
		_email = email;
	}

	public String getEmailName() {
		return _emailName;
	}

	public void setEmailName(String emailName) {
		_emailName = emailName;
	}

	private long _mailingId;
	private long _bulletinId;
	private int _status;
	private Date _startDate;
	private String _email;
	private String _emailName;

}
