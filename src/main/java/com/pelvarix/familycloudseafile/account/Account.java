package com.pelvarix.familycloudseafile.account;

/**
 * A login on the family station's Seafile server. server and wanIP are full URLs
 * ("http://host:port/"); wanIP is empty when the station is only reached at server.
 */
public class Account {
    public String server;
    public String email;
    public String passwd;
    public String token;
    private String wanIP;

    public Account(String server, String email, String passwd) {
        this(server, email, passwd, "");
    }

    public Account(String server, String email, String passwd, String wanIP) {
        this.server = server;
        this.email = email;
        this.passwd = passwd;
        this.wanIP = wanIP;
    }

    public String getServer() {
        return server;
    }

    public String getWanIP() {
        return wanIP;
    }

    public String getEmail() {
        return email;
    }

    public String getPasswd() {
        return passwd;
    }

    public boolean isHttps() {
        return server.startsWith("https");
    }

    public String getServerNoProtocol() {
        return removeProtocol(server);
    }

    public String getWanIPNoProtocol() {
        return removeProtocol(wanIP);
    }

    private static String removeProtocol(String url) {
        int i = url.indexOf("://");
        if (i < 0)
            return url;
        return url.substring(i + 3);
    }
}
