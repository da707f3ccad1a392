package com.pelvarix.snapshare;

import android.util.Log;

import java.net.DatagramSocket;
import java.net.SocketException;

public class ReceiverBroadcast {
	final static String TAG = "ReceiverBroadcast";

	private static DatagramSocket mBroadcastSocket = null;

	// the one socket on the AirChat port: the receiver listens on it and the sender sends from it
	public static synchronized DatagramSocket getBroadcastSocket() {
		if (mBroadcastSocket == null) {
			try {
				mBroadcastSocket = new DatagramSocket(SenderBroadcast.PORT);
				mBroadcastSocket.setBroadcast(true);
			} catch (SocketException e) {
				Log.e(TAG, "can not open the broadcast socket on port " + SenderBroadcast.PORT);
				e.printStackTrace();
			}
		}
		return mBroadcastSocket;
	}
}
