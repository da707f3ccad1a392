/*
 * Posts a reminder notification when a broadcast with COMMENTNOTIFICATION_ACTION arrives. It asks
 * FamilyCloudDBHelper for a count of recent media and reads location names from the list passed
 * into that call. It then builds a title naming the count and up to three locations, or picks one
 * of two fixed reminder texts when the count is zero. Tapping the notification opens
 * FamilyActivity with the CommentCheck extra.
 */
package com.pelvarix.familycloudseafile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obrenor.seadroid2.data.FamilyCloudDBHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

public class CommentNotificationReceiver extends BroadcastReceiver {

    public static String COMMENTNOTIFICATION_ACTION = "com.pelvarix.familycloudseafile.commentnotification";
    /**
     * The id is fixed, so each new notification replaces the one posted by the previous broadcast.
     */
    public static int notify_id = 21811;

    public CommentNotificationReceiver() {
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // 判断此广播是不是我们期待的
        if (!COMMENTNOTIFICATION_ACTION.equals(intent.getAction()))
            return;
        Log.v("commentnotification", "received comment notification");

        // start of the period: one week back
        Calendar cldr = Calendar.getInstance();
        cldr.add(Calendar.WEEK_OF_YEAR, -1);
        Log.v("commentnotification", "start date: " + cldr.getTime().toString());
        FamilyCloudDBHelper db = FamilyCloudDBHelper.getDatabaseHelper();
        LinkedList<String> local = new LinkedList<String>();
        // The returned count decides which message branch is used; local is passed into the call
        // and read afterwards as location names.
        int recentphotos = db.getLatestMedia(System.currentTimeMillis(), 7, 3, local);

        String locs = null;
        int lc = 0;
        // Joins at most three names with commas: for example, [A, B, C, D] gives "A,B,C". An empty
        // first name leaves locs empty, so the next name starts the list again.
        for (String l : local) {
            if (lc >= 3)
                break;
            lc++;
            if (StringUtils.isEmpty(locs)) {
                locs = l;
                continue;
            }
            locs += ("," + l);
        }
        String notiTitle = null;
        String notiContent = null;
        if (recentphotos > 0) {
            notiTitle = "本周您的相册中有" + recentphotos + "张拍摄";
            if (!StringUtils.isEmpty(locs)) {
                notiTitle += ("于" + locs);
            }
            notiTitle += "的照片";
            notiContent = "是否前去标注下？";
        } else {
            Date date = new Date();
            // Seeding with the current time and drawing nextInt(2) picks either text with roughly
            // equal chance.
            Random r = new Random(date.getTime());
            if (r.nextInt(2) == 0) {
                notiTitle = "我们离回忆太近，离自由太远";
                notiContent = "要去回忆下老照片么？";
            } else {
                notiTitle = "有时候念念不忘，只是爱上回忆";
                notiContent = "要去回忆下老照片么？";
            }
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(FamilyActivity.app)
                .setSmallIcon(R.drawable.notifiicon1).setContentTitle(notiTitle)
                .setContentText(notiContent).setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        Intent resultIntent = new Intent(FamilyActivity.app, FamilyActivity.class);
        resultIntent.putExtra("CommentCheck", "CommentCheck");
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each broadcast.
        PendingIntent contentIntent = PendingIntent.getActivity(FamilyActivity.app, 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);
        NotificationManager mNotificationManager = (NotificationManager) FamilyActivity.app
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notify_id, mBuilder.getNotification());

    }

}
