package com.pelvarix.wifihotspotutils;

/**
 * One client found on the hotspot, as handed to FinishScanListener.onFinishScan.
 */
public class ClientScanResult {
}
