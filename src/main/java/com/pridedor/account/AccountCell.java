package com.pridedor.account;

/**
 * The "account" value of a report row. Rows of the same account are equal, so they group into one
 * section; the account board sets the workflow status of the shown period on it.
 */
public class AccountCell {

    private final AccountModel account;
    private int status;

    public AccountCell(AccountModel account) {
        this.account = account;
    }

    public String getKey() {
        return account.getAccountKey();
    }

    public String getName() {
        return account.getName();
    }

    /**
     * The ordinal of the account's WorkflowStatus.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AccountCell && getKey().equals(((AccountCell) o).getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return getKey();
    }
}
