/*
 * A value object compared by account and password, with nulls allowed, so two instances with the
 * same pair are equal and hash alike.
 */
package com.zenririo.tcsdk.voc.conf.user;

/**
 * The account (tel) and password the SDK logs in with.
 */
public class LoginUser {

    private final String account;
    private final String password;

    public LoginUser(String account, String password) {
        this.account = account;
        this.password = password;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LoginUser)) {
            return false;
        }
        LoginUser other = (LoginUser) o;
        return equal(account, other.account) && equal(password, other.password);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Counts null as 0, so a user with both fields null hashes to 0, matching equals.
        return (account == null ? 0 : account.hashCode()) * 31 + (password == null ? 0 : password.hashCode());
    }
}
