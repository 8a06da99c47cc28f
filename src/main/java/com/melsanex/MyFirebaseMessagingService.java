/*
 * Turns incoming data messages into one system notification. The "trip" value is parsed as JSON:
 * its id and user_token go into every PendingIntent, and its action either clears all
 * notifications or becomes the tap's click_action. An optional "actions" JSON adds buttons, of
 * which "reply" ones take inline text. Taps and buttons all broadcast to
 * NotificationActionReceiver. Every notification is posted with id 0, so each new one replaces the
 * last.
 */
package com.melsanex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String KEY_TEXT_REPLY = "key_text_reply";
    /**
     * Incremented for every PendingIntent built, so each gets its own request code and none
     * replaces another; it restarts at zero with the process.
     */
    private static int pendingIntentCounter = 0;
    private static PendingIntent pendingIntent;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> fcmData = remoteMessage.getData();
        try {
            sendNotification(fcmData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendNotification(Map<String, String> fcmData) throws JSONException {

        // The id test is a plain substring search, so a trip value lacking an "id" key can pass;
        // getString("id") then throws, and onMessageReceived only prints the JSONException.
        if (!fcmData.containsKey("trip") || (fcmData.containsKey("trip") && !fcmData.get("trip").contains("id")))
            return;

        String noTitleKey = "\"loading\"";
        // True when the raw trip JSON contains the quoted word loading anywhere, as key or value;
        // such a notification shows an indeterminate progress bar.
        boolean titleMissing = fcmData.get("trip").contains(noTitleKey);
        String fcmActions = fcmData.get("actions");
        JSONObject messagePayload = new JSONObject(fcmData.get("trip"));
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The first value is the delay before vibrating, then on and off times alternate: wait 1
        // s, vibrate 1 s, pause 1 s, vibrate 1 s, pause 1 s.
        long[] vibrationPattern = {1000, 1000, 1000, 1000, 1000};

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "fcm_default_channel")
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(getString(R.string.fcm_message))
                        .setContentText(fcmData.get("body"))
                        .setSound(defaultSoundUri)
                        .setVibrate(vibrationPattern)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (titleMissing)
            notificationBuilder.setProgress(0, 0, true);


        if (messagePayload.has("action")) {

            String mainAction = messagePayload.getString("action");

            if (mainAction.equals("remove_notifications")) {
                // Clear all notifications instead of showing a new one.
                notificationManager.cancelAll();
                return;
            } else {
                // Any other action removes the progress bar, makes the notification dismiss on
                // tap, and becomes the tap's click_action.
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setProgress(0, 0, false);
                pendingIntent = createOnClickIntent(messagePayload, mainAction);
            }

        } else {
            // With no action, the tap carries "loading", which the receiver handles in its default
            // case by opening the app.
            pendingIntent = createOnClickIntent(messagePayload, "loading");
        }

        if (fcmActions != null) {
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setAutoCancel(true);

            JSONObject notificationActions = new JSONObject(fcmActions);
            JSONArray jArray = notificationActions.getJSONArray("actions");

            for (int i = 0; i < jArray.length(); i++) {
                String actionTitle = jArray.getJSONObject(i).getString("title");

                // Detected by searching the element's JSON text; JSONObject.toString writes no
                // spaces, so the exact "action":"reply" pattern matches.
                if (jArray.get(i).toString().contains("\"action\":\"reply\"")) {

                    RemoteInput remoteInput = new RemoteInput.Builder(KEY_TEXT_REPLY)
                            .setLabel(actionTitle)
                            .build();

                    Intent intent = new Intent(this, NotificationActionReceiver.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction(jArray.getJSONObject(i).getString("action"));
                    intent.putExtra("trip_id", messagePayload.getString("id"));
                    intent.putExtra("auth_token", messagePayload.getString("user_token"));

                    // No immutability flag is passed, so the system can fill the typed reply into
                    // this intent.
                    PendingIntent pendingIntentActions = PendingIntent.getBroadcast(
                            this, pendingIntentCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    pendingIntentCounter++;

                    notificationBuilder.addAction(new NotificationCompat.Action.Builder(
                            android.R.drawable.ic_menu_send, actionTitle, pendingIntentActions)
                            .addRemoteInput(remoteInput).build());

                } else {

                    Intent intent = new Intent(this, NotificationActionReceiver.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.setAction(jArray.getJSONObject(i).getString("action"));
                    intent.putExtra("trip_id", messagePayload.getString("id"));
                    intent.putExtra("auth_token", messagePayload.getString("user_token"));

                    PendingIntent pendingIntentActions = PendingIntent.getBroadcast(
                            this, pendingIntentCounter, intent, PendingIntent.FLAG_ONE_SHOT);
                    pendingIntentCounter++;

                    notificationBuilder.addAction(new NotificationCompat.Action.Builder(
                            android.R.drawable.ic_menu_send, actionTitle, pendingIntentActions).build());
                }
            }
        }

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves its vibration settings unchanged, so
            // the pattern applies as first set.
            NotificationChannel channel = new NotificationChannel("fcm_default_channel",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Since Oreo the channel, not the notification, vibrates.
            channel.setVibrationPattern(vibrationPattern);
            notificationManager.createNotificationChannel(channel);
        }

        notificationBuilder.setContentIntent(pendingIntent);
        // bell notification with sound.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Builds the tap intent; its action is the current time in milliseconds, and the click_action
     * extra is what tells the receiver it came from a tap rather than a button.
     */
    private PendingIntent createOnClickIntent(JSONObject messagePayload, String click_action) throws JSONException {
        String uniqueNotificationIntentFilter = Long.toString(System.currentTimeMillis());
        Intent onClickIntent = new Intent(this, NotificationActionReceiver.class);
        onClickIntent.putExtra("trip_id", messagePayload.getString("id"));
        onClickIntent.putExtra("auth_token", messagePayload.getString("user_token"));
        onClickIntent.putExtra("click_action", click_action);
        onClickIntent.setAction(uniqueNotificationIntentFilter);
        onClickIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, pendingIntentCounter, onClickIntent, PendingIntent.FLAG_IMMUTABLE);
        pendingIntentCounter++;
        return pendingIntent;
    }

}
