/*
 * Chooses the account to use when the app connects. It loads the saved accounts from
 * AccountManager into an AccountAdapter. If there are none, it builds a default account, copies it
 * into StatusManager and logs in through AccountDetailThread. Otherwise it takes the first saved
 * account, copies it into StatusManager and posts message 0x1235 to FamilyActivity.monitorHandle.
 * All of this runs inside the constructor.
 */
package com.pelvarix.familycloudseafile;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.widget.ListView;

import com.pelvarix.familycloudseafile.account.Account;
import com.pelvarix.familycloudseafile.account.AccountManager;
import com.pelvarix.familycloudseafile.utility.StatusManager;

import java.util.List;

public class AccountsConnectThread extends Thread 
{
    public static final int PRIVATE_SERVER = 0;
	public static final int SEACLOUD_CC = 1;
	public static final int CLOUD_OBRENOR_COM = 3;
    private static final String DEBUG_TAG = "kyu debug:AccountsConnectThread StartActivity";  
    public AccountsConnectThread(Context context, FamilyActivity activity)
	{
    	Log.v(DEBUG_TAG, "onCreate");
		mcontext = context;
		familyActivity = activity;
		mAccountManager = new AccountManager(context);
		adapter = new AccountAdapter(context);
		// refreshView must run first: it fills accounts, which checkAccount reads, and accounts is
		// null until then.
		refreshView();
		checkAccount();
	}
	private Context mcontext;
	private static final String ACCOUNTNAME = "familycloud";
	List<Account> accounts;
	private FamilyActivity familyActivity;
	private ListView accountsView;	
	private AccountManager mAccountManager;
	private AccountAdapter adapter;
	 private void checkAccount() {
	        if (accounts.size() == 0) {
	            Account ac = new Account("http://cloudhost.example:8000/", "admin@cloudhost.example", 
	                    "password", familyActivity.getServerIP());
	            familyActivity.setAccount(ac);
	            // The default account's WAN address comes from familyActivity.getServerIP(), and
	            // the login then works on this account's values through StatusManager.
	            startEditAccountActivity(ac);
	        } else {
	        	// When several accounts are saved, only the first in list order is used and no
	        	// login is attempted.
	        	Account ac = accounts.get(0);
	            familyActivity.setAccount(ac);

	            startFilesActivity(ac);
	        }
	 }
	
	private void refreshView() {
	        accounts = mAccountManager.getAccountList();
	        adapter.clear();
	        for (Account a : accounts)
	            adapter.add(a);
	        adapter.notifyChanged();
	 }
	private void startFilesActivity(Account loginAccount) 
    {
		StatusManager sm = StatusManager.getInstance();
		sm.setServer(loginAccount.getServer());
		sm.setEmail(loginAccount.email);
		sm.setToken(loginAccount.token);
		sm.setWanIP(loginAccount.getWanIP());
		Message msg = new Message();
		msg.what = 0x1235;
		FamilyActivity.monitorHandle.sendMessage(msg);
	}
	
	private void startEditAccountActivity(Account act)
	{
		StatusManager sm = StatusManager.getInstance();
		sm.setServer(act.getServer());
		sm.setEmail(act.email);
		// Unlike startFilesActivity, this stores the password rather than a token, because
		// AccountDetailThread's constructor reads the server, email, password and WAN address back
		// from StatusManager.
		sm.setPassword(act.passwd);
		sm.setWanIP(act.getWanIP());
		AccountDetailThread obrenorThread = new AccountDetailThread(mcontext, familyActivity);
		obrenorThread.login();
	}
}
