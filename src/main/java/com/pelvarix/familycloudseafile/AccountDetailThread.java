/*
 * Logs a user in to a Seafile server in the background and reports the outcome to FamilyActivity
 * through its static monitorHandle. The constructor builds an account from the server, email,
 * password and WAN address held in the StatusManager singleton. login() checks connectivity, adds
 * a scheme to both addresses and starts a LoginTask. On success the task saves the account as the
 * default, copies its server, email, token and WAN address back into StatusManager and posts
 * message 0x1235. Each login failure instead calls setRegiesting("failed") and posts 0x1236.
 * recheckLogin is a separate static ping check.
 */
package com.pelvarix.familycloudseafile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvarix.familycloudseafile.account.Account;
import com.pelvarix.familycloudseafile.account.AccountManager;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.obrenor.seadroid2.ConcurrentAsyncTask;
import com.obrenor.seadroid2.SeafConnection;
import com.obrenor.seadroid2.SeafException;

import java.net.MalformedURLException;
import java.net.URL;

public class AccountDetailThread 
{
    private static final String DEBUG_TAG = "AccountDetailActivity";  
    private CheckBox httpsCheckBox;
    private Button loginButton;
    private TextView statusView;
    public AccountDetailThread(Context context, FamilyActivity activity)
	{
		
		// mAccount stays null unless StatusManager holds a server; a null email becomes an empty
		// string, while the password and WAN address are passed through as they are.
		mcontext = context;
		familyActivity = activity;
		mAccountManager = new AccountManager(context);
		StatusManager sm = StatusManager.getInstance();
		String s = sm.getServer();
		String e = sm.getEmail();
		String p = sm.getPassword();
		String w = sm.getWanIP();
		if (s != null)
		{
			if (e == null)
				e = "";
			mAccount = new Account(s, e, p, w);
		}

	}	
    private Account mAccount = null;
    private AccountManager mAccountManager;
    private String cleanServerURL(String urlNoSchema, boolean https) throws MalformedURLException {
        // add http:// or https:// and add '/' at the end
    	String url;
    	if(https)
    		url = "https://" + urlNoSchema;
    	else
    		url = "http://" + urlNoSchema;
    	
        if (!url.endsWith("/"))
            url += "/";

        // Basic validate
        new URL(url);

        return url;
    }
    
    private class LoginTask extends AsyncTask<Void, Void, String> 
    {
		Account mloginAccount;
		/**
		 * Set by doLogin on the background thread and read later in onPostExecute; it stays null
		 * when no SeafException was thrown.
		 */
		SeafException err = null;
		
		public LoginTask(Account act)
		{
		    mloginAccount = act;
		}
		
        @Override
        protected String doInBackground(Void... params) 
        {
            // The task is started with no arguments, so any parameter produces this error string,
            // which onPostExecute treats as a failure.
            if (params.length != 0) 
                return "Error number of parameter";
            return doLogin();
        }

        @Override
        protected void onPostExecute(String errorString) 
        {
            // Only the exact string "Success" counts; every other result, including null, takes
            // the failure path.
            if (errorString != null && errorString.equals("Success"))
			{
            	//save account
    		    mAccountManager.saveDefaultAccount(mloginAccount);
    		    
    		    startFilesActivity(mloginAccount);
			}
            else
            {
            	if (err != null && err == SeafException.sslException) 
            	{
            	}            	
            	startFamilyActivityWhenLoginFailed();
            }
        }
        
        private String doLogin() 
        {	
			SeafConnection sc = new SeafConnection(mloginAccount);
			String res = null;
			
			try {
			    // Maps the outcome to a string: doLogin's boolean gives "Success" or "login
			    // failed", code 404 gives "invalid server address", 400 gives "errorpassword", and
			    // any other code gives the exception message.
			    res = sc.doLogin()? "Success" : "login failed";
			} catch (SeafException e) {
			    err = e;
			    if (e != null) {
				switch (e.getCode()) {
				case 404:
				    res = "invalid server address";
				    break;
				case 400:
				    res = "errorpassword";
				    break;
				default:
				    res = err.getMessage();
				}
			    }
			}
			return res;
        }
    }
	private Context mcontext;
	private FamilyActivity familyActivity;
	public void login() {
	    String serverNoSchema;
	    String wanIPNoSchema;
	    String email;
	    String passwd;
	    boolean https;

	    // get server url, user, password
	    serverNoSchema = mAccount.getServerNoProtocol();
	    wanIPNoSchema = mAccount.getWanIPNoProtocol();
	    email = mAccount.getEmail();
	    passwd = mAccount.getPasswd();
	    https = mAccount.isHttps();

	    // check status of connectivity
	    ConnectivityManager connMgr = (ConnectivityManager) mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    // With no active or connected network the login fails at once, before any address is
	    // checked or a task is started.
	    if (networkInfo == null || !networkInfo.isConnected()) {
		startFamilyActivityWhenLoginFailed();
		return;
	    }

	    // An empty WAN address fails without building any URL.
	    if(wanIPNoSchema.length() == 0){
	    	startFamilyActivityWhenLoginFailed();
	    }
	    else
	    {
		    String wanIP;
		    String lanIP;		
			try {
			    wanIP = cleanServerURL(wanIPNoSchema, https);
			    lanIP = cleanServerURL(serverNoSchema, https);
			} catch (MalformedURLException e) {
			     Log.d(DEBUG_TAG,	"Invalid URL " + wanIPNoSchema);
			    startFamilyActivityWhenLoginFailed();
			    return;
			}
	
			// The cleaned LAN URL becomes the account's server and the cleaned WAN URL its WAN
			// address; email and password are reused unchanged.
			Account loginAccount = new Account(lanIP, email, passwd, wanIP);
			
			ConcurrentAsyncTask.execute(new LoginTask(loginAccount));
	    }		
		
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
	private void startFamilyActivityWhenLoginFailed() {
		StatusManager.getInstance().setRegiesting("failed");
		Message msg = new Message();
		msg.what = 0x1236;
		FamilyActivity.monitorHandle.sendMessage(msg);				
	}
	
    /**
     * Returns true only when ping() returns true; a null account or a SeafException gives false.
     */
    public static boolean recheckLogin(Account loginAccount) {
	if (loginAccount != null) {
	    SeafConnection sc = new SeafConnection(loginAccount);
	    try {
		if (sc.ping() == true) {
		    return true;
		} else {
		    return false;
		}
	    } catch (SeafException e) {
	    }
	}

	return false;
    }	
}
