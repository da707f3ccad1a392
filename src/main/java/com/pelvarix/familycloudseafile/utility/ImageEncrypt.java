/*
 * Hides media files by AES-encrypting only their leading 16 bytes with a key derived from the
 * group password held by StatusManager, and restores them the same way. For files of at least 16
 * bytes, encryption turns that head into a 32-byte block followed by the untouched rest of the
 * file, and decryption reads back the first 32 bytes. The Ex methods stream the file, while the
 * others load it whole into memory. Decrypting also sets StatusManager's group password status.
 * Until the status reads as right, a recognizable header in the decrypted block marks the password
 * right, and anything else marks it wrong and posts a notification.
 */
package com.pelvarix.familycloudseafile.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvarix.familycloud.listen.NotificationDeleteReceiver;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.R;
import com.obrenor.seadroid2.data.FamilyCloudDBHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;

public class ImageEncrypt {

	private static final String DEBUGTAG = "tobi debug:"; 
	private static final String KEY_FILLER = "PLACEHOLDER_KEY_";
	private static final String WORNG_PASSWORD_NOTI = "Password is not right.";
	private static final String WORNG_PASSWORD_NOTI_TITLE = "Family Station";
	
	private static final int RAWKEY_LENGTH = 128;
	/**
	 * Number of leading plaintext bytes that get encrypted. PKCS7 padding adds a full block to a
	 * 16-byte input, so the head comes out as the 32 bytes given by BYTES_OF_ENCRYPTED.
	 */
	private static final int BYTES_TO_ENCRYPT = 16;
	/**
	 * Length of the encrypted head read back when decrypting; it matches the output of encrypting
	 * a full 16-byte head.
	 */
	private static final int BYTES_OF_ENCRYPTED = 32;
	
	private static final String D_TAG = "rina debug:ImageEncrypt";
	
	// The password bytes overwrite the start of the 16-byte filler to form the AES key.
	private byte[] getRawKey(byte[]password) {
		// The filler must be 16 bytes so the key is AES-128; a filler of any other length is
		// replaced by a 16-character fallback.
		String keyFiller = KEY_FILLER;
		if(keyFiller.length()!=16)
		{
			keyFiller="1234567890123456";
		}
		byte[] rawkey = keyFiller.getBytes();
		// Example: a 3-byte password replaces bytes 0 to 2 and keeps the filler's last 13 bytes,
		// while a 20-byte password is cut to its first 16 bytes.
		if(password.length >= rawkey.length)
		{
			System.arraycopy(password, 0, rawkey, 0, rawkey.length);
		}
		else
		{
			System.arraycopy(password, 0, rawkey, 0, password.length);
		}
		return rawkey;
	}
	/**
	 * Builds the broadcast fired when the user dismisses the notification; FLAG_CANCEL_CURRENT
	 * replaces any earlier pending intent with request code 0.
	 */
	protected PendingIntent getDeleteIntent(int typeId) {
		Intent intent = new Intent(FamilyActivity.app, NotificationDeleteReceiver.class);
		intent.setAction("notification_cancelled");
		
		return PendingIntent.getBroadcast(FamilyActivity.app, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	/**
	 * Posts a notification built from the app's string resources, with sound, vibration and
	 * auto-cancel. Tapping it brings FamilyActivity forward as single top instead of stacking a
	 * new instance.
	 */
	private void sendNativeWrongPasswordNotification() throws JSONException
	{
		String noti_title = FamilyActivity.app.getResources().getString(R.string.wrong_pass_title);
		String noti_content = FamilyActivity.app.getResources().getString(R.string.wrong_pass_content);
		Notification notif = new Notification(R.drawable.notifiicon1, noti_content, System.currentTimeMillis());
		
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		notif.defaults |= Notification.DEFAULT_SOUND;
	    notif.defaults |= Notification.DEFAULT_VIBRATE;
		
		Intent notificationIntent = new Intent(FamilyActivity.app, FamilyActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(FamilyActivity.app, 0, notificationIntent, 0);
		notif.setLatestEventInfo(FamilyActivity.app, noti_title, noti_content, contentIntent);
		
		notif.deleteIntent = getDeleteIntent(2);
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) FamilyActivity.app.getSystemService(ns);
		// The fixed id 2 makes a later wrong-password notification replace the earlier one rather
		// than add another.
		mNotificationManager.notify(2, notif);
	}
	/**
	 * The status is set before notifying, so if the notification throws a JSONException, which is
	 * only logged, the password still stays marked wrong.
	 */
	private void setWrongPasswordFlagAndNotifyJS()
	{
		StatusManager.getInstance().setGroupPasswordStatus(StatusManager.FALSESTATUS);
		try {
				Log.v(DEBUGTAG,"enter-sendNativeWrongPasswordNotification");
				sendNativeWrongPasswordNotification();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	private void setRightPasswordFlag()
	{
		StatusManager.getInstance().setGroupPasswordStatus(StatusManager.TRUESTATUS);
	}
	/**
	 * Decrypts the head with the derived key and a zero IV, returning null on any failure. The
	 * header check runs only while the status is not yet right, so once one file proves the
	 * password, later files are neither checked nor flagged.
	 */
	private byte[] decrypt(byte[] imagePart1, String password) {
		
		byte[] raw = getRawKey(password.getBytes());
		SecretKeySpec key = new SecretKeySpec(raw, "AES");
		byte[] contentDecrypted = null;
		try {
			byte[] iv = new byte[16];
			Arrays.fill(iv, (byte) 0); 
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, key,ivParameterSpec);
			contentDecrypted = cipher.doFinal(imagePart1);
			String fileType = contentTypeForImageData(contentDecrypted);
			// A recognizable file header after decryption means the password is right
			if(StatusManager.TRUESTATUS!=StatusManager.getInstance().getGroupPasswordStatus())
			{
				if(null != fileType && (fileType.equals("jpg")||fileType.equals("png")||fileType.equals("gif")||fileType.equals("tiff")||fileType.equals("video")))
				{
					setRightPasswordFlag();
				}else
				{
					setWrongPasswordFlagAndNotifyJS();
				}
			}
		} catch (Exception e) {
			// Any exception marks the password wrong unless it is already right; examples are bad
			// padding from a wrong key or a decrypted block too short for the header checks.
			if(StatusManager.TRUESTATUS!=StatusManager.getInstance().getGroupPasswordStatus())
			{
				setWrongPasswordFlagAndNotifyJS();
			}
			Log.d("Quinn", "$$$ decrypt image failed!!!!");
			e.printStackTrace();
			contentDecrypted = null;
		}
		return contentDecrypted;
	}
	/**
	 * Classifies the decrypted head by its first byte, then by an eight-byte signature for video,
	 * and returns null when none matches. The video check reads bytes 1 to 7, so it needs at least
	 * 8 bytes; a full 16-byte head has them.
	 */
	private static String contentTypeForImageData(byte[] data) {
        switch (data[0]) {
        case (byte) 0xFF:
            return "jpg";

        case (byte) 0x89:
            return "png";

        case (byte) 0x47:
            return "gif";

        case (byte) 0x49:
        case (byte) 0x4D:
            return "tiff";
        }
        if(data[0]==(byte) 0x00&&data[1]==(byte) 0x00&&data[2]==(byte) 0x00&&data[3]==(byte) 0x18&&data[4]==(byte) 0x66&&data[5]==(byte) 0x74&&data[6]==(byte) 0x79&&data[7]==(byte) 0x70)
        {
        	return "video";
        }
        return null;
    }
	/**
	 * Mirror of decrypt, using the same key and zero IV. It returns null instead of throwing on
	 * failure and never touches the password status.
	 */
	private byte[] encrypt(byte[] imagePart1, String password) {
		byte[] raw = getRawKey(password.getBytes());
		SecretKeySpec key = new SecretKeySpec(raw, "AES");
		byte[] contentEncrypted = null;
		try {
			byte[] iv = new byte[16];
			Arrays.fill(iv, (byte) 0); 
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key,ivParameterSpec);
			contentEncrypted = cipher.doFinal(imagePart1);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Quinn", "$$$ encrypt image failed!!!!");
		}
		return contentEncrypted ;
	}
	
	/**
	 * Reads the whole file with one read call sized by available(), which is taken as the file
	 * length.
	 */
	private byte[] imageToByte(String imagePath) throws Exception {
		File imageFile = new File(imagePath);
		FileInputStream fis = new FileInputStream(imageFile);
		int size = fis.available();
		byte[] imageByte = new byte[size];
		fis.read(imageByte);
		fis.close(); 
		fis = null;
		return imageByte;
	}
	
	/**
	 * Writes the whole array to path, creating or overwriting the file. Errors are logged and
	 * rethrown, and the stream, once opened, is flushed and closed.
	 */
	public void byteToImage(byte[] imageByte,String path) throws IOException {
		BufferedOutputStream outPutStream=null;
		try { 
			File outputFile = new File(path);  
			FileOutputStream outFileStream = new FileOutputStream(outputFile);
			outPutStream = new BufferedOutputStream(outFileStream);
			outPutStream.write(imageByte);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally
		{
			if(null != outPutStream){
				try {
					outPutStream.flush();
					outPutStream.close();
					outPutStream= null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Streams the source: it encrypts the first min(size, 16) bytes with the password read from
	 * StatusManager at call time, writes that block, then copies the rest in 4 KB chunks. Example:
	 * a 1000-byte file becomes 32 + 984 = 1016 bytes. Errors after the source is opened are only
	 * logged, not rethrown.
	 */
	public void encryptImageEx(String srcPath, String dstPath) throws Exception {
		File srcImage = new File(srcPath);
		FileInputStream inFileStream = new FileInputStream(srcImage);
		BufferedOutputStream outPutStream=null;
		try {
			int imageSize = inFileStream.available();
			
			int bytesToEncrypt = Math.min(imageSize, BYTES_TO_ENCRYPT);
		
			byte[] imagePart1ToEncrypt = new byte[bytesToEncrypt];
			
			String password = StatusManager.getInstance().getGroupPassword();
			
			// only the leading block of the file is encrypted
			inFileStream.read(imagePart1ToEncrypt, 0, bytesToEncrypt);
			byte[] imagePart1Encrypted = encrypt(imagePart1ToEncrypt,password);
			
			
			File outputFile = new File(dstPath);  
			FileOutputStream outFileStream = new FileOutputStream(outputFile);
	        outPutStream = new BufferedOutputStream(outFileStream);
			
	        //write encrypted part
	        outPutStream.write(imagePart1Encrypted, 0, imagePart1Encrypted.length);
	        byte[] remainBytes = new byte[4096];
	        int len=0;
	        int totalbytes = 0;
	        // The copy continues from where the head read stopped, so the remaining bytes are
	        // written unchanged.
	        while ((len = inFileStream.read(remainBytes, 0, remainBytes.length))!=-1)
	        {
	        	outPutStream.write(remainBytes, 0, len);
	        	totalbytes+=len;
	        }
	        
	        totalbytes+=imagePart1Encrypted.length;
	        Log.v(D_TAG,"after encrypted total size:"+totalbytes);
		} catch (Exception e) {
			e.printStackTrace();
		}finally
		{
			if(null != outPutStream){
				try {
					outPutStream.flush();
					outPutStream.close();
					outPutStream= null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(null != inFileStream) {
				try {
					inFileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * In-memory form of encryptImageEx: it splits the file into a 16-byte head and the rest,
	 * encrypts the head, and writes both to dstPath in one call. A file under 16 bytes is
	 * encrypted whole and has no rest.
	 */
	public void encryptImage(String srcPath, String dstPath) throws Exception {
		byte[] imageByte = imageToByte(srcPath);
		
		int bytesToEncrypt = Math.min(imageByte.length, BYTES_TO_ENCRYPT);
		int bytesLeftOver = Math.max(imageByte.length - bytesToEncrypt, 0);
		
		
		byte[] imagePart1Decrypted = new byte[bytesToEncrypt];
		byte[] imagePart2 = new byte[bytesLeftOver];
		
		StatusManager statusInstance = StatusManager.getInstance();
		String password = statusInstance.getGroupPassword();
		
		System.arraycopy(imageByte, 0, imagePart1Decrypted, 0, bytesToEncrypt);
		if (bytesLeftOver > 0){
			System.arraycopy(imageByte, bytesToEncrypt, imagePart2, 0, bytesLeftOver);
		}
		byte[] imagePart1Encrypted = encrypt(imagePart1Decrypted,password);
		
		byte[] fullImage = new byte[imagePart1Encrypted.length + imagePart2.length];
		System.arraycopy(imagePart1Encrypted, 0, fullImage, 0, imagePart1Encrypted.length);
		if (imagePart2 != null && imagePart2.length > 0) {
			System.arraycopy(imagePart2, 0, fullImage, imagePart1Encrypted.length, imagePart2.length);
		}
		
		byteToImage(fullImage, dstPath); 
	}
	
	
	
	/**
	 * Streaming inverse of encryptImageEx: it decrypts the first min(size, 32) bytes back to the
	 * original head and copies the rest unchanged. With a 1016-byte file, 32 bytes become 16 and
	 * 984 follow, giving 1000. Unlike the encrypt side, errors are rethrown after logging.
	 */
	public void decryptImageEx(String srcPath, String dstPath) throws Exception {
		File srcImage = new File(srcPath);
		FileInputStream inFileStream = new FileInputStream(srcImage);
		BufferedOutputStream outPutStream=null;
		try {
			int imageSize = inFileStream.available();
			
			int bytesToDecrypt = Math.min(imageSize, BYTES_OF_ENCRYPTED);
		
			byte[] imagePart1Todecrypt = new byte[bytesToDecrypt];
			
			String password = StatusManager.getInstance().getGroupPassword();
			
			// only the leading encrypted block has to be decrypted
			inFileStream.read(imagePart1Todecrypt, 0, bytesToDecrypt);
			byte[] imagePart1decrypted = decrypt(imagePart1Todecrypt,password);
			// nothing is written when decryption fails: a wrong password shows in the password status, any other failure is thrown
			if (null == imagePart1decrypted) {
				if (StatusManager.TRUESTATUS != StatusManager.getInstance().getGroupPasswordStatus()) {
					return;
				}
				throw new IOException("cannot decrypt " + srcPath);
			}
			
			File outputFile = new File(dstPath);  
			FileOutputStream outFileStream = new FileOutputStream(outputFile);
	        outPutStream = new BufferedOutputStream(outFileStream);
			
	        //write decrypted part
	        outPutStream.write(imagePart1decrypted, 0, imagePart1decrypted.length);
	        byte[] remainBytes = new byte[4096];
	        int len=0;
	        int totalbytes = 0;
	        while ((len = inFileStream.read(remainBytes, 0, remainBytes.length))!=-1)
	        {
	        	outPutStream.write(remainBytes, 0, len);
	        	totalbytes+=len;
	        }
	        totalbytes+=imagePart1decrypted.length;
	        Log.v(D_TAG,"after decrypted total size:"+totalbytes);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally
		{
			if(null != outPutStream){
				try {
					outPutStream.flush();
					outPutStream.close();
					outPutStream= null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(null != inFileStream) {
				try {
					inFileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * In-memory inverse of encryptImage: it splits the file at 32 bytes and writes the decrypted
	 * head followed by the untouched rest.
	 */
	public void decryptImage(String srcPath, String dstPath) throws Exception {
		byte[] imageByte = imageToByte(srcPath);
		
		int bytesToEncrypt = Math.min(imageByte.length, BYTES_OF_ENCRYPTED);
		int bytesLeftOver = Math.max(imageByte.length - bytesToEncrypt, 0);
		Log.v(DEBUGTAG, "srcPath=" + srcPath + ";bytesToEncrypt=" + bytesToEncrypt + ";bytesLeftOver=" + bytesLeftOver);
		
		byte[] imagePart1Encrypted = new byte[bytesToEncrypt];
		byte[] imagePart2 = new byte[bytesLeftOver];
		
		StatusManager statusInstance = StatusManager.getInstance();
		String password = statusInstance.getGroupPassword();
		
		
		System.arraycopy(imageByte, 0, imagePart1Encrypted, 0, bytesToEncrypt);
		if (bytesLeftOver > 0){
			System.arraycopy(imageByte, bytesToEncrypt, imagePart2, 0, bytesLeftOver);
		}
		byte[] imagePart1Decrypted = decrypt(imagePart1Encrypted,password);
		Log.v(DEBUGTAG, "fullImage=" + imagePart1Decrypted.length + imagePart2.length);
		
		byte[] fullImage = new byte[imagePart1Decrypted.length + imagePart2.length];
		System.arraycopy(imagePart1Decrypted, 0, fullImage, 0, imagePart1Decrypted.length);
		if (imagePart2 != null && imagePart2.length > 0) {
			System.arraycopy(imagePart2, 0, fullImage, imagePart1Decrypted.length, imagePart2.length);
		}
		byteToImage(fullImage, dstPath);
	}
	/**
	 * Decrypts each image or video that the database lists with the encrypted source type and
	 * writes it beside its source without the "_encrypt" marker. It returns the paths written
	 * while the password counts as right. A file is skipped when no group password is set or its
	 * path lacks "_encrypt.", and a failure on one file is logged while the loop goes on.
	 */
	public ArrayList<String> decryptBatchImages() throws Exception{
		ArrayList<String> decryptBatchList = new ArrayList<String>();
		ArrayList<ImageInfo> decryptImagesInfos = FamilyCloudDBHelper.getDatabaseHelper().getLocalImageList(null,ImageInfo.SOURCETYPEENCRYPT);
		if(decryptImagesInfos.size() > 0){
			for (int i = 0; i < decryptImagesInfos.size(); i++) {
				ImageInfo imageInfo = decryptImagesInfos.get(i); 
				String path = imageInfo.getPath();
				StatusManager statusInstance = StatusManager.getInstance();
				boolean encryptEnable = (null != statusInstance.getGroupPassword());
				if(encryptEnable&&path.contains("_encrypt.")){
					// strip the "_encrypt" suffix in front of the extension
					int dotPos = path.lastIndexOf('.'); 
					// Eight characters before the last dot are cut, the length of "_encrypt":
					// "/p/a_encrypt.jpg" gives "/p/a.jpg".
					String decryptPath =path.substring(0, dotPos - 8)+path.substring(dotPos);
					try {
						if(statusInstance.isImage(path)){
							decryptImageEx(path, decryptPath);
						}else {
							// Anything isImage rejects is handled as video, and a thumbnail is
							// made from the decrypted copy.
							VideoEncrypt videoEncrypt = new VideoEncrypt();
							videoEncrypt.decryptVideo(path, decryptPath);
							VideoThumb.createThumb(decryptPath);
						}
						// a wrong password decrypts nothing; it shows in the password status
						if (StatusManager.TRUESTATUS == statusInstance.getGroupPasswordStatus()) {
							decryptBatchList.add(decryptPath);
						}
					} catch (Exception e) {
						Log.d("Quinn", "%%% decrypt images failed!!!");
						e.printStackTrace();
					}
				}
			}
		}else{
			Log.d("Quinn", "%%% encryptimage list is empty!!!");
		}
		return decryptBatchList;
	}
}
