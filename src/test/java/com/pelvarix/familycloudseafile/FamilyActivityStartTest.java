package com.pelvarix.familycloudseafile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obrenor.seadroid2.data.FamilyCloudDBHelper;
import com.pelvarix.familycloudseafile.utility.StatusManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.seafile.SeafileStandIn;

/**
 * Starts the app as the launcher would, against the Seafile stand-in on 127.0.0.1,
 * lets it run a few seconds and prints its log.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyActivityStartTest {

    @Test
    public void appStarts() throws Exception {
        ShadowLog.stream = System.out;
        SeafileStandIn station = new SeafileStandIn("admin@cloudhost.example", "password",
                Files.createTempDirectory("station").toFile(), 0);
        station.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(FamilyActivity.SERVERIP_KEY, station.getUrl()).commit();
            FamilyActivity activity = Robolectric.buildActivity(FamilyActivity.class).setup().get();

            WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
            assertTrue(new File(FamilyCloudDBHelper.getDatabaseHelper().getReadableDatabase().getPath()).exists());
            StatusManager sm = StatusManager.getInstance();
            assertTrue(sm.getRunImageManger().isAlive());
            assertTrue(sm.getRunUploadImageManger().isAlive());

            for (int i = 0; i < 100 && sm.getRunSeaImageManger() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertEquals(station.getUrl(), sm.getWanIP());
            assertNotNull(sm.getToken());
            assertNotNull(activity.obrenorClient);
            assertTrue(sm.getRunSeaImageManger().isAlive());
        } finally {
            station.stop();
        }
    }
}
