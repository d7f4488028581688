package in.co.braberex.doctor.booking.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import in.co.braberex.doctor.booking.contentProvider.UsersProvider;

/**
 * Hands the sync framework the binder of the adapter that uploads the users registered offline.
 */
public class SyncService extends Service {
    static final String ACCOUNT_TYPE = "in.co.braberex.doctor.booking.account";
    SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The one-argument constructor also sets the context and the signed-in user it uploads for.
        syncAdapter = new SyncAdapter(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    /**
     * Asks for an upload of the rows with sync_status 1 now, adding the app's account the first
     * time, since the framework syncs only for an account.
     */
    public static void requestSync(Context context) {
        Account account = new Account("Doctor Booking", ACCOUNT_TYPE);
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, UsersProvider.CONTENT_URI.getAuthority(), extras);
    }
}
