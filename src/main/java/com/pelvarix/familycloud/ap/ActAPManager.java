/*
 * Runs one Wi-Fi job on a worker thread, chosen by the flow type passed to the constructor and
 * dispatched in run(). The jobs are: turn Wi-Fi on and scan, join an access point, rescan, return
 * to the network that was active before, or join the saved station access point. Scan results
 * whose SSID contains the station prefix go into the shared FamilystationAPStatus list, and saved
 * network ids and key markers are copied onto them. Before switching networks, the id of the
 * previous network is stored in that singleton so a later RECONNECTOLDNET run can restore it.
 */
package com.pelvarix.familycloud.ap;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.pelvarix.familycloud.ap.bean.APInfo;
import com.pelvarix.familycloudseafile.FamilyActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ActAPManager implements Runnable {

	public static final int INITFLOWTYPE = 0;
	public static final int CONNECTAPFLOWTYPE = 1;
	public static final int RESCANAPFLOWTYPE = 2;
	public static final int RECONNECTOLDNET = 3;
	public static final int CONNECTTOSTATIONAP = 4;

	private WifiManager wifiManager = null;
	private Context context = null;
	/**
	 * Created only by initWiFi(), so initWiFi() must run before beginConnect(), which returns
	 * false while this is null.
	 */
	private WifiConfiguration wifiConfig = null;
	private APInfo apInfo = null;
	FamilyActivity mainActivity = null;
	private int flowType = -1;

	public ActAPManager(FamilyActivity mainActivity, Context context,
			WifiManager wifiManager, APInfo apInfo, int flowType) {
		this.mainActivity = mainActivity;
		this.wifiManager = wifiManager;
		this.context = context;
		this.apInfo = apInfo;
		this.flowType = flowType;
	}

	/**
	 * Polls every 100 ms with no timeout until the Wi-Fi state reads enabled, so this blocks the
	 * calling thread for as long as the radio takes to start.
	 */
	public void initWiFi() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
			while (true) {
				try {
					Thread.currentThread().sleep(100);
				} catch (InterruptedException e) {
					//ignore
				}
				if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
					break;
				}
			}
		}
		wifiManager.startScan();
		wifiConfig = new WifiConfiguration();
	}

	public boolean connect_wifi() {
		return connect_wifi(apInfo);
	}

	/**
	 * Returns true at once if the device is already on apSSID; otherwise it disables the current
	 * network and records its id as the old network. An open network is then rebuilt from scratch,
	 * and the old network is re-enabled if that fails. A secured network is enabled by its saved
	 * id, or the user is sent to the system Wi-Fi settings.
	 */
	private boolean connect_wifi(APInfo apInfo) {
		if (apInfo == null) {
			return false;
		}
		String apSSID = apInfo.getApName();
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNet = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		State wifiStat = wifiNet.getState();

		int oldnetId = -1;
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
			while (true) {
				try {
					Thread.currentThread().sleep(100);
				} catch (InterruptedException e) {
					//ignore
				}
				if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
					break;
				}
			}
		}
		if (wifiStat == State.CONNECTED) {
			WifiInfo info = wifiManager.getConnectionInfo();
			// The platform reports the SSID wrapped in double quotes, so the quotes are stripped
			// before it is compared with the bare AP name.
			String infoSSID = info.getSSID();
			infoSSID = StringUtils.replace(infoSSID, "\"", "");
			if (StringUtils.equalsIgnoreCase(apSSID, infoSSID)) {
				return true;
			}
			oldnetId = info.getNetworkId();
			wifiManager.disableNetwork(info.getNetworkId());
			FamilystationAPStatus.getInstance().setOldNetId(oldnetId);
		}

		boolean result = false;
		List<WifiConfiguration> existingConfigs = wifiManager
				.getConfiguredNetworks();
		if (!isNeedCer(apInfo.getIdProtocol())) {
			for (WifiConfiguration existingConfig : existingConfigs) {
				// Saved configurations keep the SSID in its quoted form, so the bare name is
				// quoted for this comparison.
				if (existingConfig.SSID.equals("\"" + apSSID + "\"")) {
					int netId = existingConfig.networkId;
					wifiManager.enableNetwork(netId, false);
					wifiManager.removeNetwork(existingConfig.networkId);
					break;
				}
			}
			// Any saved entry for this SSID was removed above, so beginConnect adds a single fresh
			// open configuration.
			result = beginConnect(apSSID);
			if (!result) {
				if (oldnetId != -1) {
					wifiManager.enableNetwork(oldnetId, false);
				}
			}
			return result;
		}
		result = false;
		if (apInfo.getNetworkId() != -1
				&& StringUtils.isNotEmpty(apInfo.getConnKey())) {
			connectById(apInfo);
		} else {
			FamilystationAPStatus.getInstance().setOldNetId(-1);
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			mainActivity.startActivityForResult(intent, 0);
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

				// Looper.loop() does not return until this thread's looper quits, so connect_wifi
				// blocks here after handing off to the settings screen.
				Looper.prepare();

				mainActivity.sendMessageForTurntoSetting();

				Looper.loop();

		}
		return result;
	}

	/**
	 * wifiConfig is reused across calls, so every bitset is cleared first and no key-management or
	 * cipher flags from an earlier network remain. The result is the reassociate() return value,
	 * not proof that the link came up.
	 */
	private boolean beginConnect(String apSSID) {
		boolean status = false;
		if (wifiConfig == null) {
			return status;
		}
		wifiConfig.allowedAuthAlgorithms.clear();
		wifiConfig.allowedGroupCiphers.clear();
		wifiConfig.allowedKeyManagement.clear();
		wifiConfig.allowedPairwiseCiphers.clear();
		wifiConfig.allowedProtocols.clear();

		wifiConfig.SSID = "\"" + apSSID + "\"";
		wifiConfig.hiddenSSID = true;
		wifiConfig.allowedKeyManagement
				.set(WifiConfiguration.KeyMgmt.NONE);
		wifiConfig.status = WifiConfiguration.Status.ENABLED;
		int netId = wifiManager.addNetwork(wifiConfig);
		wifiManager.enableNetwork(netId, false);
		status = wifiManager.reassociate();
		return status;
	}

	private boolean waitToConnect(NetworkInfo wifiNet, State wifiStat) {
		int runwaitnum = 0;
		boolean connected = false;
		do {
			try {
				Thread.currentThread().sleep(200);
			} catch (InterruptedException e) {
				//ignore
			}

			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			State stat = info.getState();
			if (stat == State.CONNECTED || stat == State.CONNECTING) {
				if (info.isAvailable()) {
					connected = true;
				}
			}
			runwaitnum++;
			if (runwaitnum >= 150) {
				break;
			}
		} while (!connected);
		return connected;
	}

	/**
	 * Example: the capabilities "[WPA2-PSK-CCMP][ESS]" contain "wpa" and give true, while "[ESS]"
	 * gives false and the network is treated as open.
	 */
	private boolean isNeedCer(String protocol) {
		boolean res = false;
		if (StringUtils.containsIgnoreCase(protocol, "wpa")
				|| StringUtils.containsIgnoreCase(protocol, "wep")) {
			res = true;
		}
		return res;
	}

	public String getGateWay() {
		DhcpInfo dhcpInfo = null;
		dhcpInfo = wifiManager.getDhcpInfo();
		int gatwayip = dhcpInfo.gateway;
		// A gateway of 0 falls back to the DHCP server address.
		if (gatwayip == 0) {
			gatwayip = dhcpInfo.serverAddress;
		}
		return intToIp1(gatwayip);
	}

	private String intToIp1(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	public void updateAPList() {
		FamilystationAPStatus stationAPStatus = FamilystationAPStatus
				.getInstance();
		List<ScanResult> scanRes = wifiManager.getScanResults();

        // An empty scan leaves the previous list in place rather than wiping it.
        if(scanRes.size() > 0) {
            stationAPStatus.clearInfo();
        }
        for(ScanResult scR : scanRes) {
			if (StringUtils.containsIgnoreCase(scR.SSID,
					FamilystationAPStatus.getApprefix())) {
				APInfo apInfo = new APInfo();
				apInfo.setApName(StringUtils.replace(scR.SSID, "\"", ""));
				apInfo.setApMac(scR.BSSID);
				apInfo.setDbM(scR.level);
				apInfo.setFrequency(scR.frequency);
				apInfo.setIdProtocol(scR.capabilities);
				stationAPStatus.addInfoIntoList(apInfo);
			}
		}
		mergeScanAndWifiConfig();
	}

	/**
	 * For each listed AP, every saved configuration with the same name (quotes removed, any case)
	 * sets its networkId, and the last match wins. connKey becomes "*" only when that
	 * configuration has a pre-shared key or a first WEP key.
	 */
	private void mergeScanAndWifiConfig() {
		List<WifiConfiguration> existingConfigs = wifiManager
				.getConfiguredNetworks();
		FamilystationAPStatus fStatus = FamilystationAPStatus.getInstance();
		ArrayList<APInfo> apList = fStatus.getApList();
		for (int i = 0; i < apList.size(); i++) {
			APInfo apInfo = apList.get(i);
			for (WifiConfiguration existingConfig : existingConfigs) {
				if (StringUtils.equalsIgnoreCase(
						StringUtils.remove(existingConfig.SSID, "\""),
						apInfo.getApName())) {
					apInfo.setNetworkId(existingConfig.networkId);
					if (StringUtils.isEmpty(existingConfig.preSharedKey)) {
						if (StringUtils
								.isEmpty(existingConfig.wepKeys[0])) {
							continue;
						}
					}
					apInfo.setConnKey("*");
				}
			}
		}
		apList = fStatus.getApList();
	}

	public void chooseFlow() {
		FamilystationAPStatus stationAPStatus = FamilystationAPStatus.getInstance();
		int scanCount = stationAPStatus.getApList().size();
	}

	/**
	 * The mobile check runs second, so mobile is reported when both are connected; -1 means
	 * neither is.
	 */
	public int checkConnectType() {
		int conntype = -1; // no connection
		ConnectivityManager connec = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
			conntype = ConnectivityManager.TYPE_WIFI;
		}
		if (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) {
			conntype = ConnectivityManager.TYPE_MOBILE;
		}
		return conntype;
	}

	private void reconnectOldNet() {
		int oldId = FamilystationAPStatus.getInstance().getOldNetId();
		if (oldId != -1) {
			WifiInfo info = wifiManager.getConnectionInfo();
			if (info.getNetworkId() != oldId) {
				wifiManager.enableNetwork(oldId, false);
				wifiManager.reassociate();
			}
		}
	}

	private void connectById(APInfo apInfo) {
		int connectId = apInfo.getNetworkId();
		if (connectId != -1) {
			WifiInfo info = wifiManager.getConnectionInfo();
			if (info.getNetworkId() != connectId) {
				wifiManager.enableNetwork(connectId, false);
				wifiManager.reassociate();
			}
		}
	}
    private void connectToStationAP() {
        // Assumes a saved AP has been set in the singleton; the current network id is recorded
        // first so RECONNECTOLDNET can return to it.
        APInfo apInfo = FamilystationAPStatus.getInstance().getSavedApInfo();
        WifiInfo info = wifiManager.getConnectionInfo();
        if(!StringUtils.equalsIgnoreCase(apInfo.getApName(), StringUtils.remove(info.getSSID(), "\""))) {
            FamilystationAPStatus.getInstance().setOldNetId(info.getNetworkId());
            //need to connect to the station AP
            if(apInfo.getNetworkId() != -1) {    //the AP is in the saved connect.
                connectById(apInfo);
            }else {
                initWiFi();
                connect_wifi(apInfo);
            }
        }
    }

	@Override
	public void run() {
		if (flowType == INITFLOWTYPE) {
			initWiFi();
			// startScan() returns before results arrive, so this pause gives the scan time before
			// getScanResults() is read.
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			updateAPList();
			chooseFlow();
		} else if (CONNECTAPFLOWTYPE == flowType) {
			initWiFi();
			connect_wifi();
		} else if (RESCANAPFLOWTYPE == flowType) {
			initWiFi();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			updateAPList();
		} else if (RECONNECTOLDNET == flowType) {
			reconnectOldNet();
		} else if(CONNECTTOSTATIONAP == flowType) {
            connectToStationAP();
        }
	}
}
