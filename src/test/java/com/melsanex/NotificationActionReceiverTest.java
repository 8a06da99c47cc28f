/*
 * Robolectric tests that post notifications through MyFirebaseMessagingServiceTest.receive, send
 * their PendingIntents as the system would, and check what NotificationActionReceiver does next.
 * They look at which requests reach a local trip API, whether the notification is cleared and
 * whether MainActivity is started. Before each test a fresh TripApi is routed for the app's host,
 * and after it the API is stopped. Request results arrive asynchronously, so they are polled with
 * await.
 */
package com.melsanex;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import tripapi.TripApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionReceiverTest {
    /**
     * Button order fixes the indices used below: actions[0] cancel, [1] retry, [2] coming, [3]
     * reply.
     */
    private static final String BUTTONS = "{\"actions\":[{\"title\":\"Cancel\",\"action\":\"cancel\"},"
            + "{\"title\":\"Retry\",\"action\":\"retry\"},{\"title\":\"Coming\",\"action\":\"coming\"},"
            + "{\"title\":\"Reply\",\"action\":\"reply\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private TripApi api;

    @Before
    public void startApi() throws Exception {
        // Each test gets a new server, so trip state such as retry counts starts empty.
        api = TripApi.route("app.rideapp.example");
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /**
     * A null tripAction leaves "action" out of the trip; a null actions puts no buttons on the
     * notification.
     */
    private static Notification post(String tripAction, String actions) {
        String trip = MyFirebaseMessagingServiceTest.TRIP + (tripAction == null ? "" : ",\"action\":\"" + tripAction + "\"");
        return MyFirebaseMessagingServiceTest.receive("trip", trip + "}", "actions", actions);
    }

    /** Sends a notification's PendingIntent as the system does, with what the rider typed, if anything. */
    private void press(Notification.Action button, PendingIntent tap, String typed) throws Exception {
        // The fill-in intent is merged into the PendingIntent's intent on send; typed text is
        // stored under key_text_reply as the inline reply field would store it.
        Intent fillIn = new Intent();
        if (typed != null) {
            Bundle results = new Bundle();
            results.putCharSequence("key_text_reply", typed);
            RemoteInput.addResultsToIntent(button.getRemoteInputs(), fillIn, results);
        }
        (button != null ? button.actionIntent : tap).send(app, 0, fillIn);
        // Idling delivers the broadcast to the receiver before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 20 seconds and returns the first non-null value, or null on
     * timeout, so callers express conditions as null versus non-null.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        T result = value.get();
        while (result == null && System.nanoTime() < deadline) {
            Thread.sleep(20);
            result = value.get();
        }
        return result;
    }

    /** The messages sent to trip 42's driver once there are that many. */
    private List<String> messages(int count) {
        // A copy, which is null until some request for trip 42 has arrived.
        TripApi.Trip trip = api.trip("42");
        return trip != null && trip.messages.size() >= count ? trip.messages : null;
    }

    private boolean shown() {
        return app.getSystemService(NotificationManager.class).getActiveNotifications().length > 0;
    }

    @Test
    public void cancelAndRetryButtonsPatchTheTripAndClearTheNotification() throws Exception {
        press(post(null, BUTTONS).actions[0], null, null);
        // Waits for the cancel request to reach the API.
        TripApi.Trip trip = await(() -> api.trip("42"));
        assertTrue(trip.cancelled);
        // The cancel request's form carries notification=true.
        assertTrue(trip.notification);
        assertEquals("rider-token", trip.authToken);
        // Inverted so that await ends once no notification is active.
        assertTrue(await(() -> shown() ? null : true));

        press(post(null, BUTTONS).actions[1], null, null);
        assertEquals(1, (int) await(() -> api.trip("42").retries > 0 ? api.trip("42").retries : null));
        assertTrue(await(() -> shown() ? null : true));
        // Buttons that patch the trip do not start any activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // When the API can't be reached the notification stays, so the rider sees nothing was done.
        api.stop();
        press(post(null, BUTTONS).actions[0], null, null);
        // There is nothing to poll for here, so a fixed pause gives the failing request time to
        // finish before checking.
        Thread.sleep(200);
        assertTrue(shown());
    }

    @Test
    public void comingAndTypedReplyReachTheDriver() throws Exception {
        press(post(null, BUTTONS).actions[2], null, null);
        assertEquals(List.of("coming"), await(() -> messages(1)));
        press(post(null, BUTTONS).actions[3], null, "At the gate & waiting");
        // The typed reply arrives as "reply: " followed by the text, with the ampersand intact
        // after form encoding.
        assertEquals(List.of("coming", "reply: At the gate & waiting"), await(() -> messages(2)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tappedComingOrRetryIsSentThenBringsTheAppForward() throws Exception {
        press(null, post("coming", null).contentIntent, null);
        // The activity start is awaited first; the coming_click message is already recorded by
        // then, so the request precedes bringing the app forward.
        Intent forward = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(List.of("coming_click"), api.trip("42").messages);
        assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());

        press(null, post("retry", null).contentIntent, null);
        assertNotNull(await(() -> shadowOf(app).getNextStartedActivity()));
        // This test's fresh API saw exactly one retry.
        assertEquals(1, api.trip("42").retries);
    }

    @Test
    public void tappedLoadingUnknownOrReplyOnlyBringsTheAppForward() throws Exception {
        // null stands for a loading trip. These taps start MainActivity during press itself, so no
        // wait is needed, and the notification stays shown.
        for (String clickAction : new String[]{null, "arrived", "reply"}) {
            press(null, post(clickAction, null).contentIntent, null);
            Intent forward = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());
            // The flags must be exactly these two and no others.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, forward.getFlags());
            assertTrue(shown());
        }
        // A reply button pressed without text (no inline field before Android 7) opens the app too.
        press(post(null, BUTTONS).actions[3], null, null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A fixed pause, then proof that no request reached the API for trip 42.
        Thread.sleep(200);
        assertNull(api.trip("42"));
    }
}
