/*
 * Robolectric tests of the notifications_receiver messaging service, driven by calling
 * onMessageReceived with RemoteMessage data maps. The first test sets the shadow ActivityManager's
 * running tasks to decide front or background. It then reads the posted notification's title, text
 * and the two intents saved in its content PendingIntent. The second test sends two comment pushes
 * with different post keys and checks that both notifications keep live taps.
 */
package com.daldaza.rankzone.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.daldaza.rankzone.activities.comments;
import com.daldaza.rankzone.activities.main;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J36: a pushed comment posts a notification that opens comments over main, only while the app is not in front. */
@RunWith(RobolectricTestRunner.class)
public class notifications_receiverTest {

    @Test
    public void commentPushOpensCommentsOverMainOnlyInTheBackground() {
        notifications_receiver service = Robolectric.setupService(notifications_receiver.class);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityManager activities = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
        Map<String, String> data = new HashMap<>();
        // Every data value is a string; the "3" under scroll comes back as the int 3 in the
        // comments intent.
        data.put("type", "c");
        data.put("uid", "bob");
        data.put("username", "bob");
        data.put("post_key", "k1");
        data.put("scroll", "3");

        // A running task whose top activity is main counts as the app in front, so no notification
        // is posted.
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = new ComponentName(service, main.class);
        shadowOf(activities).setTasks(Collections.singletonList(front));
        service.onMessageReceived(new RemoteMessage(data));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // With no tasks the app counts as in the background, and the push posts a notification.
        shadowOf(activities).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        service.onMessageReceived(new RemoteMessage(data));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("RankZone", shadowOf(notification).getContentTitle());
        assertEquals("bob commented on your post", shadowOf(notification).getContentText());
        // The saved intents form a back stack with main first and comments on top, so leaving
        // comments lands on main.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(main.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(comments.class.getName(), stack[1].getComponent().getClassName());
        assertEquals("k1", stack[1].getStringExtra("key"));
        assertEquals(3, stack[1].getIntExtra("scroll", -1));
        assertEquals("bob", stack[1].getStringExtra("uid"));
    }

    @Test
    public void twoCommentPushesEachKeepTheirOwnTap() throws Exception {
        notifications_receiver service = Robolectric.setupService(notifications_receiver.class);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // No tasks are set and no uid is sent here, and both pushes still post.
        for (String key : new String[]{"k1", "k2"}) {
            Map<String, String> data = new HashMap<>();
            data.put("type", "c");
            data.put("username", "bob");
            data.put("post_key", key);
            data.put("scroll", "0");
            service.onMessageReceived(new RemoteMessage(data));
            Thread.sleep(5); // the second is sent later
        }
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(2, shown.size());
        // If building the second push's PendingIntent had cancelled the first, isCanceled would be
        // true and the first tap would do nothing.
        for (Notification notification : shown) {
            assertFalse(shadowOf(notification.contentIntent).isCanceled());
        }
    }
}
