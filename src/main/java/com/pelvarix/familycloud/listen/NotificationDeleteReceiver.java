package com.pelvarix.familycloud.listen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvarix.familycloud.butler.LocalButlerMonitor;

import org.apache.commons.lang3.StringUtils;

/**
 * Told when the user clears one of our notifications: lowers the
 * LocalButlerMonitor mark of that type so the next one can be shown.
 */
public class NotificationDeleteReceiver extends BroadcastReceiver {

	private static final String DEBUG_TAG = "kyu debug:" + NotificationDeleteReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (!StringUtils.equals(intent.getAction(), "notification_cancelled"))
			return;
		
		String type = intent.getStringExtra("type");
		Log.v(DEBUG_TAG, "notification cancelled, type=" + type);
		
		LocalButlerMonitor butlerMonitor = LocalButlerMonitor.getInstance();
		if (StringUtils.equals(type, "localUnshared")) {
			butlerMonitor.reduceUnshareNSSystemBar();
		} else if (StringUtils.equals(type, "newPhoto")) {
			butlerMonitor.reduceNewPhotoNSSystemBar();
		} else if (StringUtils.equals(type, "needpassword")) {
			butlerMonitor.reduceNeedPWDNSSystemBar();
		}
	}
}
