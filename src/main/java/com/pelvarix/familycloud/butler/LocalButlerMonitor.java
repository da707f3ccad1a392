/*
 * Process-wide singleton that posts local system-bar notifications of three types:
 * "localUnshared", "newPhoto" and "needpassword". Each type has a counter held at 0 or 1; a 1
 * blocks another notification of that type. All three counters are cleared once the last send time
 * kept in StatusManager is more than two hours old. sendNotification first pushes the message to
 * JavaScript through GCMPlugin and then posts it. sendNotiOnly only posts it. Both entry points
 * store the context in a field, which getDeleteIntent later reads.
 */
package com.pelvarix.familycloud.butler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvarix.familycloud.listen.NotificationDeleteReceiver;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.R;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.plugin.GCM.GCMPlugin;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalButlerMonitor {
	
	private static final String TAG = "kyu debug:LocalButlerMonitor";
	
	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static LocalButlerMonitor instatnce = null;
	
	private Context context;
	
	private FamilyActivity mainActivity = null;
	
	private LocalNSBean newPhotoNS = null;
	
	private LocalNSBean unsharedNS = null;
	
	private LocalNSBean needPWDNS = null;
	
	/**
	 * In each SystemBar counter, 1 means a notification of that type was posted and not yet
	 * cleared; checkSystemBar refuses that type while the counter is above 0.
	 */
	private int newPhotoNSSystemBar = 0;
	
	private int unshareNSSystemBar = 0;
	
	private int needPWDNSSystemBar = 0;
	
	private boolean theFirstToGUINeedPasswd = true;
	
	private LocalButlerMonitor(){
		
	}
	
	public static LocalButlerMonitor getInstance(){
		if(instatnce == null){
			instatnce = new LocalButlerMonitor();
		}
		return instatnce;
	}
	
	public boolean isTheFirstToGUINeedPasswd() {
		return theFirstToGUINeedPasswd;
	}

	public void setTheFirstToGUINeedPasswd(boolean theFirstToGUINeedPasswd) {
		this.theFirstToGUINeedPasswd = theFirstToGUINeedPasswd;
	}

	public int getNeedPWDNSSystemBar() {
		return needPWDNSSystemBar;
	}

	/**
	 * Increment then clamp: 0 becomes 1, and 1 becomes 2 and is pulled back to 1, so repeated adds
	 * stay at 1.
	 */
	public void addNeedPWDNSSystemBar() {
		this.needPWDNSSystemBar++;
		if(this.needPWDNSSystemBar > 1){
			this.needPWDNSSystemBar = 1;
		}
	}
	
	public void reduceNeedPWDNSSystemBar() {
		this.needPWDNSSystemBar--;
		if(this.needPWDNSSystemBar < 0){
			this.needPWDNSSystemBar = 0;
		}
	}

	/**
	 * Unlike add and reduce, this setter stores any value without clamping.
	 */
	public void setNeedPWDNSSystemBar(int needPWDNSSystemBar) {
		this.needPWDNSSystemBar = needPWDNSSystemBar;
	}

	public int getNewPhotoNSSystemBar() {
		return newPhotoNSSystemBar;
	}

	public void addNewPhotoNSSystemBar() {
		this.newPhotoNSSystemBar++;
		if(this.newPhotoNSSystemBar > 1){
			this.newPhotoNSSystemBar = 1;
		}
	}
	
	public void reduceNewPhotoNSSystemBar() {
		this.newPhotoNSSystemBar--;
		if(this.newPhotoNSSystemBar < 0){
			this.newPhotoNSSystemBar = 0;
		}
	}

	public int getUnshareNSSystemBar() {
		return unshareNSSystemBar;
	}

	/**
	 * Any result other than 1 is replaced by 1, so this always ends at 1 whatever the prior value.
	 */
	public void addUnshareNSSystemBar() {
		this.unshareNSSystemBar++;
		if(this.unshareNSSystemBar != 1){
			this.unshareNSSystemBar = 1;
		}
	}
	
	/**
	 * Always ends at 0, because any other result is forced to 0.
	 */
	public void reduceUnshareNSSystemBar() {
		this.unshareNSSystemBar--;
		if(this.unshareNSSystemBar != 0){
			this.unshareNSSystemBar = 0;
		}
	}

	public LocalNSBean getNeedPWDNS() {
		return needPWDNS;
	}

	public void setNeedPWDNS(LocalNSBean needPWDNS) {
		this.needPWDNS = needPWDNS;
	}

	public LocalNSBean getNewPhotoNS() {
		return newPhotoNS;
	}

	public void setNewPhotoNS(LocalNSBean newPhotoNS) {
		this.newPhotoNS = newPhotoNS;
	}

	public LocalNSBean getUnsharedNS() {
		return unsharedNS;
	}

	public void setUnsharedNS(LocalNSBean unsharedNS) {
		this.unsharedNS = unsharedNS;
	}
	
	/**
	 * Returns false only when the counter for a known type is above 0; an unknown or null type
	 * falls through every branch and returns true.
	 */
	private boolean checkSystemBar(String typeStr){
		boolean resultBool = true;
		
		if(StringUtils.equals(typeStr, "localUnshared")){
			if(this.getUnshareNSSystemBar() > 0){
				//already sent this type of notification and not cleared
				resultBool = false;
			}
		}else if(StringUtils.equals(typeStr, "newPhoto")){
			if(this.getNewPhotoNSSystemBar() > 0){
				//already sent this type of notification
				resultBool = false;
			}
		}else if(StringUtils.equals(typeStr, "needpassword")){
			if(this.getNeedPWDNSSystemBar() > 0){
				//already sent this type of notification
				resultBool = false;
			}
		}
		
		return resultBool;
	}
	
	/**
	 * Returns true if no notification was sent yet, or if the last one was
	 * sent longer ago than the given calendar interval.
	 */
	private boolean checkLastSendTime(int intervalType, int intervalNum){
		// Example: the last send was at 10:00 and the call is (Calendar.HOUR, 2), so cal becomes
		// 12:00; at 12:01 cal.before(now) is true and the result is true. A null last send time
		// means nothing was sent yet.
		boolean checkResult;
		if(StatusManager.getInstance().getLastSendTime() == null){
			checkResult = true;
		}else{
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(StatusManager.getInstance().getLastSendTime());
			cal.add(intervalType, intervalNum);
			
			GregorianCalendar now = new GregorianCalendar();
			if(cal.before(now)){
				checkResult = true;
			}else{
				checkResult = false;
			}
		}
		return checkResult;
	}

	
	/**
	 * notifications send to local device
	 */
	public void sendNotification(Context context, FamilyActivity mainActivity, LocalNSBean localNSBean){		
		// The context is kept in a field because getDeleteIntent reads it from there rather than
		// taking it as an argument.
		this.context = context;
		this.mainActivity = mainActivity;
		sendNotification(context, localNSBean);
	}
	
	public void sendNotiOnly(Context context, FamilyActivity mainActivity, LocalNSBean localNSBean){		
		this.context = context;
		this.mainActivity = mainActivity;
		sendNotiNotToJS(context, localNSBean);		
	}
	
	
	
	private void sendNotiNotToJS(Context context, LocalNSBean localNSBean){
		Log.d(TAG, "sendNotiNotToJS onMessage - localNSBean.getType()= " + localNSBean.getType());
		
		//check last send time, if > 2 hours, clear system bar
		if(checkLastSendTime(Calendar.HOUR, 2)){
			Log.d(TAG, "sent NS 2 hours ago, clear the mark");
			this.reduceUnshareNSSystemBar();
			this.reduceNewPhotoNSSystemBar();
			this.reduceNeedPWDNSSystemBar();
		}
		
		String message = localNSBean.getMessage();
		String title = localNSBean.getTitle();
		String type = localNSBean.getType();
		
		// id is both the notification slot and the PendingIntent request code. It stays -1 when
		// the type is unknown or already shown, and then nothing is posted.
		int id = -1;
		String ns = android.content.Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		
		if(StringUtils.equals(type, "localUnshared") && checkSystemBar(type)){
			id = 1;
			this.addUnshareNSSystemBar();
		}else if(StringUtils.equals(type, "newPhoto") && checkSystemBar(type)){
			// On a storage box no newPhoto notification is posted, yet the counter is still set,
			// so later newPhoto messages are also held back until the two-hour reset.
			if(StatusManager.getInstance().isStorageBox()){
				id = -1;
			}else{
				id = 2;
			}
			this.addNewPhotoNSSystemBar();
		}else if(StringUtils.equals(type, "needpassword") && checkSystemBar(type)){
			id = 3;
			this.addNeedPWDNSSystemBar();
		}
		
		if(id > 0){
			Notification notif = new Notification(R.drawable.notifiicon1, message, System.currentTimeMillis());
	        notif.flags = Notification.FLAG_AUTO_CANCEL;
	        notif.defaults |= Notification.DEFAULT_SOUND;
	        notif.defaults |= Notification.DEFAULT_VIBRATE;
		    Intent notificationIntent = new Intent(context,FamilyActivity.class);
		    notificationIntent.putExtra("notificationMsg", message);
		    notificationIntent.putExtra("notificationType", type);

		    
		    // FLAG_ACTIVITY_SINGLE_TOP delivers the tap to an existing FamilyActivity on top of
		    // the stack instead of starting a new instance.
		    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    // Because the request code equals id, each type gets its own PendingIntent, and
		    // FLAG_UPDATE_CURRENT overwrites the extras of an earlier one with the same code.
		    PendingIntent contentIntent = PendingIntent.getActivity(context, id,
		            notificationIntent,
		            PendingIntent.FLAG_UPDATE_CURRENT);
			
		    notif.setLatestEventInfo(context, title, message, contentIntent);
		    // Dismissing the notification broadcasts to NotificationDeleteReceiver with the type
		    // as an extra.
		    notif.deleteIntent = getDeleteIntent(type);
			mNotificationManager.notify(id, notif);
			
			// Only a posted notification updates the last send time, so suppressed messages don't
			// push the two-hour window forward.
			StatusManager.getInstance().setLastSendTime(new Date());
		}
		

	}
	
	private PendingIntent getDeleteIntent(String type) {
	    Intent intent = new Intent(context, NotificationDeleteReceiver.class);
	    intent.setAction("notification_cancelled");
	    intent.putExtra("type", type);

	    // Using type.hashCode() as the request code keeps one delete intent per type, and
	    // FLAG_CANCEL_CURRENT drops any earlier one first. type is non-null here, because reaching
	    // this call needs id > 0, which needs a matched type.
	    return PendingIntent.getBroadcast(context, type.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private void sendNotification(Context context,LocalNSBean localNSBean) {
		Log.d(TAG, "onMessage - context: " + context);
		JSONObject json3 = null;
		try {
			Log.v(TAG, localNSBean.getMessage());
			// Builds an event of the form {"event":"message","type":…,"message":…,"msgcnt":…} for
			// the JavaScript side.
			json3 = new JSONObject().put("event", "message");
			json3.put("type", localNSBean.getType());				
			json3.put("message", localNSBean.getMessage());				
			json3.put("msgcnt", localNSBean.getMsgcnt());
			
			Log.v(TAG +":onMessage ", json3.toString());

			GCMPlugin.sendJavascript(json3);

		} catch (JSONException e) {
			Log.e(TAG +":onMessage", "JSON exception");
		}
		
		// This runs even after a JSONException, so a failed JavaScript push still leaves the local
		// notification path intact.
		sendNotiNotToJS(context, localNSBean);
		
	}	
    
}
