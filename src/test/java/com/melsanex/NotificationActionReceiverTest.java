package com.melsanex;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import tripapi.TripApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionReceiverTest {
    private static final String BUTTONS = "{\"actions\":[{\"title\":\"Cancel\",\"action\":\"cancel\"},"
            + "{\"title\":\"Retry\",\"action\":\"retry\"},{\"title\":\"Coming\",\"action\":\"coming\"},"
            + "{\"title\":\"Reply\",\"action\":\"reply\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final TripApi api = route();

    private static TripApi route() {
        try {
            return TripApi.route("app.rideapp.example");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** Posts the trip notification from a push message, as the messaging service does. */
    private Notification post(String tripAction, String actions) {
        Bundle data = new Bundle();
        data.putString("trip", "{\"id\":\"42\",\"user_token\":\"rider-token\""
                + (tripAction == null ? "" : ",\"action\":\"" + tripAction + "\"") + "}");
        data.putString("body", "Your trip");
        if (actions != null) {
            data.putString("actions", actions);
        }
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    /** Sends a notification's PendingIntent as the system does, with what the rider typed, if anything. */
    private void press(Notification.Action button, PendingIntent tap, String typed) throws Exception {
        Intent fillIn = new Intent();
        if (typed != null) {
            Bundle results = new Bundle();
            results.putCharSequence("key_text_reply", typed);
            RemoteInput.addResultsToIntent(button.getRemoteInputs(), fillIn, results);
        }
        (button != null ? button.actionIntent : tap).send(app, 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        T result = value.get();
        while ((result == null || Boolean.FALSE.equals(result)) && System.nanoTime() < deadline) {
            Thread.sleep(20);
            result = value.get();
        }
        return result;
    }

    private boolean shown() {
        return app.getSystemService(NotificationManager.class).getActiveNotifications().length > 0;
    }

    @Test
    public void cancelAndRetryButtonsPatchTheTripAndClearTheNotification() throws Exception {
        press(post(null, BUTTONS).actions[0], null, null);
        TripApi.Trip trip = await(() -> api.trip("42"));
        assertTrue(trip.cancelled);
        assertTrue(trip.notification);
        assertEquals("rider-token", trip.authToken);
        assertFalse(shown());

        press(post(null, BUTTONS).actions[1], null, null);
        assertEquals(1, (int) await(() -> api.trip("42").retries > 0 ? api.trip("42").retries : null));
        assertFalse(shown());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void comingAndTypedReplyReachTheDriver() throws Exception {
        press(post(null, BUTTONS).actions[2], null, null);
        press(post(null, BUTTONS).actions[3], null, "At the gate & waiting");
        assertEquals(List.of("coming", "reply: At the gate & waiting"),
                await(() -> api.trip("42") != null && api.trip("42").messages.size() == 2 ? api.trip("42").messages : null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tappedComingOrRetryIsSentThenBringsTheAppForward() throws Exception {
        press(null, post("coming", null).contentIntent, null);
        Intent forward = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(List.of("coming_click"), api.trip("42").messages);
        assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());

        press(null, post("retry", null).contentIntent, null);
        assertNotNull(await(() -> shadowOf(app).getNextStartedActivity()));
        assertEquals(1, api.trip("42").retries);
    }

    @Test
    public void tappedLoadingUnknownOrReplyOnlyBringsTheAppForward() throws Exception {
        for (String clickAction : new String[]{null, "arrived", "reply"}) {
            press(null, post(clickAction, null).contentIntent, null);
            Intent forward = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, forward.getFlags());
            assertTrue(shown());
        }
        Thread.sleep(200);
        assertNull(api.trip("42"));
    }
}
