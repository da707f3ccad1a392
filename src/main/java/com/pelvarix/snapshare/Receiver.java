package com.pelvarix.snapshare;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvarix.familycloudseafile.SnapPhotoBroadcast;
import com.pelvarix.familycloudseafile.data.DataManager;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

// the AirChat listening thread: every packet on the data channel goes to the SessionManager,
// a receive timeout lets the sessions still missing slices ask for them again.
public class Receiver extends Thread {
	final static String TAG = "Receiver";

	// wait this long for the next slice before the waiting sessions ask for a resend
	final static int SLICE_TIMEOUT_MILLIS = 900;

	public static DatagramSocket mSocketDataChannel = null;
	public static InetAddress mCtlChannelIA = null;

	private static Context mContext = null;
	private static String mLocalUserID = null;

	private SessionManager mSessionManager = new SessionManager();

	public Receiver(Context context, String localUserID) {
		mContext = context;
		mLocalUserID = localUserID;
		mSocketDataChannel = ReceiverBroadcast.getBroadcastSocket();
		try {
			mCtlChannelIA = InetAddress.getByName(SenderBroadcast.IP_ADDRESS);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		if (mSocketDataChannel == null) {
			Log.e(TAG, "no data channel socket, AirChat receiver not started");
			return;
		}
		byte[] buffer = new byte[SenderBroadcast.UDP_MAX_SIZE];
		Log.d(TAG, "AirChat receiver listening on port " + mSocketDataChannel.getLocalPort());
		while (!isInterrupted()) {
			DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
			try {
				mSocketDataChannel.receive(dp);
				if (!mSessionManager.handleReceivedPacket(dp))
					mSocketDataChannel.setSoTimeout(SLICE_TIMEOUT_MILLIS);
			} catch (SocketTimeoutException e) {
				if (!mSessionManager.handleTimeout()) {
					try {
						mSocketDataChannel.setSoTimeout(0); // no session waits: block until the next packet
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "AirChat receiver stopped");
				e.printStackTrace();
				break;
			}
		}
	}

	private static String getSavedFileName(String md5, String fileType) {
		return DataManager.getExternalTempDirectory() + "/airChat_" + md5 + "." + fileType;
	}

	// returns the saved file of that photo, null when it is not saved yet
	public static String checkFileAlreadySaved(String md5, String fileType) {
		String fileName = getSavedFileName(md5, fileType);
		return new File(fileName).exists() ? fileName : null;
	}

	// a photo sent by the local user comes back to us: it is not shown again
	public static boolean isLocalPhoto(String userID) {
		return userID.equals(mLocalUserID);
	}

	public static void displayFileWithMD5(String md5, boolean isLocal, String fileType) {
		String fileName = getSavedFileName(md5, fileType);
		if (isLocal) {
			Log.d(TAG, "own photo not shown: " + fileName);
			return;
		}
		Log.d(TAG, "show snap photo " + fileName);
		Intent intent = new Intent(mContext, SnapPhotoBroadcast.class);
		intent.putExtra("img", fileName);
		mContext.sendBroadcast(intent);
	}
}
