/*
 * Plain mutable holder of one access point's fields, with a getter and a setter for each and no
 * checks or logic of its own.
 */
package com.pelvarix.familycloud.ap.bean;

public class APInfo {
    private String apName;
    
    /**
     * Starts at -1; setNetworkId stores any int given, with no range check.
     */
    private int networkId = -1;

    private String apIp;

    private String apMac;
    
    private int dbM = -9999;  //default rssi no grade
    
    /**
     * Both connKey and idProtocol start as null rather than an empty string, so their getters
     * return null until a setter runs.
     */
    private String connKey = null;
    
    private String idProtocol = null;
    
    /**
     * Stays 0 until setFrequency is called; the setter stores any int.
     */
    private int frequency = 0;  //connect frequency 5G or 2.4G

    public String getConnKey() {
        return connKey;
    }

    public void setConnKey(String connKey) {
        this.connKey = connKey;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getDbM() {
        return dbM;
    }

    public void setDbM(int dbM) {
        this.dbM = dbM;
    }

    public String getIdProtocol() {
        return idProtocol;
    }

    public void setIdProtocol(String idProtocol) {
        this.idProtocol = idProtocol;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public String getApName() {
        return apName;
    }

    public void setApName(String apName) {
        this.apName = apName;
    }

    public String getApIp() {
        return apIp;
    }

    public void setApIp(String apIp) {
        this.apIp = apIp;
    }

    public String getApMac() {
        return apMac;
    }

    public void setApMac(String apMac) {
        this.apMac = apMac;
    }
}
