/*
 * Launcher-style smoke test: TestApp.start(true) brings the app up against the local station, then
 * checks that the page loaded index.html from assets, the database file exists and the three
 * manager threads are alive. It also checks that the station URL and a token were stored, lets the
 * app run, and stops it in finally.
 */
package com.pelvarix.familycloudseafile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obrenor.seadroid2.data.FamilyCloudDBHelper;
import com.pelvarix.familycloudseafile.utility.StatusManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as the launcher would, against the Seafile stand-in on 127.0.0.1,
 * lets it run and prints its log.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyActivityStartTest {

    @Test
    public void appStarts() throws Exception {
        ShadowLog.stream = System.out;
        TestApp app = TestApp.start(true);
        try {
            assertEquals("file:///android_asset/www/index.html", shadowOf(app.page()).getLastLoadedUrl());
            assertTrue(new File(FamilyCloudDBHelper.getDatabaseHelper().getReadableDatabase().getPath()).exists());
            StatusManager sm = StatusManager.getInstance();
            assertTrue(sm.getRunImageManger().isAlive());
            assertTrue(sm.getRunUploadImageManger().isAlive());
            assertTrue(sm.getRunSeaImageManger().isAlive());
            assertEquals(app.station.getUrl(), sm.getWanIP());
            assertNotNull(sm.getToken());
            assertNotNull(app.activity.obrenorClient);
            // The pause lets the background threads run and log before the app stops.
            Thread.sleep(3000);
        } finally {
            app.stop();
        }
    }
}
