/*
 * Stand-in for Google Play services' cast remote-display service, which no package registry serves.
 * It holds only the members that zzy and zzaa call: the service logs what they report and keeps the
 * notification settings it is handed. It casts nothing.
 */
package com.google.android.gms.cast;

import android.app.Service;
import android.util.Log;

public abstract class CastRemoteDisplayLocalService extends Service {

    private NotificationSettings notificationSettings;

    public static final class NotificationSettings {
    }

    final void zzdo(String message) {
        Log.d("CastRemoteDisplay", message);
    }

    static void access$6500(CastRemoteDisplayLocalService service, NotificationSettings settings) {
        service.notificationSettings = settings;
    }

    static void access$7400(CastRemoteDisplayLocalService service, Object reason) {
        service.stopSelf();
    }
}
