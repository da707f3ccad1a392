/*
 * Packs data into UDP datagrams that start with a 10-byte header, and sends them. sendOneFile
 * calls imageToByte to decode an image at half resolution, turn it upright from its EXIF
 * orientation and recompress it to JPEG. It then sends slice 0 with a JSON description from
 * getImageJsonInfo, followed by the JPEG cut into slices of at most DATAGRAM_MAX_SIZE bytes, to
 * the peer address stored in preferences over the socket from ReceiverBroadcast. sendInformation
 * sends a JSON string to the multicast group in the same way, through sendData, which opens and
 * closes a new socket for each datagram. Both repeat the whole transfer RESEND_TIMES + 1 times
 * under one random session number.
 */
package com.pelvarix.snapshare;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.preference.PreferenceManager;

import com.pelvarix.familycloudseafile.FamilyActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SenderBroadcast {
	/**
	 * Bytes reserved at the front of every datagram before the payload starts.
	 */
	public static int HEADER_SIZE = 10;
	
	/**
	 * Upper bound on slices per session; it is the largest value the two-byte slice count in
	 * sendOneFile's header can hold.
	 */
	public static int MAX_PACKETS = 65535;
	/**
	 * Flag bits in header byte 0: START marks the first slice of a session and END the last, while
	 * the low bits carry the payload type.
	 */
	public static int SESSION_START = 0x80;
	public static int SESSION_END   = 0x40;
	public static int SESSION_DATA_JSON_STR = 1;
	public static int SESSION_DATA_JPG 	 = 2;
	public static int SESSION_TYPE_MASK = SESSION_DATA_JSON_STR | SESSION_DATA_JPG;
	/**
	 * This is 65535 minus the 8-byte UDP header and the 20-byte IPv4 header; subtracting
	 * HEADER_SIZE leaves 65497 payload bytes per slice.
	 */
	public static int UDP_MAX_SIZE = 65507;
	public static int DATAGRAM_MAX_SIZE = UDP_MAX_SIZE - HEADER_SIZE;
	
	public static int MAX_SESSION_NUMBER = 255;
	public static String OUTPUT_FORMAT = "jpg";
	public static int SLEEP_BETWEEN_SLICE_MILLIS = 100;
	public static int SLEEP_BETWEEN_RETRY_MILLIS = 2000;
	/**
	 * Extra passes over the whole transfer after the first, so each session goes out three times.
	 */
	public static int RESEND_TIMES = 2;
	
	public static String IP_ADDRESS = "225.4.5.6";
	public static int PORT = 4444;
	
	public SenderBroadcast () {
		
	}
	
	/**
	 * Resolves the host, sends data as one datagram from a new MulticastSocket and closes the
	 * socket on every path; returns false if the name cannot be resolved or the send throws.
	 */
	private boolean sendData(byte data[], String host, int port) { //: host, port The IP address or server name of the remote machine and port 

		InetAddress ia = null;
		try {
			ia = InetAddress.getByName(host);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			return false;
		}
		MulticastSocket ms = null;
		boolean ret = true;
		try {
			ms = new MulticastSocket();
			// A TTL of 5 lets the multicast datagram cross at most five router hops.
			ms.setTimeToLive(5);
			DatagramPacket dp = new DatagramPacket(data, data.length, ia, port);

			ms.send(dp);
		} 
		catch (IOException e) {
			e.printStackTrace();
			ret = false;
		} 
		finally {
			if (ms != null)
				ms.close();
		}
		return ret;
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees (0, 90, 180 or 270); returns -1 if the
	 * EXIF data cannot be read or the tag holds any other value, such as a mirrored orientation.
	 */
	private static int getOriForImage(String filePath) {
		int digree = -1;
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filePath);
		} catch (IOException e) {
			e.printStackTrace();
			exif = null;
		}
		if (exif != null) {
			int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (ori != ExifInterface.ORIENTATION_UNDEFINED) {
				switch (ori) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					digree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					digree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					digree = 270;
					break;
				case ExifInterface.ORIENTATION_NORMAL:
					digree = 0;
					break;
				default:
					break;
				}
			}
		}
		return digree;
	}
	
	public static Bitmap rotate(Bitmap b, int degrees) {
	    if (degrees != 0 && b != null) {
	        Matrix m = new Matrix();
	        m.setRotate(degrees, (float) b.getWidth() / 2,
	                (float) b.getHeight() / 2);
	        try {
	            Bitmap b2 = Bitmap.createBitmap(
	                    b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	            // createBitmap can return the source bitmap itself, so the old bitmap is recycled
	            // only when a new one was made.
	            if (b != b2) {
	                b.recycle();
	                b = b2;
	            }
	        } catch (OutOfMemoryError ex) {
	            // We have no memory to rotate. Return the original bitmap.
	        }
	    }
	    return b;
	}
	
	/**
	 * Produces the bytes that are actually sent: the image decoded at half width and height (a
	 * quarter of the pixels), rotated upright, then encoded as JPEG at quality 50.
	 */
	private static byte[] imageToByte(String filePath) throws Exception 
	{
		int ori = getOriForImage(filePath);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = 2; //means 1/sampleSize
		Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
		
		// A value of -1 means the orientation is unknown, so the image is left as decoded.
		if (-1 != ori) {
			bmp = rotate(bmp, ori);
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);

		return baos.toByteArray();
	}
	
	/**
	 * Builds the JSON description that the receiver reads for the hash, file type and sender;
	 * returns null if a put fails.
	 */
	private static byte[] getImageJsonInfo(String hashMd5, int fileSize, String username)
	{
		JSONObject json = new JSONObject();
		try {
			json.put("fileType", OUTPUT_FORMAT);
			json.put("hashMd5", hashMd5);
			json.put("size", fileSize);
			json.put("userID", String.valueOf(username));
			json.put("timeOfShare", System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json.toString().getBytes();
	}
	
	//sendOneFile: sends the file info slice followed by the image slices, each slice sent twice
	public static void sendOneFile (String filePath, String username) { //sessionNR is the transfer id, max can be 255
			
		Random r = new Random(System.currentTimeMillis());

		// nextInt(254) + 1 yields 1 to 254; values above 127 become negative as a Java byte but
		// keep the same eight bits on the wire.
		byte sessionNR = (byte)(r.nextInt(MAX_SESSION_NUMBER - 1) + 1); //can't use 0 as session, bucause no session may be zero at the peer's recv buffer.
		// One buffer is reused for every slice, and each slice overwrites the header and its own
		// payload. The full buffer length is sent, so the size field tells the receiver how many
		// payload bytes count.
		byte[] data = new byte[UDP_MAX_SIZE]; //header included
		InetAddress peerAddr = null;
		
		try {
			peerAddr = InetAddress.getByName(PreferenceManager.getDefaultSharedPreferences(FamilyActivity.app).getString("airchat_peer", "192.168.64.4")); //Later need read from the device record
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Sends go through the shared socket held by ReceiverBroadcast rather than through a new
		// one.
		DatagramSocket bs = ReceiverBroadcast.getBroadcastSocket();
		try {
			
			byte[] imageByteArray = imageToByte(filePath);
			// Example: a 100000-byte JPEG gives ceil(100000 / 65497) = 2 image slices; adding the
			// info slice below makes 3, numbered 0 to 2.
			int slices = (int) Math.ceil((float) imageByteArray.length
					/ DATAGRAM_MAX_SIZE);
			
			if (slices > MAX_PACKETS) //each session carries at most MAX_PACKETS slices
				return;
			
			byte[] fileInfoArray = getImageJsonInfo(Sender.MD5_Hash(imageByteArray), imageByteArray.length, username);
			// The count written into every header includes the info slice at index 0.
			slices += 1;
			int t_max = RESEND_TIMES;
			for (int t = 0; t <= t_max; ++t)
			{
				// The loop bound is one past the last slice, but each pass ends at the slice
				// flagged END.
				for (int i = 0; i <= slices; i++) {
					int dataType = 0;
					int dataWriteSize;
					byte[] data_to_copy;
					if (i == 0)
					{
						dataType = SESSION_START | SESSION_DATA_JSON_STR;
						dataWriteSize = fileInfoArray.length;
						data_to_copy = fileInfoArray;
						System.arraycopy(
								data_to_copy, 
								0, 
								data, 
								HEADER_SIZE/*Protocal Head*/, 
								dataWriteSize);
					}
					else
					{
						// A slice is the last once its end offset reaches the image length. In the
						// 100000-byte example, i = 2 gives 130994 >= 100000, so slice 2 is END and
						// carries 100000 - 65497 = 34503 bytes.
						if ((DATAGRAM_MAX_SIZE * i) >= imageByteArray.length)
							dataType |= SESSION_END;
	
						dataWriteSize = (dataType & SESSION_END) != SESSION_END ? DATAGRAM_MAX_SIZE
							: imageByteArray.length - (i - 1) * DATAGRAM_MAX_SIZE;
						data_to_copy = imageByteArray;
						
						System.arraycopy(
							data_to_copy, 
							(i - 1) * DATAGRAM_MAX_SIZE, 
							data, 
							HEADER_SIZE/*Protocal Head*/, 
							dataWriteSize);
					}
					
					// Header layout, high byte first: byte 0 holds flags and type, byte 1 the
					// session, bytes 2-3 the slice count, 4-5 the maximum payload size, 6-7 the
					// slice index and 8-9 the payload bytes in this slice.
					data[0] = (byte) dataType;
					data[1] = sessionNR;
					data[2] = (byte) (slices >> 8);
					data[3] = (byte) (slices);
					data[4] = (byte) (DATAGRAM_MAX_SIZE >> 8);
					data[5] = (byte) (DATAGRAM_MAX_SIZE);
					data[6] = (byte) (i >> 8);
					data[7] = (byte) i;
					data[8] = (byte) (dataWriteSize >> 8);
					data[9] = (byte) dataWriteSize;
					
					DatagramPacket dp = new DatagramPacket(data, data.length, peerAddr, PORT);
					
					// Each slice goes out twice, 50 ms apart, then the sender waits 100 ms before
					// the next slice; the receiver ignores copies of slices it already holds.
					bs.send(dp);
					Thread.sleep(SLEEP_BETWEEN_SLICE_MILLIS / 2);
					bs.send(dp);
					
					if ((dataType & SESSION_END) == SESSION_END) {
						break;
					}
					
					Thread.sleep(SLEEP_BETWEEN_SLICE_MILLIS);
				} //end for each slices
				
				// The wait between passes grows with t: 2000 ms after the first pass, 2000 + 11 *
				// 2000 = 24000 ms after the second and 2000 + 24 * 2000 = 50000 ms after the
				// third.
				Thread.sleep(SLEEP_BETWEEN_RETRY_MILLIS + (t + 10) * t * SLEEP_BETWEEN_RETRY_MILLIS); //do retry operation
			} //end for t-retry-times
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses a fixed JSON literal and returns its serialized bytes, or null if parsing fails.
	 */
	private static byte[] getTestJsonString()
	{
		String jsonStr = "";
		JSONObject json = null;
		jsonStr = "{test:'a'}";
		
		try {
			json = new JSONObject (jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return json != null ? json.toString().getBytes() : null;
	}
	
	/**
	 * Sends the JSON from getTestJsonString to the multicast group, each slice through sendData,
	 * and repeats the transfer three times with the same waits as sendOneFile.
	 */
	static public void sendInformation (String filePath) {
		
		SenderBroadcast sender = new SenderBroadcast();
		
		Random r = new Random(System.currentTimeMillis());
		byte sessionNR = (byte)(r.nextInt(MAX_SESSION_NUMBER - 1) + 1); //can't use 0 as session, bucause no session may be zero at the peer's recv buffer.
		byte[] data = new byte[UDP_MAX_SIZE]; //header included
		
		try {
			byte[] jsonByteArray = getTestJsonString();
			
			int slices = (int) Math.ceil((float) jsonByteArray.length / DATAGRAM_MAX_SIZE);
			
			if (slices > MAX_PACKETS) //each session carries at most MAX_PACKETS slices
				return;
	
			int t_max = RESEND_TIMES;
			for (int t = 0; t <= t_max; ++t)
			{
				for (int i = 0; i <= slices; i++) {
					int dataType = 0;
					
					if (i == 0)
						dataType |= SESSION_START;
					
					// A slice is the last when the next slice would start past the end, so a short
					// JSON string gives one slice flagged both START and END that carries all its
					// bytes.
					if (((i + 1) * DATAGRAM_MAX_SIZE) > jsonByteArray.length)
						dataType |= SESSION_END;
		
					int dataWriteSize = (dataType & SESSION_END) != SESSION_END ? DATAGRAM_MAX_SIZE
						: jsonByteArray.length - i * DATAGRAM_MAX_SIZE;
					
					// This header is shorter than sendOneFile's: byte 0 holds flags plus the JSON
					// type, byte 1 the session, byte 2 the slice count, bytes 3-4 the maximum
					// payload, byte 5 the slice index and bytes 6-7 the payload size.
					data[0] = (byte) dataType;
					data[0] |= SESSION_DATA_JSON_STR;
					data[1] = sessionNR;
					data[2] = (byte) (slices);
					data[3] = (byte) (DATAGRAM_MAX_SIZE >> 8);
					data[4] = (byte) (DATAGRAM_MAX_SIZE);
					
					data[5] = (byte) (i);
					data[6] = (byte) (dataWriteSize >> 8);
					data[7] = (byte) dataWriteSize;
					
					System.arraycopy(
						jsonByteArray, 
						i * DATAGRAM_MAX_SIZE, 
						data, 
						HEADER_SIZE/*Protocal Head*/, 
						dataWriteSize);
					
					sender.sendData(data, IP_ADDRESS, PORT);
					
					if ((dataType & SESSION_END) == SESSION_END)
						break;
				}
				Thread.sleep(SLEEP_BETWEEN_RETRY_MILLIS + (t + 10) * t * SLEEP_BETWEEN_RETRY_MILLIS); //do retry operation
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
