/*
 * Reassembles one incoming transfer, which SessionManager identifies by its session number and
 * sender address, into a buffer sized from the header of its first packet. handlePacket copies
 * each new slice into place and marks it in slicesCol so that repeats are ignored; a JSON slice is
 * parsed for the file hash, type, sender and channel. When every slice has arrived, it writes the
 * image bytes to the external temp directory and asks Receiver to display them. handleTimeout runs
 * while slices are still missing and either sends a resend request listing the received slices or
 * ends the session.
 */
package com.pelvarix.snapshare;

import android.util.Log;

import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.snapshare.channelmanager.ChannelManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

import org.json.JSONException;
import org.json.JSONObject;

class Session {
	/**
	 * Count of distinct slices received, compared with protocolHeader.slices to detect completion.
	 */
	int slicesStored = 0;
	/**
	 * True from creation until the transfer completes or a timeout ends it; SessionManager drops
	 * the session once this is false.
	 */
	boolean sessionAvailable = false;
	boolean withExtraInfo = false;
	/**
	 * One entry per slice, set to 1 once that slice is stored; resend requests carry it.
	 */
	int[] slicesCol = null;
	/**
	 * Holds the JSON slice at offset 0 first, then the image bytes.
	 */
	byte[] imageData = null;
	JSONObject json = null;
	final static boolean debug = false;
	InetAddress savedSenderIA = null;
	
	/**
	 * Header of the packet that opened the session; its slice count and maximum payload size
	 * govern the whole transfer.
	 */
	ProtocolHeader protocolHeader = null;
	/**
	 * Counts image bytes only, without the JSON slice; this many bytes are written to the file.
	 */
	int fileSizeStored = 0;
	int resendTimes = 0;
	short session = 0;
	/**
	 * Stays 0 until the JSON slice supplies a channelID.
	 */
	int channelID = 0;
	final static String TAG = "SESSION";
	
	public Session (ProtocolHeader pheader, InetAddress SenderIA) {
		protocolHeader = pheader;

		slicesStored = 0;
		fileSizeStored = 0;
		savedSenderIA = SenderIA;
		
		// Example: 3 slices of up to 65497 bytes allocate 196491 bytes, even though one of those
		// slices is the JSON.
		imageData = new byte[pheader.slices * pheader.maxPacketSize];
		slicesCol = new int[pheader.slices];
		
		sessionAvailable = true;
		json = null;
		withExtraInfo = false;
		session = pheader.session;
		channelID = 0; //Unset
	}
	
	/**
	 * Returns true when a resend request went out and the session should keep waiting; otherwise
	 * it marks the session finished, and false tells the caller to drop it.
	 */
	public boolean handleTimeout() 
	{
		if (!ChannelManager.isChannelIDValid(channelID))
		{
			// invalid channel: leave the session state as it is
			return false;
		}
		else if (sessionAvailable && slicesStored != protocolHeader.slices && resendTimes < 200 && json != null) {
			// Resends are tried only for a live, incomplete session whose JSON slice has arrived,
			// and for fewer than 200 attempts.
			String fileTypeInString = "jpg";
			String hashMD5Value = null;
			String peerUserIDInString = null;
			String savedSeedFileName = null;
			try {
				// getName keeps only the last path segment of each value taken from the JSON.
				fileTypeInString = new File(json.get("fileType").toString()).getName();
			} catch (JSONException e) {
				// if file type is not a string (should not here), then just take it as JPEG
				fileTypeInString = "jpg";
				e.printStackTrace();
			}
			try {
				hashMD5Value = new File(json.get("hashMd5").toString()).getName();
				peerUserIDInString = json.get("userID").toString();
				
				// A non-null result means a file with this hash is already saved, so no resend is
				// needed.
				savedSeedFileName = Receiver.checkFileAlreadySaved (hashMD5Value, fileTypeInString);
			} catch (JSONException e) {
				Log.e (TAG, "json exception when need check if file local saved");
				e.printStackTrace();
			}
			
			// send resend-request here
			if (json != null && savedSeedFileName == null) {
				
				resendTimes ++;
				if (resendTimes < 200) //not more than 200 times
				{
					try {
						// Sets the data channel's receive timeout so that a blocked receive gives
						// up after SLICE_TIMEOUT_MILLIS if no slice arrives.
						Receiver.mSocketDataChannel.setSoTimeout(Receiver.SLICE_TIMEOUT_MILLIS);
					} catch (SocketException e) {
						Log.e(TAG, "Set Timeout in Session class has error");
						e.printStackTrace();
					}
	
					if (resendTimes % 2 == 1) { // resend times is odd, use the unicast address.
						Sender.sendResendRequest (json, slicesCol, session, savedSenderIA);
					} else { // resend times is even, use the multicast address.
						Sender.sendResendRequest (json, slicesCol, session, Receiver.mCtlChannelIA);
					}
	
					return true;
				}
			}
			else if (hashMD5Value != null)
			{
				// checkFileAlreadySaved found the file, so it is shown at once and the session
				// ends below.
				Receiver.displayFileWithMD5(hashMD5Value, 
						peerUserIDInString != null ? Receiver.isLocalPhoto(peerUserIDInString) : false, 
						fileTypeInString
						);
			}
		}
		
		// Reached when no request was sent, either because the retry limit was hit or the file
		// already exists; the counter resets and the session closes.
		resendTimes = 0;
		sessionAvailable = false;
		return false;
	}
	
	/**
	 * Stores one slice and returns true only when this slice completes the transfer. Packets are
	 * ignored while the channel ID is invalid or after the session has ended.
	 */
	boolean handlePacket(ProtocolHeader header, byte[] data) {
		if (!ChannelManager.isChannelIDValid(channelID))
		{
			return false;
		}
		else if (!sessionAvailable) {
			return false;
		}
		
		// Duplicate and out-of-range slice numbers skip storage; duplicates are normal because the
		// sender repeats every slice.
		if (slicesCol != null && header.slice < slicesCol.length && slicesCol[header.slice] == 0) //Never Enter Here when last slice has received
		{
			slicesCol[header.slice] = 1;
			if ((header.dataType & Sender.SESSION_DATA_JSON_STR) == Sender.SESSION_DATA_JSON_STR) /*DataType*/
			{
				withExtraInfo = true;
				// The JSON text is copied to the start of imageData and parsed at once, before
				// image slice 1 overwrites that region.
				System.arraycopy(
						data, 
						Sender.HEADER_SIZE,
						imageData, 
						0,
						header.size);
	
				try {
					json = new JSONObject (new String(imageData));
					
					try {
						channelID = json.getInt("channelID");
						if (!ChannelManager.isChannelIDValid(channelID)) {
							return false;
						}
					} catch (JSONException je) {
						Log.e("SESSION", "JSONException when get ChannelID in Session");
						je.printStackTrace();
					}
					
				} catch (JSONException e) {
					json = null;
					Log.e(TAG, "JSONException in receiver thread");
					e.printStackTrace();
				}
				
			} else {
				// the info slice takes index 0, so image slices shift down by one
				System.arraycopy(
						data, 
						Sender.HEADER_SIZE,
						imageData, 
						(withExtraInfo == true ? header.slice - 1 : header.slice) * protocolHeader.maxPacketSize,
						header.size);
	
				// Sums the image payloads; e.g. 65497 + 34503 = 100000 for a two-slice image.
				fileSizeStored += header.size;
			}
			
			slicesStored++;
		}
		
		// Completion sets sessionAvailable to false, so SessionManager removes the session after
		// this call.
		if (slicesStored == protocolHeader.slices) {
			sessionAvailable = false;
			resendTimes = 0;
			
			try {
				Receiver.mSocketDataChannel.setSoTimeout(3600000); //big timeout to avoid exception handler
			} catch (SocketException e) {
				Log.e(TAG, "SetSoTimeout Error in Session Handler");
				e.printStackTrace();
			}

			String hashMD5Value = null;
			String fileTypeInString = null;
			if (json != null) {
				try {
					hashMD5Value = new File(json.get("hashMd5").toString()).getName();
					fileTypeInString = new File(json.get("fileType").toString()).getName();

				} catch (JSONException e) {
					Log.e(TAG, "JSONException before the display, need calc from image data");
					e.printStackTrace();
				}
			}
			
			// Without a hash from the JSON, the MD5 of the whole buffer, padding included, names
			// the file.
			if (hashMD5Value == null) {
				hashMD5Value = Sender.MD5_Hash(imageData);

			}
			
			String seedFileName = "/airChat_" + hashMD5Value;			
			String fileName = DataManager.getExternalTempDirectory() + seedFileName + "." + fileTypeInString;
			
			File snapFile = new File(fileName);
			// The file is written only if it is absent or has a different length; an existing file
			// of the right size is reused.
			if (!snapFile.exists() || snapFile.length() != fileSizeStored) {
				
				if (snapFile.exists()) //purge the local file with different size before write.
					snapFile.delete();
				
				OutputStream oStream = null;
				try {
					oStream = new FileOutputStream(snapFile);
					oStream.write(imageData, 0, fileSizeStored);
					oStream.flush();
					oStream.close();
					oStream = null;
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (oStream != null) {
						try {
							oStream.close();
						} catch (IOException e) {
							Log.e(TAG, "Close file error in Session Handler");
							e.printStackTrace();
						}
					}
				}
			}
			try {
				// isLocalPhoto is asked only when JSON is present; if reading userID throws, the
				// image is still shown as not local.
				Receiver.displayFileWithMD5(hashMD5Value, 
						json != null && Receiver.isLocalPhoto(json.get("userID").toString()), 
						fileTypeInString
						);
			} catch (JSONException e) {
				Receiver.displayFileWithMD5(hashMD5Value, 
						false, 
						fileTypeInString
						);
				Log.e(TAG, "Json Exception happened in DataChannel Receiver, display the image imedially");
				e.printStackTrace();
			}
			Log.e(TAG, "Display Photo on screen");
			return true;
		}
		
		return false;
	}
	
	/**
	 * Describes the header that opened the session, not the latest packet.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("------------- SESSION PACKET -------------\n");
		sb.append("_START = " + ((protocolHeader.sessionFlag & Sender.SESSION_START) == Sender.SESSION_START) + "\n");
		sb.append("_END = " + ((protocolHeader.sessionFlag & Sender.SESSION_END)	== Sender.SESSION_END) + "\n");
		sb.append("NR = " + protocolHeader.session + "\n");
		sb.append("SLICES = " + protocolHeader.slices + "\n");
		sb.append("MAX PACKET SIZE = " + protocolHeader.maxPacketSize + "\n");
		sb.append("SLICE NR = " + protocolHeader.slice + "\n");
		sb.append("SIZE = " + protocolHeader.size + "\n");
		sb.append("DATA TYPE = " + protocolHeader.dataType + "\n");
		sb.append("------------- SESSION PACKET -------------");
		
		return sb.toString();
	}
}
