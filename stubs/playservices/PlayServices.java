/*
 * Stand-in for Google Play services, which hands out push tokens on a phone and isn't on these
 * machines. Under Robolectric it installs the services' package and answers firebase-iid's token
 * requests with a token that it makes, one per app id and sender.
 */
package playservices;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class PlayServices {
    private static final String PACKAGE = "com.google.android.gms";
    private final Map<String, String> tokens = new HashMap<>();

    /** Installs the stand-in as the services' package of the given app. */
    public static PlayServices install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = 12_000_000;
        info.requestedPermissions = new String[]{"com.google.android.c2dm.permission.SEND"};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);

        PlayServices services = new PlayServices();
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), services::register));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.c2dm.intent.REGISTER").setPackage(PACKAGE),
                new ComponentName(PACKAGE, "Register"), messenger.getBinder());
        return services;
    }

    /** The tokens handed out so far. */
    public synchronized List<String> tokens() {
        return new ArrayList<>(tokens.values());
    }

    private boolean register(Message request) {
        Bundle params = request.getData().getBundle("data");
        String token;
        synchronized (this) {
            token = tokens.computeIfAbsent(params.getString("appid") + "/" + params.getString("sender"),
                    key -> UUID.randomUUID().toString().replace("-", ""));
        }
        Bundle answer = new Bundle();
        answer.putString("registration_id", token);
        Message reply = Message.obtain();
        reply.arg1 = request.arg1;
        reply.getData().putBundle("data", answer);
        try {
            request.replyTo.send(reply);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }
}
