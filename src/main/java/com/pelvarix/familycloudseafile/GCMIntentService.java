/*
 * Handles GCM push events. The registration id is forwarded to the JavaScript layer through
 * GCMPlugin. Each incoming message is routed by its "type" extra to the JavaScript layer, the
 * status bar, both or neither, and routing is skipped entirely while the static run_skipped flag
 * is true. Status bar notifications open FamilyActivity with the message, type and extras attached
 * and record the send time in StatusManager. reInit resets the three static flags to true.
 */
package com.pelvarix.familycloudseafile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.google.android.gcm.GCMBaseIntentService;
import com.plugin.GCM.GCMPlugin;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService
{
    private static final String TAG = "GCMIntentService";
    /**
     * Shared across the process; while it is true, onMessage ignores every incoming message.
     */
    public static boolean run_skipped = false;

    public static final String ME = "GCMReceiver";
    public static final String NEWSHAREDTYPE = "newPhoto";
    public static final String UNSHAREDTYPE = "unSharedPhoto";
    public static final String IPCHANGETYPE = "router.ipchanged";
    public static final String WELCOMETYPE = "welcome";
    /**
     * Read when sendToStatusBar chooses a notification id; reInit sets all three flags back to
     * true.
     */
    public static boolean unsharedFlag = true;
    public static boolean newSharedFlag = true;
    public static boolean welcomeFlag = true;
    public GCMIntentService() {
        super("GCMIntentService");
        Log.v("GCM Intent Service", "GCM SERVICE");
    }

    @Override
    public void onRegistered(Context context, String regId) {
        Log.v("GCMReceiver:onRegistered", "Registration ID arrived!");
        Log.v("GCMReceiver:onRegistered", regId);
        JSONObject json;
        try
        {
            // The event name "registered" tells the JavaScript side that regid carries the
            // registration id.
            json = new JSONObject().put("event", "registered");
            json.put("regid", regId);
            Log.v("GCMReceiver:onRegisterd", json.toString());

            // Send this JSON data to the JavaScript application above EVENT should be set to the msg type
            // In this case this is the registration ID
            GCMPlugin.sendJavascript( json );
        }
        catch( JSONException e )
        {
            // No message to the user is sent, JSON failed
            Log.e("GCMReceiver:onRegisterd", "JSON exception");
        }
    }

	@Override
	public void onUnregistered(Context context, String regId) {
		Log.d(TAG, "onUnregistered - regId: " + regId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d(TAG, "onMessage - context: " + context);

		// Worked cases by type: "newPhoto", "unSharedPhoto" and "welcome" reach only
		// sendToStatusBar; "SEAF_DOWNLOAD" reaches only sendToJS; any other type, including a
		// missing one, reaches both.
		if(!run_skipped)
        {
            // Extract the payload from the message
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
            	String type = extras.getString("type");
                // push notification is sent to JS when its type is not new sharing, unshared or welcome
            	boolean valid = StringUtils.equals(type, NEWSHAREDTYPE)
            			|| StringUtils.equals(type, UNSHAREDTYPE)
            			|| StringUtils.equals(type, WELCOMETYPE);
            	
                if (!valid)
                {
                	sendToJS(extras);
                }

                //SEAF_DOWNLOAD message type has nothing to do with the push notification in status bar
                if (!StringUtils.equals(type, "SEAF_DOWNLOAD")){
                	sendToStatusBar(context, extras);
                }
            }
        }
	}


	private void sendToStatusBar(Context context, Bundle extras) {
		String message = extras.getString("message");
		String title = extras.getString("title");
		String type = extras.getString("type");
		// uniqueid stays null if the lookup throws, and it is attached to the intent only when
		// non-empty.
		String uniqueid = null;
		try{
			uniqueid = extras.getString("uniqueid");
		}catch(Exception e){
            e.printStackTrace();
		}
		String ns = Context.NOTIFICATION_SERVICE;
		Log.v("kyu debug GCMIntentService", "run_skipped is " + run_skipped);
		// Only types other than these four post a notification; "router.ipchanged", for example,
		// reaches this method but shows nothing.
		if(!StringUtils.equals(type, IPCHANGETYPE) 
				&& !StringUtils.equals(type, NEWSHAREDTYPE)
				&& !StringUtils.equals(type, UNSHAREDTYPE)
				&& !StringUtils.equals(type, WELCOMETYPE))
		{
			int icon = R.drawable.notifiicon1;
			CharSequence tickerText = message;
			long when = System.currentTimeMillis();
			        
			Notification notif = new Notification(icon, tickerText, when);

			// FLAG_AUTO_CANCEL removes the notification when it is tapped, and the defaults add
			// the system sound and vibration.
			notif.flags = Notification.FLAG_AUTO_CANCEL;
			notif.defaults |= Notification.DEFAULT_SOUND;
			notif.defaults |= Notification.DEFAULT_VIBRATE;
			
			Intent notificationIntent = new Intent(context, FamilyActivity.class);
			notificationIntent.putExtra("notificationMsg", message);
			notificationIntent.putExtra("notificationType", type);
			String msgInfo = "none";
			if(StringUtils.equals(type, WELCOMETYPE)){
				try{
					msgInfo = extras.getString("info");
				}catch(Exception e){
                    e.printStackTrace();
				}
			}
			notificationIntent.putExtra("notificationInfo", msgInfo);
			if(StringUtils.isNotEmpty(uniqueid)){
				notificationIntent.putExtra("notificationUniqueid", uniqueid);
			}

			// FLAG_ACTIVITY_SINGLE_TOP lets a FamilyActivity already on top receive the intent
			// instead of a new instance being created.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			int id = 0;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
			if(StringUtils.equals(type, UNSHAREDTYPE) && unsharedFlag)
				id = 1;
			else if(StringUtils.equals(type, NEWSHAREDTYPE) && newSharedFlag)
				id = 2;
			else if(StringUtils.equals(type, WELCOMETYPE) && welcomeFlag)
				id = 3;
			// id serves as both the PendingIntent request code and the notification id, so
			// messages that share an id replace the earlier notification and its intent extras.
			PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);

			notif.setLatestEventInfo(context, title, message, contentIntent);
		
			mNotificationManager.notify(id, notif);
			// The send time is recorded only when a notification was actually posted.
			StatusManager.getInstance().setLastSendTime(new Date());
		}
	}


	/**
	 * Builds a "message" event JSON with type, message, msgcnt and from_system_bar set to "false",
	 * adding uniqueid only when it is non-empty; on a JSONException the event is logged and
	 * dropped.
	 */
	private void sendToJS(Bundle extras) {
		JSONObject json;
		
		try
		{
		    Log.v("GCMReceiver:onMessage extras ", String.valueOf(extras.getString("message")));
		    json = new JSONObject().put("event", "message");
		    String msgType = extras.getString("type");
		    json.put("type", msgType);
		    json.put("message", extras.getString("message"));
		    if(StringUtils.equals(msgType, WELCOMETYPE)){
		    	String msgInfo = "none";
				try{
					msgInfo = extras.getString("info");
				}catch(Exception e){
                    e.printStackTrace();
				}
		    	json.put("info", msgInfo);
		    }
			String uniqueid = null;
			try{
				uniqueid = extras.getString("uniqueid");
			}catch(Exception e){
                e.printStackTrace();
			}
		    if(StringUtils.isNotEmpty(uniqueid)){
		    	json.put("uniqueid", extras.getString("uniqueid"));
		    }
		    json.put("msgcnt", extras.getString("msgcnt"));
		    json.put("from_system_bar", "false");
		    Log.v("GCMReceiver:onMessage ", json.toString());

		    GCMPlugin.sendJavascript( json );
		}
		catch( JSONException e)
		{
		    Log.e("GCMReceiver:onMessage", "JSON exception");
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.e(TAG, "onError - errorId: " + errorId);
	}

	/**
	 * Sets all three notification flags back to true.
	 */
	public static void reInit(){
		unsharedFlag = true;
		newSharedFlag = true;
		welcomeFlag = true;
	}

}
