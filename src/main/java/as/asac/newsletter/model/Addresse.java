/*
 * Holds one addressee as plain properties; NewsletterTables.query fills it from a
 * Newsletter_Addresse row by calling each setter whose name matches a column label, ignoring case
 * and underscores, so addresseId reaches setAddresseId.
 */
package as.asac.newsletter.model;

/**
 * An address that bulletins are mailed to.
 */
public class Addresse {

	public long getAddresseId() {
		return _addresseId;
	}

	public void setAddresseId(long addresseId) {
		_addresseId = addresseId;
	}

	public String getUuid() {
		return _uuid;
	}

	public void setUuid(String uuid) {
		_uuid = uuid;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getSurname() {
		return _surname;
	}

	public void setSurname(String surname) {
		_surname = surname;
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(String email) {
		_email = email;
	}

	private long _addresseId;
	private String _uuid;
	private String _name;
	private String _surname;
	private String _email;

}
