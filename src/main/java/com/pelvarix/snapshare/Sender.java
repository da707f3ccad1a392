package com.pelvarix.snapshare;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sender {
	final static String TAG = "Sender";

	public static final int HEADER_SIZE = SenderBroadcast.HEADER_SIZE;
	public static final int SESSION_START = SenderBroadcast.SESSION_START;
	public static final int SESSION_END = SenderBroadcast.SESSION_END;
	public static final int SESSION_DATA_JSON_STR = SenderBroadcast.SESSION_DATA_JSON_STR;

	// the control channel of the sender: resend requests go there, not to the data port
	public static final int CTL_PORT = SenderBroadcast.PORT + 1;

	// asks the sender of a session for the slices not received yet:
	// one JSON slice (the session's info JSON plus "resendSlices", the missing slice numbers)
	// behind the usual 10-byte header carrying the session number.
	public static void sendResendRequest(JSONObject json, int[] slicesCol, short session, InetAddress ia) {
		try {
			JSONObject request = new JSONObject(json.toString());
			JSONArray missing = new JSONArray();
			for (int i = 0; i < slicesCol.length; i++) {
				if (slicesCol[i] == 0)
					missing.put(i);
			}
			request.put("resendSlices", missing);

			byte[] body = request.toString().getBytes();
			byte[] data = new byte[HEADER_SIZE + body.length];
			data[0] = (byte) (SESSION_START | SESSION_END | SESSION_DATA_JSON_STR);
			data[1] = (byte) session;
			data[2] = 0;
			data[3] = 1;
			data[4] = (byte) (SenderBroadcast.DATAGRAM_MAX_SIZE >> 8);
			data[5] = (byte) (SenderBroadcast.DATAGRAM_MAX_SIZE);
			data[6] = 0;
			data[7] = 0;
			data[8] = (byte) (body.length >> 8);
			data[9] = (byte) body.length;
			System.arraycopy(body, 0, data, HEADER_SIZE, body.length);

			Receiver.mSocketDataChannel.send(new DatagramPacket(data, data.length, ia, CTL_PORT));
			Log.d(TAG, "resend request for session " + session + " to " + ia + ": " + missing.length() + " slices");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "send resend request failed");
			e.printStackTrace();
		}
	}

	public static String MD5_Hash(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
}
