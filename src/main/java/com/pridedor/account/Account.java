package com.pridedor.account;

/**
 * An account chosen on the account board, by its key.
 */
public class Account {

    private final String key;
    private final String name;

    public Account(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
