package com.pelvarix.snapshare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvarix.familycloudseafile.R;
import com.pelvarix.familycloudseafile.SnapPhotoActivity;
import com.pelvarix.familycloudseafile.SnapPhotoBroadcast;
import com.pelvarix.familycloudseafile.TestApp;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.snapshare.channelmanager.ChannelManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** AirChat: photos beamed in UDP slices between the app and the test, playing the other phone, on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AirChatTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final int D = SenderBroadcast.DATAGRAM_MAX_SIZE;
    private static final String THIS_PHONE = "phone-a";
    private TestApp app;

    @Before
    public void startApp() throws Exception {
        if (SenderBroadcast.PORT == 4444) { // statics live as long as the class: a free port, once
            try (DatagramSocket s = new DatagramSocket(0, LOOPBACK)) { SenderBroadcast.PORT = s.getLocalPort(); }
        }
        SenderBroadcast.IP_ADDRESS = "127.0.0.1"; // every second resend request goes there
        SenderBroadcast.RESEND_TIMES = 0; // sendOneFile: one pass, no pause after it
        SenderBroadcast.SLEEP_BETWEEN_RETRY_MILLIS = 0;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, THIS_PHONE);
        app = TestApp.start(false);
        PreferenceManager.getDefaultSharedPreferences(app.activity).edit().putString("airchat_peer", "127.0.0.1").commit();
    }

    @After
    public void stopApp() throws Exception {
        app.stop();
        ChannelManager.SetChannelID(0);
        Field f = ReceiverBroadcast.class.getDeclaredField("mBroadcastSocket"); // closing it ends the receiver
        f.setAccessible(true);
        ((DatagramSocket) f.get(null)).close();
        f.set(null, null);
    }

    @Test
    public void jpegSentBySendOneFileIsSavedShownAndDeletedAfterFiveSeconds() throws Exception {
        KeyguardManager km = (KeyguardManager) app.activity.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(km).setinRestrictedInputMode(true); // locked: the photo opens in SnapPhotoActivity
        StatusManager.getInstance().setHwId("phone-b"); // the other phone beams it from its page
        app.web().beamPhoto(jpegFile(1));
        awaitShown(1);
        File saved = new File(shown().get(0));
        byte[] got = Files.readAllBytes(saved.toPath());
        assertTrue(got.length > D); // two slices
        assertEquals(DataManager.getExternalTempDirectory() + "/airChat_" + Sender.MD5_Hash(got) + ".jpg", saved.getPath());
        assertEquals(800, BitmapFactory.decodeByteArray(got, 0, got.length).getWidth()); // sent at half size

        Intent[] open = new Intent[1];
        assertTrue(TestApp.idleUntil(() -> (open[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5));
        assertEquals(saved.getPath(), open[0].getStringExtra("imagePath"));
        SnapPhotoActivity shows = Robolectric.buildActivity(SnapPhotoActivity.class, open[0]).setup().get();
        ImageView view = shows.findViewById(R.id.snapImageView);
        assertEquals(800, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(saved.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(saved.exists());
        assertTrue(shows.isFinishing());
    }

    @Test
    public void gifIsShownThroughGifDecoderView() throws Exception {
        // two 1x1 frames, white then black, looping
        byte[] gif = new BigInteger("0147494638396101000100800000ffffff00000021ff0b4e45545343415045322e300301000000"
                + "21f904000a0000002c000000000100010000020244010021f904000a0000002c0000000001000100000202"
                + "4c01003b", 16).toByteArray();
        gif = Arrays.copyOfRange(gif, 1, gif.length);
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
            for (byte[] s : slices(21, info(gif, "gif", "phone-b"), gif))
                send(peer, s);
        }
        awaitShown(1);
        File saved = new File(shown().get(0));
        assertTrue(saved.getName().endsWith(".gif"));
        assertArrayEquals(gif, Files.readAllBytes(saved.toPath()));
        assertTrue(TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5)); // unlocked: a dialog
        Dialog box = ShadowDialog.getLatestDialog();
        assertTrue(find(box.getWindow().getDecorView()).getDrawable() instanceof AnimatedImageDrawable);

        Intent open = new Intent(app.activity, SnapPhotoActivity.class).putExtra("imagePath", saved.getPath());
        SnapPhotoActivity shows = Robolectric.buildActivity(SnapPhotoActivity.class, open).setup().get();
        assertTrue(find(shows.getWindow().getDecorView()).getDrawable() instanceof AnimatedImageDrawable);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(saved.exists());
        assertFalse(box.isShowing());
    }

    @Test
    public void protocolHeaderReadsWhatSendOneFileWrites() throws Exception {
        int port = SenderBroadcast.PORT;
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
            SenderBroadcast.PORT = peer.getLocalPort(); // the test is the peer
            String photo = jpegFile(2);
            new Thread(() -> app.web().beamPhoto(photo)).start();
            peer.setSoTimeout(3000);
            JSONObject info = null;
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            int session = 0;
            for (int k = 0; k < 6; k++) { // the info and the picture in two slices, each slice sent twice
                DatagramPacket dp = new DatagramPacket(new byte[70000], 70000);
                peer.receive(dp);
                assertEquals(SenderBroadcast.UDP_MAX_SIZE, dp.getLength());
                ProtocolHeader h = new ProtocolHeader(dp.getData());
                session = k == 0 ? h.session : session;
                assertTrue(session > 0 && h.session == session && h.slices == 3 && h.maxPacketSize == D && h.slice == k / 2);
                assertEquals(k < 2 ? Sender.SESSION_START : k < 4 ? 0 : Sender.SESSION_END, h.sessionFlag);
                assertEquals(k < 2 ? Sender.SESSION_DATA_JSON_STR : 0, h.dataType);
                if (k == 0)
                    info = new JSONObject(new String(dp.getData(), Sender.HEADER_SIZE, h.size));
                else if (k % 2 == 0)
                    image.write(dp.getData(), Sender.HEADER_SIZE, h.size);
            }
            assertEquals(image.size(), info.getInt("size"));
            assertEquals(Sender.MD5_Hash(image.toByteArray()), info.getString("hashMd5"));
            assertEquals("jpg", info.getString("fileType"));
            assertEquals(THIS_PHONE, info.getString("userID"));
        } finally {
            SenderBroadcast.PORT = port;
        }
    }

    @Test
    public void missingSliceIsAskedForAgainAndSavedPhotoShownWithoutAsking() throws Exception {
        byte[] photo = jpeg(320, 300, 3);
        JSONObject info = info(photo, "jpg", "phone-b");
        List<byte[]> session = slices(7, info, photo);
        assertEquals(3, session.size());
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK); DatagramSocket ctl = new DatagramSocket(Sender.CTL_PORT, LOOPBACK)) {
            send(peer, session.get(0));
            send(peer, session.get(1)); // the last slice is lost
            ctl.setSoTimeout(3000);
            DatagramPacket ask = new DatagramPacket(new byte[2000], 2000);
            ctl.receive(ask);
            ProtocolHeader h = new ProtocolHeader(ask.getData());
            assertEquals(7, h.session);
            JSONObject request = new JSONObject(new String(ask.getData(), Sender.HEADER_SIZE, h.size));
            assertEquals("[2]", request.getJSONArray("resendSlices").toString());
            assertEquals(info.getString("hashMd5"), request.getString("hashMd5"));
            assertTrue(shown().isEmpty());
            send(peer, session.get(2));
            awaitShown(1);
            File saved = new File(shown().get(0));
            assertEquals("airChat_" + info.getString("hashMd5") + ".jpg", saved.getName());
            assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));

            List<byte[]> again = slices(8, info, photo); // the same photo again, its last slice lost
            send(peer, again.get(0));
            send(peer, again.get(1));
            awaitShown(2);
            assertEquals(saved.getPath(), shown().get(1));
            ctl.setSoTimeout(100);
            assertThrows(SocketTimeoutException.class, () -> ctl.receive(ask));
        }
    }

    @Test
    public void otherChannelsAndOwnPhotosAreNotShown() throws Exception {
        ChannelManager.SetChannelID(3);
        byte[] other = jpeg(40, 30, 4), own = jpeg(40, 30, 5), mine = jpeg(40, 30, 6);
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
            for (byte[] s : slices(11, info(other, "jpg", "phone-b").put("channelID", 5), other))
                send(peer, s);
            for (byte[] s : slices(12, info(own, "jpg", THIS_PHONE), own))
                send(peer, s);
            for (byte[] s : slices(13, info(mine, "jpg", "phone-b").put("channelID", 3), mine))
                send(peer, s);
        }
        awaitShown(1); // the receiver takes them in turn: the two before are done
        assertEquals(Receiver.checkFileAlreadySaved(Sender.MD5_Hash(mine), "jpg"), shown().get(0));
        assertNull(Receiver.checkFileAlreadySaved(Sender.MD5_Hash(other), "jpg"));
        assertNotNull(Receiver.checkFileAlreadySaved(Sender.MD5_Hash(own), "jpg")); // saved, not shown
    }

    @Test
    public void twoSendersWithTheSameSessionNumberAreKeptApart() throws Exception {
        SessionManager sessions = new SessionManager();
        InetAddress a = LOOPBACK, b = InetAddress.getByName("::1"); // two phones; nothing is sent to them
        byte[] pa = jpeg(320, 300, 7), pb = jpeg(320, 300, 8);
        List<byte[]> sa = slices(9, info(pa, "jpg", "phone-b"), pa), sb = slices(9, info(pb, "jpg", "phone-c"), pb);
        for (int i = 0; i < 3; i++) {
            sessions.handleReceivedPacket(new DatagramPacket(sa.get(i), sa.get(i).length, a, 4000));
            sessions.handleReceivedPacket(new DatagramPacket(sb.get(i), sb.get(i).length, b, 4000));
        }
        assertEquals(2, shown().size());
        assertArrayEquals(pa, Files.readAllBytes(new File(shown().get(0)).toPath()));
        assertArrayEquals(pb, Files.readAllBytes(new File(shown().get(1)).toPath()));
    }

    @Test
    public void sessionsWithoutInfoOrWithASliceBeyondTheCountLeaveTheReceiverListening() throws Exception {
        byte[] lost = jpeg(320, 300, 9), bare = jpeg(40, 30, 10), cut = jpeg(320, 300, 11), next = jpeg(40, 30, 12);
        List<byte[]> noInfo = slices(14, info(lost, "jpg", "phone-b"), lost), tail = slices(16, info(cut, "jpg", "phone-b"), cut);
        byte[] one = slices(15, info(bare, "jpg", "phone-b"), bare).get(1); // no info slice: the picture alone, slice 0 of 1
        one[0] = (byte) (Sender.SESSION_START | Sender.SESSION_END);
        one[3] = 1;
        one[7] = 0;
        noInfo.get(1)[0] = (byte) Sender.SESSION_START; // no info slice: two picture slices, the second lost
        noInfo.get(1)[3] = 2;
        noInfo.get(1)[7] = 0;
        byte[] beyond = Arrays.copyOf(tail.get(2), Sender.HEADER_SIZE); // the empty slice after the last one
        beyond[0] = (byte) Sender.SESSION_END;
        beyond[7] = 3;
        beyond[8] = beyond[9] = 0;
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
            send(peer, noInfo.get(1));
            Thread.sleep(1500); // the receiver waits for the second slice, then gives up
            send(peer, one);
            send(peer, tail.get(0));
            send(peer, beyond); // slice 2 lost, the one after it comes
            for (byte[] s : slices(17, info(next, "jpg", "phone-b"), next))
                send(peer, s);
        }
        awaitShown(2);
        assertArrayEquals(bare, Files.readAllBytes(new File(shown().get(0)).toPath()));
        assertEquals(Receiver.checkFileAlreadySaved(Sender.MD5_Hash(next), "jpg"), shown().get(1));
    }

    private static GifDecoderView find(View v) {
        if (v instanceof GifDecoderView)
            return (GifDecoderView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (find(((ViewGroup) v).getChildAt(i)) != null)
                return find(((ViewGroup) v).getChildAt(i));
        return null;
    }

    private static void awaitShown(int n) throws Exception {
        assertTrue(TestApp.idleUntil(() -> shown().size() >= n, 5));
        assertEquals(n, shown().size());
    }

    /** the pictures the receiver handed to SnapPhotoBroadcast */
    private static List<String> shown() {
        List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < all.size(); i++)
            if (SnapPhotoBroadcast.class.getName().equals(all.get(i).getComponent().getClassName()))
                out.add(all.get(i).getStringExtra("img"));
        return out;
    }

    /** a noisy picture: its JPEG is big */
    private static byte[] jpeg(int w, int h, long seed) {
        Random r = new Random(seed);
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++)
            px[i] = 0xff000000 | r.nextInt(0x1000000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static String jpegFile(long seed) throws Exception {
        File photo = File.createTempFile("snap", ".jpg");
        Files.write(photo.toPath(), jpeg(1600, 1200, seed));
        return photo.getPath();
    }

    private static JSONObject info(byte[] payload, String type, String user) throws Exception {
        return new JSONObject().put("fileType", type).put("hashMd5", Sender.MD5_Hash(payload))
                .put("size", payload.length).put("userID", user);
    }

    /** a session as another phone sends it: the info JSON, then the payload in DATAGRAM_MAX_SIZE pieces */
    private static List<byte[]> slices(int session, JSONObject info, byte[] payload) {
        int n = (payload.length + D - 1) / D + 1;
        List<byte[]> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            byte[] body = i == 0 ? info.toString().getBytes()
                    : Arrays.copyOfRange(payload, (i - 1) * D, Math.min(i * D, payload.length));
            int flags = i == 0 ? Sender.SESSION_START | Sender.SESSION_DATA_JSON_STR : i == n - 1 ? Sender.SESSION_END : 0;
            int[] h = { flags, session, n >> 8, n, D >> 8, D, i >> 8, i, body.length >> 8, body.length };
            byte[] s = Arrays.copyOf(new byte[Sender.HEADER_SIZE], Sender.HEADER_SIZE + body.length);
            for (int k = 0; k < h.length; k++)
                s[k] = (byte) h[k];
            System.arraycopy(body, 0, s, Sender.HEADER_SIZE, body.length);
            out.add(s);
        }
        return out;
    }

    private static void send(DatagramSocket from, byte[] slice) throws Exception {
        from.send(new DatagramPacket(slice, slice.length, LOOPBACK, SenderBroadcast.PORT));
        Thread.sleep(20);
    }
}
