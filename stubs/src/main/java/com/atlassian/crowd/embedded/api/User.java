// Stand-in for the issue tracker host: a user account.
package com.atlassian.crowd.embedded.api;

/**
 * A user: the name signs in and appears in queries and URLs, the key (the lower-cased name)
 * identifies the user in stored data. Two users are equal when their names are.
 */
public class User {

    private final String name;
    private final String displayName;
    private final String emailAddress;

    public User(String name, String displayName, String emailAddress) {
        this.name = name;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return name.toLowerCase();
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && name.equals(((User) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
