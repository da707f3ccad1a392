/*
 * Logs in to a file server, finds the repository named familycloud, and then moves photos and
 * videos between device storage and that repository. Login runs as a background task. On success
 * it creates the local folders and starts the download and upload worker threads, each with its
 * own SeafConnection. On failure it tries again a minute later. Uploads may first encrypt a file
 * into a temporary folder, send it to a group subfolder chosen by media type, and then delete the
 * temporary copy. Download methods list the group folder, filter the entries against the database
 * and queue DownloadDesc jobs on the backend thread; most of them depend on the repository,
 * connections and folders that a finished login sets up.
 */
package com.pelvarix.familycloud.seafileclient;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.pelvarix.familycloud.backendinterface.IBackendClient;
import com.pelvarix.familycloud.backendinterface.IBackendListener;
import com.pelvarix.familycloud.backendinterface.ILoginRequestInfo;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.NavContext;
import com.pelvarix.familycloudseafile.RecBean;
import com.pelvarix.familycloudseafile.Utils;
import com.pelvarix.familycloudseafile.utility.ImageEncrypt;
import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.familycloudseafile.utility.VideoEncrypt;
import com.obrenor.seadroid2.ConcurrentAsyncTask;
import com.obrenor.seadroid2.SeafConnection;
import com.obrenor.seadroid2.SeafException;
import com.pelvarix.familycloudseafile.account.Account;
import com.obrenor.seadroid2.data.FamilyCloudDBHelper;
import com.obrenor.seadroid2.data.ProgressMonitor;
import com.obrenor.seadroid2.data.SeafDirent;
import com.obrenor.seadroid2.data.SeafRepo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the session state: the account, one connection per worker, the found
 * repository and the local root folder. Methods called from several threads read and replace these
 * fields without locking.
 */
public class ObrenorClient implements IBackendClient {
	public static final String D_TAG = "leeo debug ObrenorClient:";
	public static final String err_wrong_user_or_passwd = "Email or password error";
	public static final String err_login_failed = "Login failed";
	public static final String invalid_server_address = "Invalid server address";
	public static final String ssl_error = "security check failed";
	public static final String obrenor_login_success = "Success";
	public static final String no_family_cloud_repo = "No familycloud repo";
	public static final String family_repo_name = "familycloud";
	/**
	 * Static, so it is shared by every instance; in this class it is only stored and returned.
	 */
	public static Long screenOffTime = 0L;
	
	public static Long getScreenOffTime() {
		return screenOffTime;
	}

	public static void setScreenOffTime(Long screenOffTime) {
		ObrenorClient.screenOffTime = screenOffTime;
	}

	/**
	 * Written by uploadFilesToServer just before each upload and read by notifyUploadProcess from
	 * the progress callback, so it always names the file currently being sent.
	 */
	public File getCurrentUploadingFile() {
		return currentUploadingFile;
	}

	public void setCurrentUploadingFile(File currentUploadingFile) {
		this.currentUploadingFile = currentUploadingFile;
	}

	private static final String DEBUG_TAG = "ObrenorClient";
	private Account account = null;
	/**
	 * Replaced by each login attempt in doLogin and then used by getRepos within the same task.
	 */
	private SeafConnection sc = null;
	/**
	 * Each worker gets its own connection, made in the start methods just before its thread
	 * starts, so the threads never share one.
	 */
	private SeafConnection download_sc = null;
	private SeafConnection backend_sc = null;
	private SeafConnection upload_sc = null;
	private ObrenorClientDownloadThread downloadThread = null;
	private BackendDownloadThread backendThread = null;
	private ObrenorClientUploadThread uploadThread = null; 
	/**
	 * Set by getRepos. Listing, uploads (through the nav context) and downloadSingleFile all read
	 * its ID, so they need a login that has finished.
	 */
	private SeafRepo familycloud_repo = null;
	/**
	 * Local root folder built by makeFamilyCloudDir; it stays null until a login succeeds.
	 */
	private String familycloud_dir = null;
	/**
	 * Rebuilt by the download methods as familycloud_dir plus "/" plus the current group ID.
	 */
	private String familycloud_group_dir = null;
	private File currentUploadingFile = null;
	
    /**
     * Runs one login attempt off the main thread, followed by the repository lookup. It returns a
     * status string that onPostExecute turns into a retry or a startup.
     */
    private class LoginTask extends AsyncTask<Void, Void, String> {
    	Account loginAccount;
    	SeafException err = null;
		public LoginTask(Account acc) {
			super();
			this.loginAccount = acc;
		}

		@Override
		protected String doInBackground(Void... params) {
    		// The task is executed with no arguments. Any argument yields an error string, and
    		// onPostExecute treats that as a failed login and schedules a retry.
    		if (params.length != 0) {
    			return "Error number of parameter";
    		}
            String loginResult;
            
            FamilyCloudDBHelper.getDatabaseHelper();

            loginResult = doLogin();
            
            // The repository lookup runs only after a successful login. If no matching repository
            // is found, the result becomes no_family_cloud_repo, so the caller retries as well.
            if (loginResult.equals(obrenor_login_success)) {
            	boolean bGetRepo = getRepos();
            	if ( !bGetRepo ) {
            		loginResult = no_family_cloud_repo;
            		Log.w("RDBG", "getRepos failed");
            	}
            }
            
        	return loginResult;
		}
		
        /**
         * Turns the server's repository JSON into SeafRepo objects. It skips entries that fromJson
         * rejects. It returns null for an empty array and for any parse or other exception, so
         * callers must handle null as well as a list.
         */
        private List<SeafRepo> parseRepos(String repos) {
            try {
                JSONArray jsonArray = Utils.parseJsonArray(repos);
                int nrRepos = jsonArray.length();
                if (nrRepos == 0 )  {
                    return null;
                }

                List<SeafRepo> lst = new ArrayList<SeafRepo>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    SeafRepo repo = SeafRepo.fromJson(obj);
                    if (repo == null)
                        continue;
                    lst.add(repo);
                }
                return lst;

            } catch (JSONException e) {
                Log.w("ObrenorClient", "repos: parse json error");
                return null;
            } catch (Exception e) {
            	return null;
            }
        }
        
        /**
         * Returns false when the server call throws or gives no JSON, or when no repository named
         * exactly family_repo_name is found. If several repositories match, the last one in the
         * list is kept.
         */
        private boolean getRepos() {
        	boolean bRet = true;
        	String json_repos = null;
        	try {
        		json_repos = sc.getRepos();
        	} catch (SeafException e) {
        		Log.w("RDBG", "getRepos exception, " + e.toString());
        		e.printStackTrace();
        	}
        	
        	if (json_repos == null) {
        		Log.w("RDBG", "getRepos failed, no json response");
        		bRet = false;
        	} 
        	else {
        		List<SeafRepo> repos = parseRepos(json_repos);
        		if (repos != null) {
        			for ( SeafRepo repo : repos ) {
        				if ( repo.getName().equals(family_repo_name)) {
        					familycloud_repo = repo;
        				}
        			}
        		}
        		
        		if ( familycloud_repo == null ) {
        			Log.w("RDBG", "getRepos failed, no familycloud repo");
        			bRet = false;
        		}
        	}
        	
        	return bRet;
        }
        
        /**
         * Makes a new LoginTask with the same account, because an AsyncTask instance can only be
         * executed once.
         */
        private void resend() {
        	ConcurrentAsyncTask.execute(new LoginTask(loginAccount));
        }

		@Override 
		protected void onPostExecute(String result) {
			// onPostExecute runs on the main thread. Any result other than the success string,
			// including the error-code messages from doLogin, schedules another attempt after
			// 60000 ms (one minute) on the activity's monitor handler.
			if (!result.equals(ObrenorClient.obrenor_login_success)) {
				// retry the login one minute later
				FamilyActivity.monitorHandle.postDelayed(new Runnable() {
					public void run() {
						resend();
					}
				}, 60000);
			} else if (result != null && result.equals(obrenor_login_success)) {
					// Folders come first because the download methods build local paths from
					// familycloud_dir. Next the worker threads start, each creating its own
					// connection from the stored account. Last the monitor handler is notified.
					makeFamilyCloudDir();
            		startDownloadThread();
            		startUploadThread();
            		Message m = new Message();
	            	m.what = 4661;
	            	FamilyActivity.monitorHandle.sendMessage(m);
            }
		}
        
        /**
         * The result of mkdirs is not checked here, so a folder that cannot be created only shows
         * up later when files are written into it.
         */
        private void makeFamilyCloudDir() {
        	familycloud_dir = Environment.getExternalStorageDirectory().getAbsolutePath() 
					+ "/" + "FamilySnap"
					+ "/" + "PelvarixFamilyCloud"
					+ "/" + "adminactiontec"
					+ "/" + family_repo_name;

			File extDir = new File(familycloud_dir);
			if (!extDir.exists()) {
				extDir.mkdirs();
			}
			makeTmpEncryptedUploadingDir();
			makeTmpEncryptedDownloadingDir();
        }
        
        /**
         * Creates the hd and thumb subfolders. assembleUploadDirPath later picks between these
         * same two paths when it writes encrypted copies.
         */
        private void makeTmpEncryptedUploadingDir() {
        	String dirPath = Environment.getExternalStorageDirectory().getPath() + "/" 
					+ "FamilySnap"
					+ "/" + "PelvarixFamilyCloud"
					+ "/" + "tmpEncryptedUploadingDir";
        	String dirHDPath = dirPath + "/" + "hd";
        	String dirThumbPath = dirPath + "/" + "thumb";
        	
        	
			File tmpHDDir = new File(dirHDPath);
			File tmpThumbDir = new File(dirThumbPath);
			if (!tmpHDDir.exists()) {
				tmpHDDir.mkdirs();
			}
			if (!tmpThumbDir.exists()) {
				tmpThumbDir.mkdirs();
			}
        }
        
        /**
         * Unlike the other folder helpers, this one logs when mkdirs fails.
         */
        private void makeTmpEncryptedDownloadingDir() {
        	String dirPath = Environment.getExternalStorageDirectory().getPath() + "/" 
					+ "FamilySnap"
					+ "/" + "PelvarixFamilyCloud"
					+ "/" + "tmpEncryptedDownloadingDir";
        	

			File tmpDir = new File(dirPath);
			if (!tmpDir.exists() ) {
				boolean makeRes = tmpDir.mkdirs();
				if (!makeRes) {
					Log.e("ObrenorClient", "makeTmpEncryptedDownloadingDir failed");
				}
			}
        }
        
        /**
         * Maps the login outcome to one of the class's status strings. A false return from the
         * server call gives err_login_failed, and exceptions are sorted by type and HTTP code.
         */
        private String doLogin() {
        	String err_login_result = err_login_failed;
            sc = new SeafConnection(loginAccount);

            try {
                if ( !sc.doLogin() ) {
                	Log.w("RDBG", "obrenor connection login failed with acount " + loginAccount.email + " to server " + loginAccount.server);
                	return err_login_result; 
                }
                err_login_result = obrenor_login_success;
            } catch (SeafException e) {
            	err = e;
            	
            	// This is an identity comparison with the shared sslException instance, so only
            	// that exact object maps to ssl_error.
            	if ( e == SeafException.sslException ) {
            		err_login_result = ssl_error;
            	} else {
	                switch (e.getCode()) {
	                    // For example, a 400 reply becomes err_wrong_user_or_passwd and a 404
	                    // becomes invalid_server_address.
	                    case 400: /* Bad Request */
	                    	err_login_result = err_wrong_user_or_passwd; 
	                        break;
	                    case 404: /* Not Found */
	                    	err_login_result = invalid_server_address;
	                        break;
	                    default:
	                    	// Any other code passes the exception's own message through as the
	                    	// result.
	                    	err_login_result = e.getMessage();
	                        break;
	                }
            	}
            } 
            return err_login_result;
        }
    }

	@Override
	public void login(ILoginRequestInfo loginInfo) {
    	// The account is kept in a field because the start methods later build the worker
    	// connections from it.
    	account = new Account(loginInfo.ipAddr(), loginInfo.userName(), loginInfo.password());
    	LoginTask loginTask = new LoginTask(account); 
		// Returns at once; the login result arrives later in onPostExecute.
		ConcurrentAsyncTask.execute(loginTask);
	}

	@Override
	public void uploadFilesToServer(ArrayList<String> fileToUploadList) {

	}
	
	public Account getAccount() {
		return account;
	}
	
	public void notifyUploadProcess(long uploadedSize) {
		File uploadingFile = getCurrentUploadingFile();
		if (uploadingFile != null && uploadingFile.exists()) {
			long uploadingFileSize = uploadingFile.length();
			Double uploadPercent = 0.0;
			if (uploadingFileSize != 0) {
				try {
					uploadPercent = (double)uploadedSize/uploadingFileSize;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				uploadPercent = 0.0;
			}
			String uploadProcess = String.format("%.2f%%",uploadPercent.doubleValue()*100);
		}
	}
	
	@Override
	public boolean uploadFilesToServer(RecBean fileItem) {
		final RecBean fileRecBean = fileItem;
		boolean uploadResult = true;
		// The upload folder comes from the app's nav context, which
		// downloadCommonFileListFromServer sets up, so a listing must have run before the first
		// upload.
		String uploadPath = FamilyActivity.app.getNavContext().getDirPath();
		String remoteFilePathOnServer = uploadPath;
		String localFilePath = null;
		String changedFileNameOnServer = null;
		int changedFileType = -1;
		boolean needEncrypt = false;
    	StatusManager sManager = StatusManager.getInstance();
    	
    	// Encryption is considered only when a group password is set. The check further down also
    	// requires user type 1 or a group password status equal to TRUESTATUS.
    	if (sManager.getGroupPassword() != null) {
    		needEncrypt = true;
    	}
		FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
		
		try {
			if (fileRecBean.getIsVideo()) {

				// In storage-box mode the full video goes to uploadPath/video with type -1, and
				// the video thumbnail goes to uploadPath/video_thumb with type 0.
				if (StatusManager.getInstance().isStorageBox()) {
					if (fileRecBean.isSrcFile()) {
						changedFileType = -1;
						localFilePath = fileRecBean.getFilePath();
						remoteFilePathOnServer = uploadPath + "/"
								+ "video";
					} else {
						remoteFilePathOnServer = uploadPath + "/"
								+ "video_thumb";
						localFilePath = fileRecBean.getFileThumbPath();
						changedFileType = 0;
					}
				} else {
					localFilePath = fileRecBean.getFilePath();
				}		
			} else {

				// For images in storage-box mode, the source goes to uploadPath/hd and the
				// thumbnail to uploadPath/thumb; both keep type -1.
				if (StatusManager.getInstance().isStorageBox()) {
					if (fileRecBean.isSrcFile()) {
						changedFileType = -1;
						localFilePath = fileRecBean.getFilePath();
						remoteFilePathOnServer = uploadPath + "/"
								+ "hd";
					} else {
						remoteFilePathOnServer = uploadPath + "/"
								+ "thumb";
						localFilePath = fileRecBean.getFileThumbPath();
					}
				} else {
					localFilePath = fileRecBean.getFileThumbPath();
				}
			}
			if (needEncrypt && (sManager.getUserType() == 1 || sManager.getGroupPasswordStatus() == StatusManager.TRUESTATUS)) {
				// Example: a local path of /x/IMG_1.jpg gives cuttedLocalFilePath IMG_1.jpg and a
				// target of the tmpEncryptedUploadingDir hd or thumb folder plus
				// /IMG_1_encrypt.jpg.
				int startIndex = localFilePath.lastIndexOf('/');
				String cuttedLocalFilePath = localFilePath.substring(startIndex + 1);
				int indexTmp = cuttedLocalFilePath.lastIndexOf(".");
				String tmpUploadDirPath = assembleUploadDirPath(fileRecBean);
				String tmpTargetPath = tmpUploadDirPath + "/" + cuttedLocalFilePath.substring(0, indexTmp) + 
						"_encrypt" + cuttedLocalFilePath.substring(indexTmp);
				if (sManager.isImage(localFilePath)) {
					ImageEncrypt imgEncrypt = new ImageEncrypt();
					try {
						imgEncrypt.encryptImageEx(localFilePath, tmpTargetPath);
						// The encrypted flag and the temporary path are written to the database
						// before the upload starts, so the record names the temporary copy even if
						// the upload later fails.
						dbHelper.updateFileRec(fileRecBean, "encryptedflag", true);
						setEncryptedFilePathInDB(dbHelper, fileRecBean, tmpTargetPath);
						localFilePath = tmpTargetPath;
		            	fileRecBean.setNeedEncrypt(true);
		            	// The server name gets the same suffix, for example IMG_1.jpg becomes
		            	// IMG_1_encrypt.jpg. It is stored on the record and then read back through
		            	// the getter, so the name actually sent is whatever RecBean returns.
		            	String encryptedFileName = StringUtils.substringBeforeLast(fileRecBean.getFileName(), ".") 
		            			+ "_encrypt" + "." 
		            			+ StringUtils.substringAfterLast(fileRecBean.getFileName(), ".");
		            	fileRecBean.setFileEncryptFileNameWithHidAndTime(encryptedFileName);
		            	changedFileNameOnServer = fileRecBean.getFileEncryptFileNameWithHidAndTime();
					} catch (Exception e) {
		            	fileRecBean.setNeedEncrypt(false);
						e.printStackTrace();
						return false;
					}
	            	// This is reached only on success, because the catch block returns first.
	            	fileRecBean.setFileEncryptFilePath(localFilePath);
				} else {
					VideoEncrypt videoEncrypt = new VideoEncrypt();
					try {
						videoEncrypt.encryptVideoEx(localFilePath, tmpTargetPath);
						dbHelper.updateFileRec(fileRecBean, "encryptedflag", true);
						setEncryptedFilePathInDB(dbHelper, fileRecBean, tmpTargetPath);
						localFilePath = tmpTargetPath;
		            	fileRecBean.setNeedEncrypt(true);
		            	String encryptedFileName = StringUtils.substringBeforeLast(fileRecBean.getFileName(), ".") 
		            			+ "_encrypt" + "." 
		            			+ StringUtils.substringAfterLast(fileRecBean.getFileName(), ".");
		            	fileRecBean.setFileEncryptFileNameWithHidAndTime(encryptedFileName);
		            	changedFileNameOnServer = fileRecBean.getFileEncryptFileNameWithHidAndTime();
					} catch (Exception e) {
		            	fileRecBean.setNeedEncrypt(false);
						e.printStackTrace();
						return false;
					} 					
				}
			} else {
				// Without encryption the file keeps its original name on the server.
				changedFileNameOnServer = fileRecBean.getFileName();
			}
		    File uplaodFileObj = new File(localFilePath);
		    // If the chosen local file does not exist, the method returns false without contacting
		    // the server.
		    if (!uplaodFileObj.exists()) {
		    	return false;
		    }
		    
		    setCurrentUploadingFile(uplaodFileObj);
		    
			// Progress callbacks feed notifyUploadProcess. isCancelled always returns false, so
			// this monitor never cancels an upload.
			ProgressMonitor monitor = new ProgressMonitor() {

				@Override
				public void onProgressNotify(long done) {
					notifyUploadProcess(done);
				}

				@Override
				public boolean isCancelled() {
					return false;
				}
			};
		    
		    
			// Uses the upload connection, so startUploadThread must already have run. The
			// repository ID is read from the same nav context as uploadPath.
			String newFileId = upload_sc.uploadFile(FamilyActivity.app.getNavContext().getRepoID(), 
						remoteFilePathOnServer, localFilePath, changedFileNameOnServer, changedFileType, monitor);
		    // A null or empty ID counts as a failure, and in that case the temporary encrypted
		    // copy is left in place.
		    if ( newFileId == null || newFileId.length() == 0 ) {
		    	uploadResult = false;
		    } else {
		    	uploadResult = true;
		    	uploadPostAction(uplaodFileObj);
		    }
		} catch (SeafException e) {
			uploadResult = false;
			Log.w("leeo debug ObrenorClient:", "uploading: Exception " + e.getCode() + " " + e.getMessage() + " " + localFilePath);
		} 
		return uploadResult;
	}
	
	// removes the temporary encrypted copy once it has been uploaded
	private void uploadPostAction(File uplaodFileObj) {
		String filename = uplaodFileObj.getName();
		int indexTmp = filename.lastIndexOf(".");
		// Only names whose base ends in _encrypt are deleted. IMG_1_encrypt.jpg is removed, while
		// an unencrypted IMG_1.jpg that was uploaded straight from its source is kept.
		if (filename.substring(0, indexTmp).endsWith("_encrypt")) {
			uplaodFileObj.delete();	
		}
	}

	/**
	 * Picks the database column by whether the record is the source file or its thumbnail.
	 */
	private void setEncryptedFilePathInDB(FamilyCloudDBHelper dbHelper, RecBean fileRecBean, String encryptedFileLocalPath) {
		if (fileRecBean.isSrcFile()) {
			dbHelper.updateFileRec(fileRecBean, "encryptedhdimagepath", encryptedFileLocalPath);
		} else {
			dbHelper.updateFileRec(fileRecBean, "encryptedthumbimagepath", encryptedFileLocalPath);
		}
	}

	/**
	 * For example, a source record gives the tmpEncryptedUploadingDir path plus "/hd", and any
	 * other record gives the same path plus "/thumb". These are the folders created at login.
	 */
	private String assembleUploadDirPath(RecBean fileRecBean) {
		String dirPath = Environment.getExternalStorageDirectory().getPath() + "/" 
    			+ "FamilySnap" 
    			+ "/" + "PelvarixFamilyCloud"
    			+ "/" + "tmpEncryptedUploadingDir"
    			+ "/";
		if (fileRecBean.isSrcFile()) {
			dirPath += "hd";
		} else {
			dirPath += "thumb";
		}
		return dirPath;
	}

	@Override
	public List<SeafDirent> downloadFileListFromServer() {
		return downloadCommonFileListFromServer(null);
	}

	/**
	 * Converts a directory-listing JSON into SeafDirent objects and skips entries that fromJson
	 * rejects. It returns null if the array cannot be parsed or on a JSONException.
	 */
	private List<SeafDirent> parseDirents(String dirents) {
        try {
            JSONArray jsonArray = Utils.parseJsonArray(dirents);
            if (jsonArray == null) {
                return null;
            }

            List<SeafDirent> lst = new ArrayList<SeafDirent>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                SeafDirent dirent = SeafDirent.fromJson(obj);
                if (dirent == null)
                    continue;
                lst.add(dirent);
            }
            return lst;

        } catch (JSONException e) {
        	return null;
        }
	}

	@Override
	public void downloadFilesFromServer() {
		
	}
	
	// strips the first two "_"-separated prefixes from a remote file name
	static public String parsePureFileName(String remoteFileName)
    {
		// Example: aa_bb_pic.jpg becomes bb_pic.jpg after the first cut and pic.jpg after the
		// second. With only one underscore, a_b.jpg becomes b.jpg. A name with no underscore is
		// returned unchanged.
		int uniIdx = remoteFileName.indexOf('_');
		String pureName;
		if ( uniIdx < 0 )
		{
			pureName = remoteFileName;
		}
		else {
			pureName = remoteFileName.substring(uniIdx+1);
			uniIdx = pureName.indexOf('_');
			if ( uniIdx >= 0 )
			{
				pureName = pureName.substring(uniIdx+1);
			}
		}
		
		return pureName;
    }
	/**
	 * Returns the text between the first and second underscores of the last component of imgPath.
	 * For example, /d/aa_bb_pic.jpg gives bb. It returns null when the name has fewer than two
	 * underscores.
	 */
	static public String getSharedtimeOfImage(String imgPath, String imgName)
    {
        String datetime = null;
        if (StringUtils.isEmpty(datetime))
        {
            File f = new File(imgPath);
            String fname = f.getName();
            int underlineIndex = fname.indexOf('_');
            if ( underlineIndex >= 0 )
            {
                int start = underlineIndex+1;
                int end = fname.indexOf('_', start);
                if ( end >= 0 )
                {
                    datetime = fname.substring(start, end);
                }
            }
        }
        return datetime;
    }
    /**
     * Decrypts into the second path. An exception from the decryptor is printed and reported as
     * false instead of being thrown.
     */
    private boolean decryptImage(String tmpTargetLocalPath, String pelvaRixTecPath)
    {
        ImageEncrypt imageEncrypt = new ImageEncrypt();
        boolean decryptResult = false;
        try {
            imageEncrypt.decryptImageEx(tmpTargetLocalPath, pelvaRixTecPath);
            decryptResult = true;
        } catch (Exception e) {
            decryptResult = false;
            e.printStackTrace();
        }
        
        return decryptResult;
    }

    // a name like "photo (2).jpg" marks a duplicated copy
    private static boolean isDuplicatedImage(String remoteFileName)
    {
    	boolean bIsDup = false;
    	
    	final String str_duplicate = " (";
    	// Trace for photo (2).jpg: the last " (" is found, then ")." after it, and the text
    	// between is "2", which parses as an integer, so the result is true. For photo (a).jpg the
    	// parse throws and the result is false.
    	int index1 = remoteFileName.lastIndexOf(str_duplicate);
    	if ( index1 >= 0 )
    	{
    		final String str_close = ").";
        	int index2 = remoteFileName.indexOf(str_close, index1);
        	if ( index2 >= 0 )
        	{
        		int start = index1 + str_duplicate.length();
        		try {
        			Integer.valueOf(remoteFileName.substring(start, index2));
        			bIsDup = true;
        		} catch (Exception e) {
        			bIsDup = false;
        		}
        	}
    	}
    	return bIsDup;
    }
	@Override
	public boolean downloadFilesFromServer(List<SeafDirent> familyCloudFilesList) {
		boolean downloadResult = false;
		if ( familyCloudFilesList == null ) return downloadResult;
		NavContext navContext = FamilyActivity.app.getNavContext();
		boolean isMyPhoto = false;
    	
		if (navContext == null) {
			Log.e("RDBG", "downloadFilesFromServer no navcontext");
			return downloadResult;
		}
		FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
		for ( SeafDirent seafDirent : familyCloudFilesList ) {
			if ( seafDirent.isDir() ) {
				continue;
			}
			
			// Entries skipped here are neither recorded nor downloaded.
			if( isDuplicatedImage(seafDirent.name) ) {
				continue;
			}
              
            isMyPhoto = false;
            // Names that start with this device's hardware ID are the device's own uploads and are
            // skipped.
            if (seafDirent.name.startsWith(FamilyCloudDBHelper.getHwId())) {
            	isMyPhoto = true;
            }
            // not download my own photo
            if (isMyPhoto) {
            	continue;
            }
            
            boolean IsVideoFile = StatusManager.isVideo(seafDirent.name);
            // The database decides whether this entry was fetched already, so repeated listings do
            // not queue it again.
            boolean fileDownloadedFlag = dbHelper.isFileDownloaded(seafDirent, IsVideoFile);
            if (fileDownloadedFlag) {
            	continue;
            }
            String remoteFilePath = "/" + StatusManager.getInstance().getGroupId() + "/" + seafDirent.name;
            // Whether a file counts as encrypted is decided from its remote path, /groupId/name.
            boolean encryptedFlag = BackendDownloadThread.isEncryptedFile(remoteFilePath);
            
            if (encryptedFlag) {
            	// without the group password, only one encrypted file is downloaded
            	if ((FamilyActivity.encryptedDownloadedFileNum > 0) && (StatusManager.TRUESTATUS != StatusManager.getInstance().getGroupPasswordStatus())) {
            		continue;
	        	}
            }
            // The entry is recorded in the database before its local path is checked and before it
            // is queued.
            dbHelper.insertOrUpdateFileDownloadRec(seafDirent, IsVideoFile);
            String filePathLocal;
            if ( isMyPhoto )
            {
            	String dirPathLocalPath = Environment.getExternalStorageDirectory().getAbsolutePath() 
                        + "/" + "FamilySnap"
                        + "/" + "PelvarixFamilyCloud"
                        + "/" + ".actionteccomp";
            	
				if (IsVideoFile) {
					dirPathLocalPath = Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/"
							+ "FamilySnap"
							+ "/" + "PelvarixFamilyCloud"
							+ "/" + "actiontecvideo";
				}
            	String remoteFileName = parsePureFileName(seafDirent.name);
            	if (encryptedFlag) {
            		filePathLocal = dirPathLocalPath + "/" + seafDirent.name;
            	} else {
            		filePathLocal = dirPathLocalPath + "/" + remoteFileName;
					
					int indexTmp = filePathLocal.lastIndexOf(".");
					String cuttedFileName = filePathLocal.substring(0, indexTmp);
					if (cuttedFileName.endsWith("_video")) {
						String fileSuffxLocal = "";
						int indexVideoSuffix = filePathLocal.lastIndexOf("_video");
						fileSuffxLocal  = filePathLocal.substring(0, indexVideoSuffix);
						String targetFilePathLocal = "";
						targetFilePathLocal = fileSuffxLocal + filePathLocal.substring(fileSuffxLocal.length() + "_video".length());
						filePathLocal = targetFilePathLocal;
					}
            	}
            	
            	if (!isInsideDir(dirPathLocalPath, filePathLocal)) {
            		continue;
            	}
            	File thumbdirObj = new File(dirPathLocalPath);
				if (!thumbdirObj.exists()) {
					thumbdirObj.mkdirs();
				}
            }
            else
            {
            	// Other devices' files go under familycloud_dir/groupId/thumb, and videos under
            	// .../video.
            	familycloud_group_dir = getFamilyCloudDir() + "/" + StatusManager.getInstance().getGroupId();
    			String dirPathLocalPath = familycloud_group_dir + "/" + "thumb";
				if (IsVideoFile) {
					dirPathLocalPath = familycloud_group_dir + "/"	+ "video";
				}
    			
    			File thumbdirObj = new File(dirPathLocalPath);
				if (!thumbdirObj.exists()) {
					thumbdirObj.mkdirs();
				}
				filePathLocal = dirPathLocalPath + "/" + seafDirent.name;
				// A _video marker before the extension is removed. For example,
				// .../video/abc_video.mp4 gives the prefix .../video/abc and the rest .mp4, which
				// join to .../video/abc.mp4.
				if (IsVideoFile) {
					int indexTmp = filePathLocal.lastIndexOf(".");
					String cuttedFileName = filePathLocal.substring(0, indexTmp);
					if (cuttedFileName.endsWith("_video")) {
						String fileSuffxLocal = "";
						int indexVideoSuffix = filePathLocal.lastIndexOf("_video");
						fileSuffxLocal  = filePathLocal.substring(0, indexVideoSuffix);
						String targetFilePathLocal = "";
						targetFilePathLocal = fileSuffxLocal + filePathLocal.substring(fileSuffxLocal.length() + "_video".length());
						filePathLocal = targetFilePathLocal;
					}
				}
				// The entry is skipped if the remote name would resolve outside the target folder,
				// for example a name containing ../.
				if (!isInsideDir(dirPathLocalPath, filePathLocal)) {
					continue;
				}
            }

    		DownloadDesc downloadDesc = new DownloadDesc(remoteFilePath, filePathLocal, 
    				IsVideoFile? DownloadDesc.DOWNLOAD_TYPE_VIDEO_HD : DownloadDesc.DOWNLOAD_TYPE_THUMBNAIL);
    		downloadDesc.setDbKey(FamilyCloudDBHelper.getKeyFromFileName(seafDirent.name));
    		downloadDesc.setIsMyown(isMyPhoto);
    		downloadDesc.setIsVideo(IsVideoFile);
    		// If the backend thread is missing the method returns false at once, even if earlier
    		// entries in this call were already queued.
    		if (backendThread == null) {
    			return false;
    		}
    		backendThread.downloadFile(downloadDesc);
    		if (encryptedFlag) {
    			// The counter is static on the activity, so it keeps the one-encrypted-file limit
    			// across calls.
    			FamilyActivity.encryptedDownloadedFileNum++;
    		}
    		downloadResult = true;
    	}
    	
    	return downloadResult;
	}

	@Override
	public void deleteFiles(ArrayList<String> fileToDeleteList) {

	}

	@Override
	public void addListener(IBackendListener listener) {

	}
	
    /**
     * This can be called more than once: each worker is created only if its field is null. Each
     * connection is assigned before its thread starts, so the thread finds it ready.
     */
    private void startDownloadThread() {
    	if (backendThread == null) {
    		backend_sc = new SeafConnection(account);
    		backendThread = new BackendDownloadThread(this);
    		backendThread.start();
    	}
    	
    	if (downloadThread == null) {
    		download_sc = new SeafConnection(account);
    		downloadThread = new ObrenorClientDownloadThread(this);
    		downloadThread.start();
    	}
    }
    
    /**
     * Same pattern as the download workers: one upload thread at most, with its connection created
     * first.
     */
    private void startUploadThread() {
    	if (uploadThread == null) {
    		upload_sc = new SeafConnection(account);
    		uploadThread = new ObrenorClientUploadThread(this);
    		uploadThread.start();
    	}
    }
    
    /**
     * Interrupts both workers without waiting, then clears the fields so the next start creates
     * fresh threads and connections.
     */
    public void stopDownloadThread() {
    	if (backendThread != null) {
    		backendThread.interrupt();
    		backendThread = null;
    	}
    	if (downloadThread != null) {
    		downloadThread.interrupt();
    		downloadThread = null;
    	}
    }
    
    public void stopUploadThread() {
    	if (uploadThread != null) {
    		uploadThread.interrupt();
    		// wait for upload thread to quit
    		Boolean hasStopped = uploadThread.getHasStopped();
    		// Polls up to 5 times with 500 ms between polls, so at most about 2.5 s. After that
    		// the field is cleared whether or not the thread reported that it stopped.
    		int waitTime = 500;
    		int maxWaitCount = 5;
    		int waitCount = 0;
    		while (hasStopped == false && waitCount < maxWaitCount ) {
    			try {
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    			if (uploadThread != null) {
    				hasStopped = uploadThread.getHasStopped();
    			} else {
    				hasStopped = true;
    			}
    			waitCount++;
    		}
    		
    		uploadThread = null;
    	}
    }
    
    public void interruptUploadThread() {
    	uploadThread.interrupt();
    }
    
    public SeafRepo getFamilycloud_repo() {
		return familycloud_repo;
	}

	public String getFamilyCloudDir() {
		return familycloud_dir;
	}
	
	public String getFamilyCloudGroupDir() {
		return familycloud_group_dir;
	}
	
	/**
	 * Fetches one file synchronously from the familycloud repository over the backend connection,
	 * after deleting any existing local file. It returns false on a SeafException. It needs a
	 * finished login and a started download thread.
	 */
	public boolean downloadSingleFile(String remoteFilePath, String localFilePath) {
		boolean downloadResult = false;
		File localFile = new File(localFilePath);
		if (localFile.exists()) {
			localFile.delete();
		}
	    try {
			backend_sc.getFile(familycloud_repo.getID(), remoteFilePath, localFilePath, null, null);
			downloadResult = true;
		} catch (SeafException e) {
			e.printStackTrace();
			downloadResult = false;
			Log.w("RDBG", "download file " + remoteFilePath + " to " + localFilePath + " failed, exception: " + e.toString());
		}	
		return downloadResult;
	}

	/**
	 * Queues full-resolution downloads for the given remote names using the stored database
	 * records. It does nothing if the backend thread is not running, and it logs and skips names
	 * that have no record.
	 */
	public void downloadHDImages(List<String> remoteHDImageList) {
		FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
		if (backendThread == null) {
			return;
		}
		
		for (String imgRemoteHDPath : remoteHDImageList) {
			
	    	String keyHwID = FamilyCloudDBHelper.getKeyFromFileName(imgRemoteHDPath);
			ImageInfo ii = dbHelper.getHDLocalPath(keyHwID);
			if (ii != null) {
				String hdLocalPath = ii.getPath();
				String remoteImagePath = ii.getRemoteImage();
				boolean needUpdateHdLocalPath = false;
				// If no local path is stored yet, one is chosen under the hd or video-hd folder by
				// the record's video flag, and it is remembered so it can be written to the
				// database.
				if (StringUtils.isEmpty(hdLocalPath)){
					String hdDirPath = "";
					if (ii.getIsVideo() != 0) {
						hdDirPath = Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/"
								+ "FamilySnap" 
								+ "/" + "PelvarixFamilyCloud"
								+ "/" + "actiontecvideohd";
					} else {
						hdDirPath = Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/"
								+ "FamilySnap" 
								+ "/" + "PelvarixFamilyCloud"
								+ "/" + "actiontechd";
					}
					hdLocalPath = hdDirPath + "/"
							+ imgRemoteHDPath;
					// Names that would resolve outside the chosen folder are skipped before any
					// folder is created.
					if (!isInsideDir(hdDirPath, hdLocalPath)) {
						continue;
					}
					File hdDirObj = new File(hdDirPath);
					if (!hdDirObj.exists()) {
						hdDirObj.mkdirs();
					}
					needUpdateHdLocalPath = true;
				}
				String updatedHdLocalPath = null;
				// updatedHdLocalPath stays null when the record already had a path, so only newly
				// chosen paths are passed to the status update.
				if (needUpdateHdLocalPath) {
					updatedHdLocalPath = hdLocalPath;
				}
				if (!StringUtils.isEmpty(hdLocalPath) && !StringUtils.isEmpty(remoteImagePath))
				{
					dbHelper.updateHDDownloadStatus(keyHwID, FamilyCloudDBHelper.HD_STATUS_NEED_DOWNLOAD, updatedHdLocalPath, null, false, null);
					// The stored remote path is rewritten to the group's hd or video folder before
					// queueing.
					remoteImagePath = getHDImagePath(remoteImagePath, ii.getIsVideo());
		    		DownloadDesc downloadDesc = new DownloadDesc(remoteImagePath, hdLocalPath, DownloadDesc.DOWNLOAD_TYPE_HD);
		    		downloadDesc.setDt(ii.getDataTimeString());
		    		downloadDesc.setThumbPath(ii.getThumbnailImagePath());
		    		downloadDesc.setOri(ii.getOrientNum());
		    		downloadDesc.setImgType(ii.getImageSourceType());
		    		downloadDesc.setDbKey(keyHwID);
		    		downloadDesc.setSharedTime(ii.getSharedTime());
		    		backendThread.downloadFile(downloadDesc);
				}
				
			} else {
				Log.e("RDBG", "download hd image failed, can not get db item for key: " + keyHwID);
				continue;
			}

		}
		
	}
	
	public List<SeafDirent> downloadVideoFileListFromServer() {
		return downloadCommonFileListFromServer("video_thumb");
	}
	
	/**
	 * Queues video thumbnail downloads for new entries from a video_thumb listing. Entries are
	 * skipped when they are folders, duplicates, or already downloaded, or when their local path
	 * would escape the target folder.
	 */
	public void downloadVideoFilesFromServer(
			List<SeafDirent> videoFileToDownloadList) {
		String filePathLocal = "";
		boolean isMyPhoto = false;
		if (videoFileToDownloadList == null) {
			return;
		}
		NavContext navContext = FamilyActivity.app.getNavContext();
		if (navContext == null) {
			Log.e("RDBG", "downloadVideoFilesFromServer no navcontext");
			return;
		}
		FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
		for (SeafDirent seafDirent : videoFileToDownloadList) {
			if ( seafDirent.isDir() ) {
				continue;
			}
			
			if ( isDuplicatedImage(seafDirent.name) ) {
				continue;
			}
			
			if (dbHelper.isFileDownloaded(seafDirent, true)) {
				continue;
			}
			
			// The entry is recorded before its ownership is checked. Unlike
			// downloadFilesFromServer, the device's own files are still fetched here.
			dbHelper.insertOrUpdateFileDownloadRec(seafDirent, true);
              
            isMyPhoto = false;
            if ( seafDirent.name.startsWith(FamilyCloudDBHelper.getHwId()) ) {
            	isMyPhoto = true;
            }
            // The remote path comes from the nav context's folder plus /video_thumb/ and the entry
            // name.
            String remoteFilePath = navContext.getDirPath() + "/" + "video_thumb" + "/" +seafDirent.name;
            if ( isMyPhoto )
            {    	
            	// The device's own thumbnails go to a separate folder under the prefix-stripped
            	// name from parsePureFileName.
            	String dirPathLocalPath = Environment.getExternalStorageDirectory().getAbsolutePath() 
        				+ "/" + "FamilySnap"
        				+ "/" + "PelvarixFamilyCloud"
        				+ "/" + ".actiontecvideothumb";
            	String remoteFileName = parsePureFileName(seafDirent.name);
            	filePathLocal = dirPathLocalPath + "/" + remoteFileName;
            	if (!isInsideDir(dirPathLocalPath, filePathLocal)) {
            		continue;
            	}
            	File thumbdirObj = new File(dirPathLocalPath);
    			if (!thumbdirObj.exists()) {
    				thumbdirObj.mkdirs();
    			}
            }
            else
            {
            	familycloud_group_dir = getFamilyCloudDir() + "/" + StatusManager.getInstance().getGroupId();
    			String dirPathLocalPath = familycloud_group_dir + "/" + "video_thumb";
    			File thumbdirObj = new File(dirPathLocalPath);
    			if (!thumbdirObj.exists()) {
    				thumbdirObj.mkdirs();
    			}
    			// Concatenating the File object uses its path string, which is the same as
    			// dirPathLocalPath.
    			filePathLocal = thumbdirObj + "/" + seafDirent.name;
    			if (!isInsideDir(dirPathLocalPath, filePathLocal)) {
    				continue;
    			}
            }

    		DownloadDesc downloadDesc = new DownloadDesc(remoteFilePath, filePathLocal, DownloadDesc.DOWNLOAD_TYPE_VIDEO_THUMBNAIL);
    		backendThread.downloadFile(downloadDesc);
						
		}

	}
	
	/**
	 * Blocks the calling thread, polling every 2 s until a group ID is known. It then points the
	 * root nav context at /groupId in the familycloud repository and lists it. It returns null on
	 * interrupt, on a SeafException or on an unparseable reply.
	 */
	private List<SeafDirent> downloadCommonFileListFromServer(
			String fileFormat) {

		List<SeafDirent> familyCloudFilesList = null;
		StatusManager sManager = StatusManager.getInstance();
		while (StringUtils.isEmpty(sManager.getGroupId())) {
			try {
				Thread.sleep(2000);//sleep 2 seconds
			} catch (InterruptedException e) {
				// asked to stop: keep the interrupt for the calling thread
				Thread.currentThread().interrupt();
				return null;
			}

		}
		String CurrentNavPath = "/" + sManager.getGroupId();
		// The root nav context is reused when present and created otherwise. It is stored only the
		// first time, and in every case it becomes the app's current nav context.
		NavContext nav = sManager.getRootNavContext();
		if (nav == null) {
			nav = new NavContext();
		}
		nav.setRepoID(familycloud_repo.getID());
		nav.setRepoName(familycloud_repo.getName());
		nav.setDir(CurrentNavPath, familycloud_repo.getRootDirID());
		
		if (sManager.getRootNavContext() == null) {
			sManager.setRootNavContext(nav);
		}
		FamilyActivity.app.setNavContext(nav);
		try {
			// Only the second element of the returned pair is parsed into the entry list.
			Pair<String, String> dirents = download_sc.getDirents(
					nav.getRepoID(), nav.getDirPath(), null);
			if (dirents != null) {
				String jsonCache = dirents.first;
				String jsonInfo = dirents.second;


				familyCloudFilesList = parseDirents(jsonInfo);

			}
		} catch (SeafException e) {
			e.printStackTrace();
			Log.w("RDBG", "obrenor client getDirents failed, " + e.toString());
		}
		return familyCloudFilesList;
	}
	
	/**
	 * Re-queues every download the database lists as interrupted, as an HD or video HD job chosen
	 * by the record's video flag.
	 */
	public void restartInterruptedHDDownloadTask() {
		FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
		List<ImageInfo> lstoflostHDTask = dbHelper.getInterrupttedHDDownloadItems();
		for (ImageInfo ii : lstoflostHDTask) {
    		String remoteImagePath = getHDImagePath(ii.getRemoteImage(), ii.getIsVideo());
    		int dtype = 0;
    		if (ii.getIsVideo() != 0) {
    			dtype = DownloadDesc.DOWNLOAD_TYPE_VIDEO_HD;
    		} else {
    			dtype = DownloadDesc.DOWNLOAD_TYPE_HD;
    		}
    		DownloadDesc downloadDesc = new DownloadDesc(remoteImagePath, ii.getPath(), dtype);
    		downloadDesc.setDt(ii.getDataTimeString());
    		downloadDesc.setThumbPath(ii.getThumbnailImagePath());
    		downloadDesc.setOri(ii.getOrientNum());
    		downloadDesc.setImgType(ii.getImageSourceType());
    		downloadDesc.setDbKey(ii.getDbKey());
    		backendThread.downloadFile(downloadDesc);
		}
		
	}
	
	/**
	 * Keeps only the last path component. For example, /g1/thumb/a.jpg with isVideo 0 and group g1
	 * becomes /g1/hd/a.jpg; with a nonzero isVideo it becomes /g1/video/a.jpg.
	 */
	private String getHDImagePath(String remoteImagePath, int isVideo) {
		String path = "";
		if (isVideo != 0) {
			path = "/" + StatusManager.getInstance().getGroupId() + "/video";
		} else {
			path = "/" + StatusManager.getInstance().getGroupId() + "/hd";
		}
		
		File f = new File(remoteImagePath);
		remoteImagePath = path + "/" + f.getName();	
		return remoteImagePath;
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. For example,
	 * dir /s/thumb with file /s/thumb/../x.jpg resolves to /s/x.jpg and gives false. The folder
	 * itself also gives false, and an IOException counts as outside.
	 */
	private static boolean isInsideDir(String dirPath, String filePath) {
		try {
			String base = new File(dirPath).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
