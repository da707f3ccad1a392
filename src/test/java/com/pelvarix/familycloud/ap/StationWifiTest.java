/*
 * Robolectric tests start the station Wi-Fi flows the way the page does, through
 * app.web().stationWifi. Each test then checks the shadow WifiManager and ConnectivityManager and
 * the FamilystationAPStatus singleton. Each flow runs on the thread that getRunAPManagerThread
 * returns, so assertions only follow a join on it. Helpers fake the phone's current network, its
 * saved configurations and the scanned AP entries. The last tests check that the group password,
 * the user type and the saved station, set through the preferences plugin, come back after a
 * singleton reset and relaunch, and what a fresh start holds instead.
 */
package com.pelvarix.familycloud.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.pelvarix.familycloud.ap.bean.APInfo;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.TestApp;
import com.pelvarix.familycloudseafile.utility.SharedPreferencesUtility;
import com.pelvarix.familycloudseafile.utility.StatusManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** Joining the family station's Wi-Fi, and the group settings kept across runs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StationWifiTest.ShadowJoiningWifiManager.class)
public class StationWifiTest {

    /** Robolectric's reassociate() always fails; here the test says */
    @Implements(WifiManager.class)
    public static class ShadowJoiningWifiManager extends ShadowWifiManager {
        /**
         * Read by reassociate, so a test sets it before a flow to choose whether joining the
         * station succeeds or fails; it is static so tests reach it without the shadow instance.
         */
        static boolean joins;

        /**
         * Only reassociate is overridden; every other WifiManager call keeps ShadowWifiManager's
         * behaviour, such as recording which network ids are enabled.
         */
        @Implementation
        protected boolean reassociate() {
            return joins;
        }
    }

    /**
     * The application context, whose Wi-Fi and connectivity services are the shadowed ones that
     * the flows under test talk to.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
    private final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

    /**
     * Sets the info for one network type; the detailed state is CONNECTED only for
     * State.CONNECTED, and any other state maps to DISCONNECTED.
     */
    private void network(int type, State state) {
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                state == State.CONNECTED ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, type, 0, true, state));
    }

    /** the phone is on the Wi-Fi network ssid, id netId */
    private void joined(String ssid, int netId) {
        // Makes ssid the current connection, so the flow sees the phone already on that network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(netId);
        shadowOf(wm).setConnectionInfo(info);
        // Enabling netId lets a later isNetworkEnabled(netId) returning false prove that the flow
        // disabled it, and lets a true result show it was re-enabled.
        wm.enableNetwork(netId, false);
        network(ConnectivityManager.TYPE_WIFI, State.CONNECTED);
    }

    /**
     * The SSID is wrapped in double quotes, the form WifiConfiguration stores; psk is null for an
     * open AP. The id addNetwork returns is the one the scan test expects to find in the matching
     * APInfo.
     */
    private int configure(String ssid, String psk) {
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"" + ssid + "\"";
        c.preSharedKey = psk;
        return wm.addNetwork(c);
    }

    /**
     * Builds a list entry as a scan would; a network id of -1 means no saved configuration, and
     * the key given is stored as the entry's connection key.
     */
    private static APInfo ap(String name, String protocol, int netId, String key) {
        APInfo ap = new APInfo();
        ap.setApName(name);
        ap.setIdProtocol(protocol);
        ap.setNetworkId(netId);
        ap.setConnKey(key);
        return ap;
    }

    /**
     * Flattens an entry in the order the scan assertions list: name, MAC, signal, frequency,
     * protocol, network id, key.
     */
    private static List<Object> row(APInfo a) {
        return Arrays.asList(a.getApName(), a.getApMac(), a.getDbM(), a.getFrequency(), a.getIdProtocol(),
                a.getNetworkId(), a.getConnKey());
    }

    /**
     * Compares against the quoted SSID form; returns null when no configuration has that name.
     */
    private WifiConfiguration configNamed(String ssid) {
        for (WifiConfiguration c : wm.getConfiguredNetworks())
            if (c.SSID.equals("\"" + ssid + "\""))
                return c;
        return null;
    }

    /** the page starts an ActAPManager flow; here it runs to its end */
    private static void flow(TestApp app, int flowType, String apName, String key) throws InterruptedException {
        // stationWifi only starts the flow, so the thread is fetched afterwards and joined for at
        // most five seconds before anything is asserted.
        app.web().stationWifi(flowType, apName, key);
        FamilystationAPStatus.getInstance().getRunAPManagerThread().join(5000);
    }

    @Test
    public void scanFillsStationList() throws Exception {
        TestApp app = TestApp.start(false);
        try {
            // Wi-Fi starts off, so the isWifiEnabled assertion below shows the init flow turns it
            // on.
            wm.setWifiEnabled(false);
            shadowOf(wm).setScanResults(Arrays.asList(
                    ShadowScanResult.newInstance("familystation-A", "aa:aa:aa:aa:aa:01", "[ESS]", -40, 2412),
                    ShadowScanResult.newInstance("HomeNet", "bb:bb:bb:bb:bb:02", "[WPA2-PSK-CCMP][ESS]", -30, 2437),
                    ShadowScanResult.newInstance("FamilyStation_B", "aa:aa:aa:aa:aa:03", "[WPA2-PSK-CCMP][ESS]", -60, 5180)));
            // Saved configurations give the two station APs their network ids; HomeNet gets none
            // and must still drop out of the list.
            int openId = configure("familystation-A", null);
            int keyedId = configure("FamilyStation_B", "\"secret\"");
            flow(app, ActAPManager.INITFLOWTYPE, "", "");

            assertTrue(wm.isWifiEnabled());
            // Both name spellings, familystation-A and FamilyStation_B, are kept, and HomeNet is
            // not, though its signal is the strongest.
            assertEquals("[\"familystation-A\",\"FamilyStation_B\"]", app.web().getStationNames());
            List<APInfo> list = FamilystationAPStatus.getInstance().getApList();
            // The open AP configured with a null key gets its saved id and a null key; the keyed
            // AP below reports "*" instead of the key itself.
            assertEquals(Arrays.asList("familystation-A", "aa:aa:aa:aa:aa:01", -40, 2412, "[ESS]", openId, null), row(list.get(0)));
            assertEquals(Arrays.asList("FamilyStation_B", "aa:aa:aa:aa:aa:03", -60, 5180, "[WPA2-PSK-CCMP][ESS]", keyedId, "*"),
                    row(list.get(1)));

            // a rescan replaces the list
            shadowOf(wm).setScanResults(Arrays.asList(
                    ShadowScanResult.newInstance("familystation-C", "aa:aa:aa:aa:aa:04", "[WEP][ESS]", -50, 2462)));
            flow(app, ActAPManager.RESCANAPFLOWTYPE, "", "");
            assertEquals("[\"familystation-C\"]", app.web().getStationNames());
            // The list read before the rescan now reports -1 at its first entry; familystation-C
            // has no saved configuration.
            assertEquals(-1, list.get(0).getNetworkId());
        } finally {
            app.stop();
        }
    }

    @Test
    public void connectOpenStation() throws Exception {
        TestApp app = TestApp.start(false);
        try {
            // The station is listed with no network id, so the flow has to add a configuration for
            // it.
            FamilystationAPStatus.getInstance().addInfoIntoList(ap("familystation-A", "[ESS]", -1, null));
            joined("HomeNet", 7);
            ShadowJoiningWifiManager.joins = true;
            flow(app, ActAPManager.CONNECTAPFLOWTYPE, "familystation-A", "");
            WifiConfiguration added = configNamed("familystation-A");
            // For an open AP the added configuration allows only key management NONE; it is then
            // enabled and the old network 7 is disabled and remembered as the old id.
            assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
            assertTrue(shadowOf(wm).isNetworkEnabled(added.networkId));
            assertFalse(shadowOf(wm).isNetworkEnabled(7));
            assertEquals(7, FamilystationAPStatus.getInstance().getOldNetId());

            // joining fails: the old network comes back
            joined("HomeNet", 7);
            ShadowJoiningWifiManager.joins = false;
            // With reassociate failing, the flow must put network 7 back, so it is enabled again
            // afterwards.
            flow(app, ActAPManager.CONNECTAPFLOWTYPE, "familystation-A", "");
            assertTrue(shadowOf(wm).isNetworkEnabled(7));

            // already on the station: nothing to do
            joined("familystation-A", 9);
            // Already joined to familystation-A, the flow must add no configuration; the unchanged
            // count proves it.
            int before = wm.getConfiguredNetworks().size();
            flow(app, ActAPManager.CONNECTAPFLOWTYPE, "familystation-A", "");
            assertTrue(shadowOf(wm).isNetworkEnabled(9));
            assertEquals(before, wm.getConfiguredNetworks().size());
        } finally {
            app.stop();
        }
    }

    @Test
    public void connectSecuredStation() throws Exception {
        TestApp app = TestApp.start(false);
        Thread flow = null;
        try {
            // a WPA AP with a saved network and the key typed is joined by its id
            FamilystationAPStatus status = FamilystationAPStatus.getInstance();
            // A WPA AP with saved id 3 is joined by that id; the assertion on an empty
            // configuration list shows the typed key did not lead to a new configuration.
            status.addInfoIntoList(ap("FamilyStation_B", "[WPA2-PSK-CCMP][ESS]", 3, null));
            // A WEP AP with no saved id; this case cannot be joined from the app.
            status.addInfoIntoList(ap("familystation-C", "[WEP][ESS]", -1, null));
            joined("HomeNet", 7);
            flow(app, ActAPManager.CONNECTAPFLOWTYPE, "FamilyStation_B", "secret");
            assertEquals(3, (int) shadowOf(wm).getLastEnabledNetwork().first);
            assertFalse(shadowOf(wm).isNetworkEnabled(7));
            assertEquals(7, status.getOldNetId());
            assertTrue(wm.getConfiguredNetworks().isEmpty());

            // none saved: the Wi-Fi settings open and the page is asked to tell the user
            app.web().stationWifi(ActAPManager.CONNECTAPFLOWTYPE, "familystation-C", "");
            flow = status.getRunAPManagerThread();
            // The flow tells the page through onNotificationGCM with type turntosetting; the
            // search polls the JavaScript log for up to ten units of TestApp.idleUntil.
            assertTrue(TestApp.idleUntil(() -> TestApp.jsStatements().stream()
                    .anyMatch(js -> js.startsWith("onNotificationGCM(") && js.contains("\"type\":\"turntosetting\"")), 10));
            Intent settings = shadowOf(app.activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
            // Because the flow handed off to the Wi-Fi settings, no old network was recorded: -1.
            assertEquals(-1, status.getOldNetId());
        } finally {
            // Quits only the looper running on the flow's thread, so the join below can end.
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper.getThread() == flow)
                    looper.quit(); // the flow waits in Looper.loop() after asking the page
            if (flow != null)
                flow.join(5000);
            app.stop();
        }
    }

    @Test
    public void reconnectOldNetwork() throws Exception {
        TestApp app = TestApp.start(false);
        try {
            joined("familystation-A", 2);
            // The remembered id is set directly, standing for an earlier station join; the flow
            // must re-enable network 7 while the phone sits on network 2.
            FamilystationAPStatus.getInstance().setOldNetId(7);
            flow(app, ActAPManager.RECONNECTOLDNET, "", "");
            assertEquals(7, (int) shadowOf(wm).getLastEnabledNetwork().first);
            assertTrue(shadowOf(wm).isNetworkEnabled(7));
        } finally {
            app.stop();
        }
    }

    @Test
    public void connectToSavedStation() throws Exception {
        TestApp app = TestApp.start(false);
        try {
            FamilystationAPStatus status = FamilystationAPStatus.getInstance();
            APInfo station = ap("familystation-A", "[ESS]", 4, null);
            status.addInfoIntoList(station);
            // Saving looks the AP up by name in the scanned list, so the entry must be added
            // first.
            app.prefs().saveStationAP("familystation-A");
            joined("HomeNet", 7);
            flow(app, ActAPManager.CONNECTTOSTATIONAP, "", "");
            assertEquals(7, status.getOldNetId());
            assertEquals(4, (int) shadowOf(wm).getLastEnabledNetwork().first);

            // an open station AP without a network id is added and joined
            ShadowJoiningWifiManager.joins = true;
            // The same entry object is changed to have no network id, so the second flow has to
            // add and join a configuration instead of using id 4.
            station.setNetworkId(-1);
            flow(app, ActAPManager.CONNECTTOSTATIONAP, "", "");
            WifiConfiguration added = configNamed("familystation-A");
            assertNotNull(added);
            assertTrue(shadowOf(wm).isNetworkEnabled(added.networkId));
            assertFalse(shadowOf(wm).isNetworkEnabled(7));
        } finally {
            app.stop();
        }
    }

    @Test
    public void gatewayAndConnectType() throws Exception {
        TestApp.resetSingletons();
        // Built directly with the init flow type; only getGateWay and checkConnectType are called,
        // so the flow itself is never started.
        ActAPManager manager = new ActAPManager(null, ctx, wm, null, ActAPManager.INITFLOWTYPE);
        DhcpInfo dhcp = new DhcpInfo();
        // Read lowest byte first: C0, A8, 01, 01 give 192.168.1.1.
        dhcp.gateway = 0x0101A8C0; // lowest byte first
        shadowOf(wm).setDhcpInfo(dhcp);
        assertEquals("192.168.1.1", manager.getGateWay());
        dhcp = new DhcpInfo();
        // This DhcpInfo has no gateway (0), so the server address is used instead: C0, A8, 01, FE
        // give 192.168.1.254.
        dhcp.serverAddress = 0xFE01A8C0;
        shadowOf(wm).setDhcpInfo(dhcp);
        assertEquals("192.168.1.254", manager.getGateWay());

        network(ConnectivityManager.TYPE_WIFI, State.CONNECTED);
        network(ConnectivityManager.TYPE_MOBILE, State.DISCONNECTED);
        // Wi-Fi connected and mobile not gives TYPE_WIFI; the reverse below gives TYPE_MOBILE.
        assertEquals(ConnectivityManager.TYPE_WIFI, manager.checkConnectType());
        network(ConnectivityManager.TYPE_WIFI, State.DISCONNECTED);
        network(ConnectivityManager.TYPE_MOBILE, State.CONNECTED);
        assertEquals(ConnectivityManager.TYPE_MOBILE, manager.checkConnectType());
    }

    @Test
    public void settingsKeptAndRestoredOnStart() throws Exception {
        TestApp app = TestApp.start(false);
        try {
            APInfo station = ap("familystation-A", "[ESS]", 4, null);
            station.setApIp("127.0.0.1");
            station.setApMac("aa:aa:aa:aa:aa:01");
            FamilystationAPStatus.getInstance().addInfoIntoList(station);
            app.prefs().saveStationAP("familystation-A");
            // User type 1 with a password; per the plugin, StatusManager gets the password, an
            // UNKNOWNSTATUS status and the type at once.
            app.prefs().setGroupPassword("family-pw", 1);
            StatusManager sm = StatusManager.getInstance();
            assertEquals(Arrays.asList("family-pw", StatusManager.UNKNOWNSTATUS, 1, station),
                    Arrays.asList(sm.getGroupPassword(), sm.getGroupPasswordStatus(), sm.getUserType(),
                            FamilystationAPStatus.getInstance().getSavedApInfo()));
            // what the app records itself
            SharedPreferencesUtility saved = new SharedPreferencesUtility(ctx);
            // The password status and the encrypted-file count are written straight to
            // preferences, as the app records them itself, to check they are read back on start.
            saved.setGroupPasswordStatus(StatusManager.TRUESTATUS);
            saved.setEncryptedDownloadedFileNum(1);

            // Dropping the singletons forces launch to rebuild them from the preferences.
            TestApp.resetSingletons();
            app.launch();
            sm = StatusManager.getInstance();
            assertEquals("family-pw", sm.getGroupPassword());
            assertEquals(StatusManager.TRUESTATUS, sm.getGroupPasswordStatus());
            assertEquals(1, sm.getUserType());
            assertEquals(1, FamilyActivity.encryptedDownloadedFileNum);
            APInfo restored = FamilystationAPStatus.getInstance().getSavedApInfo();
            // The rebuilt AP is checked by these four fields: name, IP, MAC and network id.
            assertEquals(Arrays.asList("familystation-A", "127.0.0.1", "aa:aa:aa:aa:aa:01", 4),
                    Arrays.asList(restored.getApName(), restored.getApIp(), restored.getApMac(), restored.getNetworkId()));

            // forgotten: gone now and on the next start
            app.prefs().forgetStationAP();
            assertNull(FamilystationAPStatus.getInstance().getSavedApInfo());
            assertNull(saved.getAPInfo());
        } finally {
            app.stop();
        }
    }

    @Test
    public void freshStartHasNoGroupPassword() throws Exception {
        TestApp app = TestApp.start(false);
        try {
            StatusManager sm = StatusManager.getInstance();
            assertNull(sm.getGroupPassword());
            assertEquals(StatusManager.UNKNOWNSTATUS, sm.getGroupPasswordStatus());
            // Without a saved group, the user type is -1 and the downloaded encrypted-file count
            // is 0.
            assertEquals(-1, sm.getUserType());
            assertEquals(0, FamilyActivity.encryptedDownloadedFileNum);
            assertNull(FamilystationAPStatus.getInstance().getSavedApInfo());
        } finally {
            app.stop();
        }
    }
}
