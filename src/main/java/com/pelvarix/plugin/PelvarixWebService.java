package com.pelvarix.plugin;

public class PelvarixWebService {
    public static boolean familysnap_wifionly = false;
    public static int seaf_downloadedNum = 0;
    public static int seaf_totalnum = 0;
}
