/*
 * Deferred call that passes the held service and the NotificationSettings fixed at construction to
 * CastRemoteDisplayLocalService.access$6500 when run.
 */
package com.google.android.gms.cast;

final class zzy implements Runnable {
    private CastRemoteDisplayLocalService.NotificationSettings zzekg;
    private CastRemoteDisplayLocalService zzekd;

    zzy(CastRemoteDisplayLocalService ins, CastRemoteDisplayLocalService.NotificationSettings notificationSettings) {
        this.zzekd = ins;
        this.zzekg = notificationSettings;
    }

    public final void run() {
        CastRemoteDisplayLocalService.access$6500(this.zzekd, this.zzekg);
    }
}
