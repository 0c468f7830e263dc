package com.pridedor.account;

import java.util.List;

/**
 * One account of the billing XML: its key, name, open flag and the keys of the projects it may be
 * used in.
 */
public class AccountModel {

    private final String accountKey;
    private final String name;
    private final boolean open;
    private final List<String> projectKeys;

    public AccountModel(String accountKey, String name, boolean open, List<String> projectKeys) {
        this.accountKey = accountKey;
        this.name = name;
        this.open = open;
        this.projectKeys = projectKeys;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public String getName() {
        return name;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isInProject(String projectKey) {
        return projectKeys.contains(projectKey);
    }
}
