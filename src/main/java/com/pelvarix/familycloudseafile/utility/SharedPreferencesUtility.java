/*
 * Wraps Android SharedPreferences to store values in named private preference files. The "ap" file
 * holds an access point's name, IP, MAC and network id. The "group" file holds the group password,
 * the user type and the password status. The "EncryptedDownloaded" file holds an integer file
 * count. Every write goes through commit, which waits for the write to finish. Missing strings
 * read back as "", and the getters print any exception and fall back to a default.
 */
package com.pelvarix.familycloudseafile.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.pelvarix.familycloud.ap.bean.APInfo;

import org.apache.commons.lang3.StringUtils;

public class SharedPreferencesUtility {
 
    // define context
    private Context context;
 
    // constructor
    public SharedPreferencesUtility(Context context) {
        super();
        this.context = context;
    }
 
    // save
    public void save(String groupTypeName,String itemName,String itemValue){
 
        // SharedPreference设置成private形式，外部无法解析文件.
        SharedPreferences sp = context.getSharedPreferences(groupTypeName,Activity.MODE_PRIVATE); 
        Editor editor = sp.edit();
        // The boolean returned by commit is ignored, so a failed write goes unnoticed by callers.
        editor.putString(itemName, itemValue);
        editor.commit();
	}
 
    // read
    public  String readSharedPreferences(String groupTypeName,String itemName){
    	
        SharedPreferences sp = context.getSharedPreferences(groupTypeName,Activity.MODE_PRIVATE);
        // A key that was never saved gives "" rather than null.
        return sp.getString(itemName,"");
		 
	}
    /**
     * A null apInfo is ignored. Each field is committed on its own, so a failure partway through
     * leaves the fields saved before it in place.
     */
    public void setAPInfo(APInfo apInfo){
    	if(apInfo!=null){
    		 try{
    		    	save("ap", "apName", apInfo.getApName());
    		    	save("ap", "apIp", apInfo.getApIp());
    		    	save("ap", "apMAC", apInfo.getApMac());
    		    	save("ap", "apNetId", String.valueOf(apInfo.getNetworkId()));
    		    }catch(Exception e){
    		    	e.printStackTrace();
    		    	
    		    }	
    	}   	
    }
    public void clearAPInfo(){
    	try{
    		save("ap", "apName", "");
	    	save("ap", "apIp", "");
	    	save("ap", "apMAC", "");
	    	// Because apName is cleared, getAPInfo returns null after this call, whatever the
	    	// stored network id is.
	    	save("ap", "apNetId", "-1");
	    }catch(Exception e){
	    	e.printStackTrace();	    	
	    }
    }
    
    public void setGroupPasswordAndType(String groupPassword,int userType){
    	
    	save("group", "groupPassword", groupPassword);
    	// A userType of 1 is stored as "admin" and any other value as "user"; saving a password
    	// also resets its status to UNKNOWNSTATUS.
    	save("group", "userType", userType==1?"admin":"user");
    	save("group", "groupPasswordStatus", String.valueOf(StatusManager.UNKNOWNSTATUS));
    }
    /**
     * 
     * @param status group password status
     */
    public void setGroupPasswordStatus(int status){
    	save("group", "groupPasswordStatus", String.valueOf(status));
    }
    public String getGroupPassword(){
    	String password=null;
    	try{
    		password=readSharedPreferences("group", "groupPassword");
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	// Returns "" when no password was ever saved; it is null only if the read throws.
    	return password;
    }
    public int getGroupPasswordStatus(){
    	int result=StatusManager.UNKNOWNSTATUS;
    	String  passwordStatus=null;
    	try{
    		passwordStatus=readSharedPreferences("group", "groupPasswordStatus");
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	try{
    		// A never-saved status reads as "", and parseInt then throws, so the result stays
    		// UNKNOWNSTATUS.
    		result=Integer.parseInt(passwordStatus);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return result;
    }
    public String getUserType(){
    	
    	String userType=null;
    	try{
    		userType=readSharedPreferences("group", "userType");
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return userType;
    }
    @SuppressLint("UseValueOf")
	public APInfo getAPInfo(){
    	
    	APInfo apInfo=null;
    	try{
    		String ssidName=readSharedPreferences("ap", "apName");
	    	// An empty apName makes the method return null. If the stored network id is not
	    	// numeric, the exception is caught after apInfo was created, so the returned object
	    	// has its name, IP and MAC set but no network id set.
	    	if(StringUtils.isNotEmpty(ssidName)){
	    		apInfo=new APInfo();
	    		apInfo.setApName(ssidName);
	    		apInfo.setApIp(readSharedPreferences("ap", "apIp"));
	    		apInfo.setApMac(readSharedPreferences("ap", "apMAC"));
	    		if(StringUtils.isNotEmpty(readSharedPreferences("ap", "apNetId")))
	    			apInfo.setNetworkId(new Integer(readSharedPreferences("ap", "apNetId")));    		
	    	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	return apInfo;
    }
    
    public int getEncryptedDownloadedFileNum(){
    	SharedPreferences prefs = context.getSharedPreferences("EncryptedDownloaded", Activity.MODE_PRIVATE);
    	// Returns 0 until a count has been saved.
    	return prefs.getInt("FileNum", 0);
    }
    
    public void setEncryptedDownloadedFileNum(int newNum){
    	SharedPreferences prefs = context.getSharedPreferences("EncryptedDownloaded", Activity.MODE_PRIVATE);
    	Editor editor = prefs.edit();
    	editor.putInt("FileNum", newNum);
    	editor.commit();
    }
}
