/*
 * Turns incoming Firebase Cloud Messaging data messages into system notifications, but only when
 * another app's activity is on top. onMessageReceived reads the type, sender, post key and scroll
 * value from the message data. It picks the text for that type and calls buildNotification, which
 * sets the screen a tap opens with the main activity beneath it. The notification is then posted
 * under an id taken from the message's send time. The type codes match those of the in-app
 * notification list.
 */
package com.daldaza.rankzone.others;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.daldaza.rankzone.R;
import com.daldaza.rankzone.activities.comments;
import com.daldaza.rankzone.activities.drafts;
import com.daldaza.rankzone.activities.likes;
import com.daldaza.rankzone.activities.main;
import com.daldaza.rankzone.activities.share_post_tabs;
import com.daldaza.rankzone.activities.user_profile;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class notifications_receiver extends FirebaseMessagingService {

    /**
     * The text shown is name followed by describe with nothing in between, so callers pass a name
     * with a trailing space, or "" when there is no sender. Only the types in the switch below get
     * a destination. requestCode keys the tap's pending intent, so each notification keeps its own.
     */
    private NotificationCompat.Builder buildNotification(String type, String uid, String name,String describe,int scroll,String postKey,int requestCode) {
        // Auto-cancel removes the notification once tapped; the title is always the app name and
        // the sound is the device's default notification sound.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.notification_icon).setAutoCancel(true).setContentTitle(this.getResources().getString(R.string.app_name)).setContentText(name + describe).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Intent destinationIntent = null;
        switch (type) {
            case "f" :
                destinationIntent = new Intent(this, user_profile.class);
                destinationIntent.putExtra("uid", uid);
                break;

            case "l" :
                destinationIntent = new Intent(this, likes.class);
                destinationIntent.putExtra("key", postKey);
                destinationIntent.putExtra("scroll", scroll);
                break;

            case "c" :
                destinationIntent = new Intent(this, comments.class);
                destinationIntent.putExtra("key", postKey);
                destinationIntent.putExtra("scroll", scroll);
                destinationIntent.putExtra("uid", uid);
                break;

            case "a" :
                destinationIntent = new Intent(this, share_post_tabs.class);
                break;

            case "d" :
                destinationIntent = new Intent(this, drafts.class);
                // The drafts and main destinations get marker extras, "drafts" and "noti", which
                // the opened activity can check.
                destinationIntent.putExtra("drafts", "drafts");
                break;

            case "o" :
                destinationIntent = new Intent(this, main.class);
                destinationIntent.putExtra("noti", "noti");
                break;
        }
        // Back stack: main activity below the destination
        Intent startFromMain = new Intent(this, main.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(startFromMain);
        stackBuilder.addNextIntent(destinationIntent);
        // Each notification passes its own id as the request code, so FLAG_CANCEL_CURRENT replaces
        // only the pending intent of the notification it replaces, and this tap carries the extras
        // just set.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_CANCEL_CURRENT);
        return builder.setContentIntent(pendingIntent);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // While the app is on top nothing is posted here, and the message is not kept for later.
        if (!isAppForeground()) {
            Map data = message.getData();

            String type = (String) data.get("type");
            String uid = (String) data.get("uid");
            String username = (String) data.get("username");
            String post_key = (String) data.get("post_key");
            String scroll_post = (String) data.get("scroll");

            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // getSentTime is in milliseconds and the cast keeps only its low 32 bits, so the id
            // may be negative. Two messages sent in the same millisecond share an id, and the
            // later one replaces the earlier.
            int notificationID = (int) message.getSentTime();

            // Types not listed below post nothing.
            switch (type) {
                case "f" :
                    // A follow has no list position or post, so -1 and null are passed; the
                    // profile screen only needs the uid.
                    NotificationCompat.Builder followBuilder = buildNotification("f",uid,username + " ",getResources().getString(R.string.noti_follow),-1,null,notificationID);
                    Notification follow = followBuilder.build();
                    notificationManager.notify(notificationID, follow);
                    break;

                case "l" :
                    // The scroll field arrives as text and Integer.valueOf parses it, so it must
                    // hold an integer or this throws NumberFormatException. The likes screen needs
                    // no uid, so null is passed.
                    NotificationCompat.Builder likeBuilder = buildNotification("l",null,username + " ",getResources().getString(R.string.noti_like),Integer.valueOf(scroll_post),post_key,notificationID);
                    Notification like = likeBuilder.build();
                    notificationManager.notify(notificationID, like);
                    break;

                case "c" :
                    NotificationCompat.Builder commentBuilder = buildNotification("c",uid,username + " ",getResources().getString(R.string.noti_comment),Integer.valueOf(scroll_post),post_key,notificationID);
                    Notification comment = commentBuilder.build();
                    notificationManager.notify(notificationID, comment);
                    break;

                case "a" :
                    // App-sent types pass an empty name, so the text is just the description.
                    NotificationCompat.Builder postBuilder = buildNotification("a","rankzone","",getResources().getString(R.string.noti_add_post),-1,null,notificationID);
                    Notification post = postBuilder.build();
                    notificationManager.notify(notificationID, post);
                    break;

                case "d" :
                    NotificationCompat.Builder draftBuilder = buildNotification("d","rankzone","",getResources().getString(R.string.noti_draft),-1,null,notificationID);
                    Notification draft = draftBuilder.build();
                    notificationManager.notify(notificationID, draft);
                    break;

                case "o" :
                    // The "o" text comes from the message itself, in the device language, from
                    // desc_ar or desc_en.
                    if (Locale.getDefault().getLanguage().equals("ar")) {
                        NotificationCompat.Builder optionsBuilder = buildNotification("o", "rankzone", "", (String) data.get("desc_ar"), -1, "", notificationID);
                        Notification options = optionsBuilder.build();
                        notificationManager.notify(notificationID, options);
                    } else {
                        NotificationCompat.Builder optionsBuilder = buildNotification("o", "rankzone", "", (String) data.get("desc_en"), -1, "", notificationID);
                        Notification options = optionsBuilder.build();
                        notificationManager.notify(notificationID, options);
                    }
                    break;
            }
        }
    }

    /**
     * Checks only the most recent task. An empty list counts as background, and otherwise the
     * result is whether that task's top activity belongs to this package, with case ignored.
     */
    protected boolean isAppForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return false;
        }
        return tasks.get(0).topActivity.getPackageName().equalsIgnoreCase(getPackageName());
    }
}
