/*
 * Encrypts and decrypts video files by running only their head through AES in CBC mode, using a
 * key derived from the group password that StatusManager holds, and copying every byte after the
 * head unchanged. A full 16-byte plain head becomes 32 bytes of ciphertext, so decryption reads 32
 * bytes, turns them back into 16 and appends the rest. The Ex methods stream from one
 * FileInputStream, while encryptVideo and decryptVideo first take a head buffer from videoToByte
 * and then reopen the source in their copy helpers. decrypt records success or failure in the
 * group password status, which decryptVideoEx reads afterwards, and decryptBatchVideos applies
 * decryptVideo to the encrypted non-image entries from the database.
 */
package com.pelvarix.familycloudseafile.utility;

import android.util.Log;

import com.obrenor.seadroid2.data.FamilyCloudDBHelper;

import java.io.BufferedInputStream;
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

public class VideoEncrypt {
	private static final String DEBUGTAG = "ren debug:";
	private static final String D_TAG = "tova debug:VideoEncrypt";
	private static final int RAWKEY_LENGTH = 128;
	private static final String KEY_FILLER = "PLACEHOLDER_KEY_";
	/**
	 * Length of the plain head that is encrypted; every byte after it is copied as is.
	 */
	private static final int BYTES_TO_ENCRYPT = 16;
	/**
	 * PKCS7 padding adds a whole block to input that is already a multiple of 16, so a 16-byte
	 * head encrypts to 32 bytes, and decryption must read exactly this many.
	 */
	private static final int BYTES_OF_ENCRYPTED = BYTES_TO_ENCRYPT * 2;
	/**
	 * Used as the size of the head buffer, of both stream buffers and of each copy chunk.
	 */
	private static final int VIDEOENTRY_LENGTH = 1024;
		
	/**
	 * Builds a 16-byte AES key from the filler bytes with the seed laid over their start, e.g. a
	 * 5-byte password sets bytes 0-4 and bytes 5-15 keep the filler, while a 20-byte password
	 * contributes only its first 16.
	 */
	private byte[] getRawKey(byte[] seed) {
		byte[] rawkey = null;
		String keyFiller = KEY_FILLER;
		// AES needs a key of exactly 16 bytes here, so a filler of any other length is replaced by
		// a fixed 16-character string.
		if(keyFiller.length() != 16) {
			keyFiller = "1234567890123456";
		}
		rawkey = keyFiller.getBytes();
		// the password overwrites the start of the filler, at most the whole key
		if(seed.length >= rawkey.length) {
			System.arraycopy(seed, 0, rawkey, 0, rawkey.length);
		} else {
			System.arraycopy(seed, 0, rawkey, 0, seed.length);
		}		 
		return rawkey;
	}
	
	
	/**
	 * Returns null on any failure, such as a padding error from a wrong password. Success sets the
	 * status to TRUESTATUS, and a failure sets FALSESTATUS only while the status is not already
	 * TRUESTATUS, so after one success later failures leave it true.
	 */
	private byte[] decrypt(byte[] encrypted, String password) {
        byte[] decrypted = null;
        byte[] rawkey = getRawKey(password.getBytes());
        SecretKeySpec key = new SecretKeySpec(rawkey, "AES");
        try {
                // IV is all zeros
                byte[] nParm = new byte[16];
                Arrays.fill(nParm, (byte) 0);
                IvParameterSpec iv = new IvParameterSpec(nParm);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, key, iv);
                decrypted = cipher.doFinal(encrypted);
                if(StatusManager.TRUESTATUS != StatusManager.getInstance().getGroupPasswordStatus()) {
                	StatusManager.getInstance().setGroupPasswordStatus(StatusManager.TRUESTATUS);
                }
        } catch (Exception e) {
                if(StatusManager.TRUESTATUS != StatusManager.getInstance().getGroupPasswordStatus()) {
                	StatusManager.getInstance().setGroupPasswordStatus(StatusManager.FALSESTATUS);
                }
                Log.d("Avery", "$$$ decrypt image failed!!!!");
                e.printStackTrace();
        }
        return decrypted;
	}

	/**
	 * Uses the same key derivation and fixed IV as decrypt, so output can be reversed only by
	 * decrypt with the same password; returns null if the cipher fails.
	 */
	private byte[] encrypt(byte[] clear, String password) {
        byte[] encrypted = null;
        byte[] rawkey = getRawKey(password.getBytes());
        SecretKeySpec key = new SecretKeySpec(rawkey, "AES");
        try {
                byte[] nParm = new byte[16];
                Arrays.fill(nParm, (byte) 0);
                IvParameterSpec iv = new IvParameterSpec(nParm);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key, iv);
                encrypted = cipher.doFinal(clear);
        } catch (Exception e) {
                e.printStackTrace();
                Log.d("Avery", "$$$ encrypt image failed!!!!");
        }
        return encrypted;
	}
	
	// reads only the head of the file into itemBuf
	private void videoToByte(String path, byte[] itemBuf) throws Exception {
		File videoFile = new File(path);
		FileInputStream fins = new FileInputStream(videoFile);
		BufferedInputStream bis = new BufferedInputStream(fins, VIDEOENTRY_LENGTH);
		long videoFileSize = videoFile.length();
		int byteRead = 0, readLoop = 0;
		if(null != bis) {
			if((readLoop = bis.read(itemBuf)) != -1) {
				byteRead += readLoop;
			}
		}
		bis.close();
	}
	
	/**
	 * Writes buf as the whole content of createPath, replacing any existing file; a failure is
	 * printed and rethrown, and the stream is flushed and closed in finally either way.
	 */
	public void byteToImage(byte[] buf, String createPath) throws IOException
	{
		BufferedOutputStream bos =null;
		FileOutputStream fos = null;
		File file = null;
		try {
			file = new File(createPath);
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(buf);
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(bos!=null) {
				try {
					bos.flush();
					bos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Exceptions inside are printed and swallowed, so the caller cannot tell whether the output
	 * was written.
	 */
	public void encryptVideoEx(String encryptingVideoPath, String createPath) throws Exception
	{
		File fin = new File(encryptingVideoPath);
		FileInputStream fins = new FileInputStream(fin);
		BufferedOutputStream ous = null;
		int length = 0;
		
		try {
			int videoSize = fins.available();
			// available() stands in for the file size, so a file under 16 bytes has all of it
			// encrypted, e.g. a 10-byte file yields 16 bytes of ciphertext and nothing more to
			// copy.
			int bytesToEncrypt = Math.min(videoSize, BYTES_TO_ENCRYPT);
			byte[] toEncrypt = new byte[bytesToEncrypt];
			String password = StatusManager.getInstance().getGroupPassword();
			// This read moves the stream past the head, so the loop below copies only the bytes
			// that follow it.
			fins.read(toEncrypt, 0, bytesToEncrypt);
			byte[] encrypted = encrypt(toEncrypt, password);
			File fout = new File(createPath);
			FileOutputStream fouts = new FileOutputStream(fout);
			ous = new BufferedOutputStream(fouts);
			ous.write(encrypted, 0, encrypted.length);
			int byteRead = 0;
			byte[] buffer = new byte[4096];
			
			while((length = fins.read(buffer, 0, buffer.length)) != -1) {
				ous.write(buffer,0,length);
				byteRead += length;
			}
			// Total output size, e.g. a 1000-byte source gives 984 copied bytes plus 32 bytes of
			// ciphertext, 1016 in all.
			byteRead = byteRead + encrypted.length;
			Log.v(D_TAG, "after encrypted total size:" + byteRead);
		}catch(Exception ex) {
			ex.printStackTrace();
		} finally {
				if(ous != null) {
					try {
						ous.flush();
						ous.close();
					} catch(IOException ex) {
						ex.printStackTrace();
					}
				}
			if(fins != null) {
				try {
					fins.close();
				} catch(IOException ex) {
					ex.printStackTrace();
				}
			}
			
		}
		
		
	}
	
	/**
	 * videoInfo is always 1024 bytes, so exactly 16 bytes are encrypted here; for a source shorter
	 * than that, the missing bytes come from the unfilled part of the buffer.
	 */
	public void encryptVideo(String encryptingVideoPath, String createPath) throws Exception
	{
		byte[] videoInfo = new byte[VIDEOENTRY_LENGTH];
		videoToByte(encryptingVideoPath, videoInfo);
		int bytesToEncrypt = Math.min(videoInfo.length, BYTES_TO_ENCRYPT);
		byte[] toEncrypt = new byte[bytesToEncrypt];
		StatusManager statusManager = StatusManager.getInstance();
		String password = statusManager.getGroupPassword();
		
		System.arraycopy(videoInfo, 0, toEncrypt, 0, bytesToEncrypt);
		byte[] encrypted = encrypt(toEncrypt, password);
		encrptAndCopyVideo(encryptingVideoPath, createPath, bytesToEncrypt, encrypted);
	}
	
	/**
	 * Opens the source again from the start, skips bytesToEncrypt bytes, writes the ciphertext in
	 * their place and then copies the rest in 1024-byte chunks.
	 */
	private void encrptAndCopyVideo(String encryptingVideoPath, String createPath, int bytesToEncrypt, byte[] encrypted)
		throws Exception
	{
		File sourceFile = new File(encryptingVideoPath);
		byte[] entryBuffer = new byte[VIDEOENTRY_LENGTH];
		byte[] skippedHead = new byte[bytesToEncrypt];
		FileInputStream fins = new FileInputStream(sourceFile);
		BufferedInputStream bis = new BufferedInputStream(fins, VIDEOENTRY_LENGTH);
		FileOutputStream fouts = new FileOutputStream(createPath);
		BufferedOutputStream bos = new BufferedOutputStream(fouts, VIDEOENTRY_LENGTH);
		long fileLength = sourceFile.length();
		int readLoop = 0, byteRead = 0;
		
		// skip the plain head, it is replaced by the encrypted one
		if(null != bis) {
			bis.read(skippedHead);
			byteRead += bytesToEncrypt;
		}
		bos.write(encrypted, 0, encrypted.length);
		
		while(null != bis) {
			if((readLoop = bis.read(entryBuffer)) == -1) {
				break;
			} else {
				byteRead += readLoop;
				bos.write(entryBuffer, 0, readLoop);
				// byteRead counts the skipped head too, so the percentage is of the source size,
				// e.g. a 2048-byte file after its first chunk reads 1040 bytes, which is 50%; the
				// 100L keeps the product in long arithmetic.
				Log.v("ren debug", "encrypt copied " + byteRead + " Byte ,has do "+ byteRead*100L/fileLength+ "%, this time " + readLoop+ " Byte");
			}
		}
		bos.flush();
		bos.close();
		bis.close();
		
		Log.v("ren debug", "copy completed  " + byteRead);
		
	}
	
	
	/**
	 * Mirrors encryptVideoEx with a 32-byte head, but rethrows exceptions instead of swallowing
	 * them.
	 */
	public void decryptVideoEx(String decryptingVideoPath, String createPath) throws Exception
	{
		File fin = new File(decryptingVideoPath);
		FileInputStream fins = new FileInputStream(fin);
		BufferedOutputStream ous = null;
		int length = 0;
		byte[] decrypted = null;
		try {
			int videoSize = fins.available();
			int bytesToDecrypt = Math.min(videoSize, BYTES_OF_ENCRYPTED);
			byte[] toDecrypt = new byte[bytesToDecrypt];
			String password = StatusManager.getInstance().getGroupPassword();
			fins.read(toDecrypt, 0, bytesToDecrypt);
			decrypted = decrypt(toDecrypt, password);
			// nothing is written when decryption fails: a wrong password shows in the password status, any other failure is thrown
			if (null == decrypted) {
				if (StatusManager.TRUESTATUS != StatusManager.getInstance().getGroupPasswordStatus()) {
					return;
				}
				throw new IOException("cannot decrypt " + decryptingVideoPath);
			}
			File fout = new File(createPath);
			FileOutputStream fouts = new FileOutputStream(fout);
			ous = new BufferedOutputStream(fouts);
			ous.write(decrypted, 0, decrypted.length);
			int byteRead = 0;
			byte[] buffer = new byte[4096];
			
			while((length = fins.read(buffer, 0, buffer.length)) != -1) {
				ous.write(buffer,0,length);
				byteRead += length;
			}
			byteRead = byteRead + decrypted.length;
			Log.v(D_TAG, "after encrypted total size:" + byteRead);
		}catch(Exception ex) {
			ex.printStackTrace();
			// Rethrown after printing, so callers see every failure except the early
			// wrong-password return.
			throw ex;
		} finally {
				if(ous != null) {
					try {
						ous.flush();
						ous.close();
					} catch(IOException ex) {
						ex.printStackTrace();
					}
				}
			if(fins != null) {
				try {
					fins.close();
				} catch(IOException ex) {
					ex.printStackTrace();
				}
			}
			
		}
		
		
	}
	
	/**
	 * Always takes 32 bytes of the head, whatever the file size, and turns a failed decryption
	 * into an IOException without checking the password status.
	 */
	public void decryptVideo(String decryptingVideoPath, String createPath) throws Exception
	{
		byte[] videoInfo = new byte[VIDEOENTRY_LENGTH];
		videoToByte(decryptingVideoPath, videoInfo);
		int bytesToDecrypt = BYTES_OF_ENCRYPTED;
		byte[] toDecrypt = new byte[bytesToDecrypt];
		StatusManager statusManager = StatusManager.getInstance();
		String password = statusManager.getGroupPassword();
				
		System.arraycopy(videoInfo, 0, toDecrypt, 0, bytesToDecrypt);
		byte[] decrypted = decrypt(toDecrypt, password);
		if (null == decrypted) {
			throw new IOException("cannot decrypt " + decryptingVideoPath);
		}
		decrptAndCopyVideo(decryptingVideoPath, createPath, bytesToDecrypt, decrypted);
	}
	
	/**
	 * Same copy as encrptAndCopyVideo in reverse: skips the 32 encrypted bytes and writes the
	 * decrypted head before the rest of the file.
	 */
	private void decrptAndCopyVideo(String decryptingVideoPath, String createPath, int bytesToDecrypt, byte[] decrypted)
		throws Exception
	{
		File sourceFile = new File(decryptingVideoPath);
		byte[] entryBuffer = new byte[VIDEOENTRY_LENGTH];
		byte[] skippedHead = new byte[bytesToDecrypt];
		FileInputStream fins = new FileInputStream(sourceFile);
		BufferedInputStream bis = new BufferedInputStream(fins, VIDEOENTRY_LENGTH);
		FileOutputStream fouts = new FileOutputStream(createPath);
		BufferedOutputStream bos = new BufferedOutputStream(fouts, VIDEOENTRY_LENGTH);
		long fileLength = sourceFile.length();
		int readLoop = 0, byteRead = 0;
		
		// skip the encrypted head, it is replaced by the decrypted one
		if(null != bis) {
			bis.read(skippedHead);
			byteRead += bytesToDecrypt;
		}
		bos.write(decrypted, 0, decrypted.length);
		
		while(null != bis) {
			if((readLoop = bis.read(entryBuffer)) == -1) {
				break;
			} else {
				byteRead += readLoop;
				bos.write(entryBuffer, 0, readLoop);
				Log.v("ren debug", "decrypt copied  " + byteRead + " Byte ,has do "+ byteRead*100L/fileLength+ "%, this time " + readLoop+ " Byte");
			}
		}
		bos.flush();
		bos.close();
		bis.close();
		
		Log.v("ren debug", "copy completed " + byteRead);
	}
	
	/**
	 * Returns the output paths of the videos that decrypted; a failure on one entry is logged and
	 * the loop goes on to the next.
	 */
	public ArrayList<String> decryptBatchVideos() throws Exception {
		ArrayList<String> decryptBatchList = new ArrayList<String>();
		ArrayList<ImageInfo> decryptImagesInfos = FamilyCloudDBHelper.getDatabaseHelper()
				.getLocalImageList(null, ImageInfo.SOURCETYPEENCRYPT);
		if (decryptImagesInfos.size() > 0) {
			for (int i = 0; i < decryptImagesInfos.size(); i++) {
				ImageInfo imageInfo = decryptImagesInfos.get(i);
				String imagePath = imageInfo.getPath();

				// An entry is handled only when a group password is set, its path holds
				// "_encrypt." and StatusManager does not count it as an image.
				if (StatusManager.getInstance().getGroupPassword() != null
						&& imagePath.contains("_encrypt.")
						&& StatusManager.getInstance().isImage(imagePath) == false) {
					// drop the 8-char "_encrypt" suffix before the extension
					int pos = imagePath.lastIndexOf('.');
					// For example "/a/clip_encrypt.mp4" has its last dot right after the suffix,
					// so cutting 8 characters before it gives "/a/clip" and appending ".mp4"
					// yields "/a/clip.mp4".
					String decryptMp4Path = imagePath.substring(0, pos - 8)
							+ imagePath.substring(pos);

					try {
						decryptVideo(imagePath, decryptMp4Path);
						// The thumbnail is made only after decryption succeeds, since decryptVideo
						// throws on failure and skips this step.
						VideoThumb.createThumb(decryptMp4Path);
						decryptBatchList.add(decryptMp4Path);
					} catch (Exception e) {
						Log.d("Avery", "%%% decrypt images failed!!!");
						e.printStackTrace();
					}
				}
			}
		} else {
			Log.d("Avery", "%%% encryptimage list is empty!!!");
		}
		return decryptBatchList;
	}
}
