/*
 * Login details as paired accessors: each no-argument method reads a value, and its one-argument
 * form sets it.
 */
package com.pelvarix.familycloud.backendinterface;

public interface ILoginRequestInfo {
    public String ipAddr();
    public void ipAddr(String ip);

    public String userName();
    public void userName(String un);

    public String password();
    public void password(String pw);

}
