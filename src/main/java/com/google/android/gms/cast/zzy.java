/*
 * Deferred call that passes the held service and the NotificationSettings fixed at construction to
 * CastRemoteDisplayLocalService.access$6500 when run.
 */
package com.google.android.gms.cast;

final class zzy implements Runnable {
    private CastRemoteDisplayLocalService.NotificationSettings notificationSettings;
    private CastRemoteDisplayLocalService service;

    zzy(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings notificationSettings) {
        this.service = service;
        this.notificationSettings = notificationSettings;
    }

    public final void run() {
        CastRemoteDisplayLocalService.access$6500(this.service, this.notificationSettings);
    }
}
