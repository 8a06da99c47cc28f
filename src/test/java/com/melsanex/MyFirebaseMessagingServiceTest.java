/*
 * Robolectric tests that feed MyFirebaseMessagingService data messages and inspect what it posts
 * through the shadow NotificationManager. A message carries a "trip" JSON string, a "body" text
 * and optionally an "actions" JSON. The tests check channel, texts, progress bar, tap intent
 * extras and action buttons, and which messages post nothing or clear notifications. receive() and
 * broadcast() are static so NotificationActionReceiverTest can reuse them to post notifications
 * and unwrap their PendingIntents.
 */
package com.melsanex;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * Left without its closing brace so callers can append fields and then "}". For example, TRIP
     * + "}" gives {"id":"42","user_token":"rider-token"}.
     */
    static final String TRIP = "{\"id\":\"42\",\"user_token\":\"rider-token\"";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * size() counts the notifications currently posted by the app.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));

    /** Hands the service a data message as the push server sends it; returns notification 0. */
    static Notification receive(String... keysAndValues) {
        // Arguments alternate key and value; an odd count throws on keysAndValues[i + 1]. With
        // ("trip", T, "body", B), i=0 stores trip and i=2 stores body.
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A new service instance is built for every message.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // Only id 0 is read; the replacement test shows that a later trip message overwrites it.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(0);
    }

    /** The intent that a notification's PendingIntent broadcasts to the receiver. */
    static Intent broadcast(PendingIntent pendingIntent) {
        // Fails the calling test unless the PendingIntent broadcasts to
        // NotificationActionReceiver; the saved intent carries the action and extras the receiver
        // will see.
        assertTrue(shadowOf(pendingIntent).isBroadcast());
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        assertEquals(NotificationActionReceiver.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void tripMessagePostsTheTripNotificationAndANewerOneReplacesIt() {
        Notification notification = receive("trip", TRIP + ",\"loading\":true}", "body", "Looking for a driver");
        assertEquals("fcm_default_channel", notification.getChannelId());
        assertEquals(app.getString(R.string.fcm_message), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Looking for a driver", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_ic_notification, notification.getSmallIcon().getResId());
        // Since Oreo the channel sounds and vibrates.
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel("fcm_default_channel");
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), channel.getSound());
        assertEquals(5, channel.getVibrationPattern().length);
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);
        // "loading":true in the trip turns on an indeterminate progress bar.
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        // A tap sends the trip id, the trip's user_token as auth_token, and "loading" as
        // click_action for a loading trip.
        Intent tap = broadcast(notification.contentIntent);
        assertEquals("42", tap.getStringExtra("trip_id"));
        assertEquals("rider-token", tap.getStringExtra("auth_token"));
        assertEquals("loading", tap.getStringExtra("click_action"));
        // Only a loading trip shows the progress bar.
        assertFalse(receive("trip", TRIP + "}").extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

        notification = receive("trip", TRIP + ",\"action\":\"coming\"}", "body", "Your driver is coming");
        // Still one notification: the "coming" message replaced the loading one instead of adding
        // to it.
        assertEquals(1, notifications.size());
        assertEquals("Your driver is coming", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("coming", broadcast(notification.contentIntent).getStringExtra("click_action"));

        // Without a trip, or with no "id" in it, nothing is posted.
        receive("body", "No trip");
        // Only an "id" key counts; a trip with just driver_id is ignored as well.
        receive("trip", "{\"user_token\":\"rider-token\"}", "body", "No id");
        receive("trip", "{\"driver_id\":\"7\",\"user_token\":\"rider-token\"}", "body", "No trip id");
        // The "coming" notification is still the one posted, as the same object.
        assertEquals(1, notifications.size());
        assertSame(notification, notifications.getNotification(0));
    }

    @Test
    public void removeNotificationsClearsTheAppsNotifications() {
        receive("trip", TRIP + "}", "body", "Looking for a driver");
        // A trip action of remove_notifications takes the count from one to zero.
        receive("trip", TRIP + ",\"action\":\"remove_notifications\"}", "body", "Trip over");
        assertEquals(0, notifications.size());
    }

    @Test
    public void actionsBecomeButtonsAndReplyGetsAnInlineTextField() {
        // Each entry in "actions" becomes a button, in order, and its "action" string becomes the
        // broadcast intent's action.
        Notification notification = receive("trip", TRIP + "}", "body", "Driver found",
                "actions", "{\"actions\":[{\"title\":\"Cancel trip\",\"action\":\"cancel\"},"
                        + "{\"title\":\"Message driver\",\"action\":\"reply\"}]}");
        assertFalse(notification.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertEquals(2, notification.actions.length);

        Notification.Action cancel = notification.actions[0];
        assertEquals("Cancel trip", cancel.title);
        assertNull(cancel.getRemoteInputs());
        Intent cancelIntent = broadcast(cancel.actionIntent);
        assertEquals("cancel", cancelIntent.getAction());
        assertEquals("42", cancelIntent.getStringExtra("trip_id"));
        assertEquals("rider-token", cancelIntent.getStringExtra("auth_token"));

        Notification.Action reply = notification.actions[1];
        assertEquals("Message driver", reply.title);
        // Only the reply button gets a RemoteInput, keyed key_text_reply and labelled with the
        // button's title.
        assertEquals("key_text_reply", reply.getRemoteInputs()[0].getResultKey());
        assertEquals("Message driver", reply.getRemoteInputs()[0].getLabel());
        assertEquals("reply", broadcast(reply.actionIntent).getAction());
    }
}
