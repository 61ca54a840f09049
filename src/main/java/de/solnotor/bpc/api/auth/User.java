/*
 * Immutable holder of a directory user's ID, login name, first and last name and email, all set
 * once in the constructor.
 */
package de.solnotor.bpc.api.auth;

/**
 * A user of an identity manager's directory.
 */
public class User {

    private final String id;
    private final String loginName;
    private final String firstName;
    private final String lastName;
    /**
     * No field is checked, so any of them may be null.
     */
    private final String email;

    public User(String id, String loginName, String firstName, String lastName, String email) {
        this.id = id;
        this.loginName = loginName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        // Prints the ID, not the login name, so logs show the directory ID.
        return id;
    }
}
