package com.pelvarix.familycloud.butler;

/**
 * A notification the local butler sends: its type ("newPhoto", "localUnshared",
 * "needpassword"), its title and message, and the message count given to the web UI.
 */
public class LocalNSBean {
	
	private String type;
	
	private String title;
	
	private String message;
	
	private int msgcnt;
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getMsgcnt() {
		return msgcnt;
	}

	public void setMsgcnt(int msgcnt) {
		this.msgcnt = msgcnt;
	}
}
