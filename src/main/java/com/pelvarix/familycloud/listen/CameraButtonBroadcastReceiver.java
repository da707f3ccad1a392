/*
 * Broadcast receiver that only writes a verbose log entry whenever a broadcast arrives; it reads
 * nothing from the intent or the context.
 */
package com.pelvarix.familycloud.listen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CameraButtonBroadcastReceiver extends BroadcastReceiver {

	private static final String DEBUG_TAG="jsmith debug:" + CameraButtonBroadcastReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	    Log.v(DEBUG_TAG, "onReceive");
	}
}
