/*
 * Handles taps and buttons from trip notifications. The effective action is the click_action extra
 * for a tap, else the intent action for a button. Cancel and retry send a PATCH to a trip
 * endpoint; coming and typed replies POST to notify_driver; everything else brings MainActivity to
 * the front. The request is configured in onReceive and run on a new thread, which, on a
 * successful reply, cancels notification 0 and opens the app for tapped retry or coming.
 */
package com.melsanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.util.Log;

import com.google.android.gms.common.util.ArrayUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActionReceiver extends BroadcastReceiver {
    private static final String KEY_TEXT_REPLY = "key_text_reply";
    private static final String PATCH = "PATCH";
    private static final String POST = "POST";
    private Context actionContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept in a field because goToForeground and the request thread use it after onReceive has
        // returned.
        actionContext = context;

        JSONObject tripData = new JSONObject();
        String notificationClickAction = intent.getStringExtra("click_action");
        boolean pressedNotification = intent.hasExtra("click_action");
        // Example: a tap built with click_action "retry" yields retry even though its intent
        // action is a timestamp; a button's action string is used as it is.
        String action = pressedNotification ? notificationClickAction : intent.getAction();

        try {
            // A missing extra makes put drop the key, so a later getString throws: cancel and
            // retry then send nothing, and other actions stop in sendRequest before any request is
            // made.
            tripData.put("trip_id", intent.getStringExtra("trip_id"));
            tripData.put("auth_token", intent.getStringExtra("auth_token"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String targetURL = null;
        String requestMethod = null;

        switch (action) {
            case "cancel":
                try {
                    targetURL = "https://app.rideapp.example/api/trips/" + tripData.getString("trip_id") + "/cancel";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                requestMethod = PATCH;
                break;
            case "retry":
                try {
                    targetURL = "https://app.rideapp.example/api/trips/" + tripData.getString("trip_id") + "/retry";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                requestMethod = PATCH;
                break;
            case "coming":
                targetURL = "https://app.rideapp.example/api/notify_driver";
                requestMethod = POST;
                break;
            case "reply":
                // A tapped notification with click_action reply only opens the app, since a tap
                // carries no typed text.
                if (pressedNotification && notificationClickAction.equals("reply")) {
                    goToForeground();
                    break;
                }
                CharSequence reply = getMessageText(intent);
                // Without an inline reply field (before Android 7) no text comes: open the app.
                if (reply == null) {
                    goToForeground();
                    break;
                }
                try {
                    tripData.put("message", reply.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                targetURL = "https://app.rideapp.example/api/notify_driver";
                requestMethod = POST;
                break;
            default:
                goToForeground();
        }

        try {
            if (targetURL != null) {
                // For a tap, intent.getAction() is the timestamp from createOnClickIntent, so
                // clickAction is passed too for recognising the coming case.
                sendRequest(tripData, requestMethod, targetURL, intent.getAction(), notificationClickAction, pressedNotification);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void goToForeground() {
        Intent foregroundIntent = new Intent(actionContext, MainActivity.class);
        foregroundIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        actionContext.startActivity(foregroundIntent);
    }

    private static CharSequence getMessageText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence(KEY_TEXT_REPLY);
        }
        return null;
    }

    /**
     * The connection is configured on the calling thread but all I/O runs on a new thread, since
     * network access on the main thread throws; onReceive returns before the request finishes.
     */
    private void sendRequest(final JSONObject tripData, String requestMethod, String targetURL,
                             final String action, final String clickAction, final boolean pressedNotification)
            throws IOException, JSONException {

        URL url = new URL(targetURL);
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(requestMethod);
        conn.setRequestProperty("Connect-Type", "application/json; utf-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Auth-Token", tripData.getString("auth_token"));
        conn.setDoOutput(true);

        Thread requestThread = new Thread() {
            @Override
            public void run() {
                try {
                    String data;
                    String[] driverMessageActions = {"coming", "reply"};
                    // With trip id 42, a coming button sends "&trip_id=42&message_type=coming", a
                    // tapped coming notification sends message_type=coming_click, and cancel or
                    // retry send "notification=true".
                    String messageType = "&message_type=" + action;
                    if (pressedNotification && clickAction.equals("coming")) {
                        messageType = "&message_type=coming_click";
                    }

                    if (ArrayUtils.contains(driverMessageActions, action) || ArrayUtils.contains(driverMessageActions, clickAction)) {
                        data = "&trip_id=" + tripData.getString("trip_id") + messageType;
                        if (tripData.has("message")) {
                            // A reply of "On my way" is encoded as "On+my+way", giving
                            // "&trip_id=42&message_type=reply&message=On+my+way".
                            data += "&message=" + URLEncoder.encode(tripData.getString("message"), "UTF-8");
                        }
                    } else
                        data = "notification=true";

                    try (OutputStream stream = conn.getOutputStream()) {
                        stream.write(data.getBytes("UTF-8"));
                    }

                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "utf-8"))) {

                        StringBuilder response = new StringBuilder();
                        String responseLine;
                        while ((responseLine = br.readLine()) != null) {
                            response.append(responseLine.trim());
                        }
                        // Notification 0 is cancelled only once the server has answered, so a
                        // failed request leaves it shown.
                        NotificationManagerCompat.from(actionContext).cancel(0);
                        // Only tapped retry and coming notifications open the app after success;
                        // buttons leave it closed.
                        if ((pressedNotification && clickAction.equals("retry")) ||
                                (pressedNotification && clickAction.equals("coming"))) { // only “retry” and “coming”
                            goToForeground();
                        }
                    } catch (IOException e) {
                        // HTTP error statuses end up here because getInputStream throws for them;
                        // they are only logged.
                        Log.d("EXCEPTION", e.getMessage());
                    }

                } catch (Exception e) {
                    // Any other failure, such as writing the body, disconnects and prints the
                    // stack trace.
                    conn.disconnect();
                    e.printStackTrace();
                }

            }
        };

        requestThread.start();
    }
}
