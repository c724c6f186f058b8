/*
 * Holds one Newsletter_MailEntry row, the queued message of a mailing for one address.
 * MailEntryLocalServiceUtil writes every field on insert and on update. The email is copied from
 * the Addresse when the entry is added, so reading a queue needs no join. sending and sendDate are
 * set by the queue code, and sendDate may be null.
 */
package as.asac.newsletter.model;

import java.util.Date;

/**
 * A queued message of a mailing to one address; it is removed once sent.
 */
public class MailEntry {

	public long getMailEntryId() {
		return _mailEntryId;
	}

	public void setMailEntryId(long mailEntryId) {
		_mailEntryId = mailEntryId;
	}

	public long getMailingId() {
		return _mailingId;
	}

	public void setMailingId(long mailingId) {
		_mailingId = mailingId;
	}

	public long getAddresseId() {
		return _addresseId;
	}

	public void setAddresseId(long addresseId) {
		_addresseId = addresseId;
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(String email) {
		_email = email;
	}

	public String getBulletinUuid() {
		return _bulletinUuid;
	}

	public void setBulletinUuid(String bulletinUuid) {
		_bulletinUuid = bulletinUuid;
	}

	public boolean isSending() {
		return _sending;
	}

	public void setSending(boolean sending) {
		_sending = sending;
	}

	public Date getSendDate() {
		return _sendDate;
	}

	public void setSendDate(Date sendDate) {
		_sendDate = sendDate;
	}

	private long _mailEntryId;
	private long _mailingId;
	private long _addresseId;
	private String _email;
	private String _bulletinUuid;
	private boolean _sending;
	private Date _sendDate;

}
