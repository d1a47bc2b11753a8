/*
 * Holds seventeen final values that are set once by the main constructor, with no setters. The
 * copy constructor sends every field of its source through that same constructor.
 */
package com.lanrarix.service.user;

/**
 * A user of the service console. Only the id is read in this code base; the other values are
 * carried as given (AuthenticatedUser passes -1, null and false for a failed authentication).
 */
public class User {

	private final long id;
	private final String emailAddress;
	private final String firstName;
	private final String lastName;
	private final long accountId;
	private final String passwordHash;
	private final boolean activated;
	private final String activationKey;
	private final String timeZone;
	private final boolean disabled;
	private final String disabledReason;
	private final boolean accountOwner;
	private final boolean lanrarixAdmin;
	private final String phone;
	private final String company;
	private final String country;
	private final String role;

	/**
	 * The arguments follow the field order. Swapping two arguments of the same type, such as
	 * firstName and lastName, still compiles and goes unnoticed.
	 */
	public User(long id, String emailAddress, String firstName, String lastName, long accountId,
			String passwordHash, boolean activated, String activationKey, String timeZone,
			boolean disabled, String disabledReason, boolean accountOwner, boolean lanrarixAdmin,
			String phone, String company, String country, String role) {
		this.id = id;
		this.emailAddress = emailAddress;
		this.firstName = firstName;
		this.lastName = lastName;
		this.accountId = accountId;
		this.passwordHash = passwordHash;
		this.activated = activated;
		this.activationKey = activationKey;
		this.timeZone = timeZone;
		this.disabled = disabled;
		this.disabledReason = disabledReason;
		this.accountOwner = accountOwner;
		this.lanrarixAdmin = lanrarixAdmin;
		this.phone = phone;
		this.company = company;
		this.country = country;
		this.role = role;
	}

	/**
	 * The copy constructor reads the source's private fields, so a null source throws
	 * NullPointerException. A new field must be added to both constructors.
	 */
	public User(User user) {
		this(user.id, user.emailAddress, user.firstName, user.lastName, user.accountId,
				user.passwordHash, user.activated, user.activationKey, user.timeZone, user.disabled,
				user.disabledReason, user.accountOwner, user.lanrarixAdmin, user.phone, user.company,
				user.country, user.role);
	}

	public long getId() {
		return id;
	}
}
