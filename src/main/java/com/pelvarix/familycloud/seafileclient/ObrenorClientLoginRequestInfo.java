/*
 * Holds the address, user name and password of a login request as three package-visible strings,
 * set and read through ILoginRequestInfo's same-named method pairs with no checking.
 */
package com.pelvarix.familycloud.seafileclient;

import com.pelvarix.familycloud.backendinterface.ILoginRequestInfo;

public class ObrenorClientLoginRequestInfo implements ILoginRequestInfo {
	String ip;
	String un;
	String pw;
	
	@Override
	public void ipAddr(String _ip) {
		ip = _ip;
	}

	@Override
	public void userName(String _userName) {
		un = _userName;
	}

	@Override
	public void password(String _password) {
		pw = _password;
	}

	@Override
	public String ipAddr() {
		return ip;
	}

	@Override
	public String userName() {		
		return un;
	}

	@Override
	public String password() {
		return pw;
	}

}
