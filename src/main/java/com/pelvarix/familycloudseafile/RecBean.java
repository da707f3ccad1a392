/*
 * Holds the state of one file-transfer record: the paths of the source, record, thumbnail and
 * encrypted copies, flags for encryption, upload progress and video, a numeric id and a direction
 * type. Every member is a plain getter or setter with no checks, so any value, including null, is
 * stored as given. A new instance starts with id -1, null paths and the upload type.
 */
package com.pelvarix.familycloudseafile;

public class RecBean
{

    /**
     * These are the values meant for recType, but setRecType accepts any int.
     */
    public static final int DOWNTYPE = 0;
    public static final int UPTYPE = 1;

    /**
     * Stays -1 until setId is called, so -1 marks a record with no id assigned.
     */
    private int id = -1;

    private String filePath = null;
    private String fileName = null;
    private String fileRecPath = null;
    private String fileThumbPath = null;
    private String fileEncryptFilePath = null;
    private String fileEncryptFileName = null;
    private boolean needEncrypt = false;

    /**
     * Defaults to true, while the three upload-progress flags below start false.
     */
    private boolean isSrcFile = true;
    private boolean triedUpload = false;
    /**
     * Full-size and thumbnail uploads have separate flags, so one can be recorded as done while
     * the other is not.
     */
    private boolean hdUploaded = false;
    private boolean thumbUploaded = false;

    /**
     * A newly built record counts as an upload unless setRecType changes it.
     */
    private int recType = UPTYPE;
    
    private boolean isVideo = false;
    
    public boolean getIsVideo() {
		return isVideo;
	}

	public void setIsVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}

    public String getFileEncryptFileName()
    {
        return fileEncryptFileName;
    }

    public void setFileEncryptFileName(String fileEncryptFileName)
    {
        this.fileEncryptFileName = fileEncryptFileName;
    }
    
    /**
     * Returns the same field as getFileEncryptFileName; nothing is added to the name here.
     */
    public String getFileEncryptFileNameWithHidAndTime()
    {
        return fileEncryptFileName;
    }

    /**
     * Writes the same field as setFileEncryptFileName, so whichever setter runs last sets the
     * value.
     */
    public void setFileEncryptFileNameWithHidAndTime(String fileEncryptFileName)
    {
        this.fileEncryptFileName = fileEncryptFileName;
    }

    public String getFileEncryptFilePath()
    {
        return fileEncryptFilePath;
    }

    public void setFileEncryptFilePath(String fileEncryptFilePath)
    {
        this.fileEncryptFilePath = fileEncryptFilePath;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getFileThumbPath()
    {
        return fileThumbPath;
    }

    public void setFileThumbPath(String fileThumbPath)
    {
        this.fileThumbPath = fileThumbPath;
    }

    public boolean getTriedUpload()
    {
        return triedUpload;
    }

    public void setTriedUpload(boolean triedUpload)
    {
        this.triedUpload = triedUpload;
    }

    public boolean isSrcFile()
    {
        return isSrcFile;
    }

    public void setSrcFile(boolean isSrcFile)
    {
        this.isSrcFile = isSrcFile;
    }

    public boolean isHdUploaded()
    {
        return hdUploaded;
    }

    public void setHdUploaded(boolean hdUploaded)
    {
        this.hdUploaded = hdUploaded;
    }

    public boolean isThumbUploaded()
    {
        return thumbUploaded;
    }

    public void setThumbUploaded(boolean thumbUploaded)
    {
        this.thumbUploaded = thumbUploaded;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getFileRecPath()
    {
        return fileRecPath;
    }

    public void setFileRecPath(String fileRecPath)
    {
        this.fileRecPath = fileRecPath;
    }

    public boolean isNeedEncrypt()
    {
        return needEncrypt;
    }

    public void setNeedEncrypt(boolean needEncrypt)
    {
        this.needEncrypt = needEncrypt;
    }

    public int getRecType()
    {
        return recType;
    }

    public void setRecType(int recType)
    {
        this.recType = recType;
    }

}
