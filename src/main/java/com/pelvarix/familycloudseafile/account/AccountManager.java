/*
 * Stores a single account under fixed keys in the app-private "Account" preferences and reads it
 * back. Each save overwrites the last one, so getAccountList returns an empty list or a list of
 * one.
 */
package com.pelvarix.familycloudseafile.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the account that last logged in (the default account) in SharedPreferences.
 * Its password is kept too: the Seafile client logs in again with it on every start.
 */
public class AccountManager {
    private static final String DEBUG_TAG = "AccountManager";

    private static final String ACCOUNT_PREFS = "Account";
    private static final String KEY_SERVER = "server";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWD = "passwd";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_WANIP = "wan_ip";

    private SharedPreferences prefs;

    public AccountManager(Context context) {
        prefs = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
    }

    public List<Account> getAccountList() {
        List<Account> accounts = new ArrayList<Account>();
        // The server key marks whether an account was saved. A missing email or wanIP reads as "",
        // and a missing password or token as null.
        String server = prefs.getString(KEY_SERVER, null);
        if (server != null) {
            // A missing wanIP becomes "" rather than null, which SeafConnection treats as having
            // no WAN address and uses the server instead.
            Account account = new Account(server, prefs.getString(KEY_EMAIL, ""),
                    prefs.getString(KEY_PASSWD, null), prefs.getString(KEY_WANIP, ""));
            account.token = prefs.getString(KEY_TOKEN, null);
            accounts.add(account);
        }
        return accounts;
    }

    public void saveDefaultAccount(Account account) {
        Log.d(DEBUG_TAG, "save default account " + account.email + " on " + account.getServer());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SERVER, account.getServer());
        editor.putString(KEY_EMAIL, account.email);
        editor.putString(KEY_PASSWD, account.passwd);
        editor.putString(KEY_TOKEN, account.token);
        editor.putString(KEY_WANIP, account.getWanIP());
        // commit writes to disk before returning, so the account can be read back right after this
        // call.
        editor.commit();
    }
}
