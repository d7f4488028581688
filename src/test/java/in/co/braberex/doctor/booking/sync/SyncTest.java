/*
 * Exercises offline mode, where the admin and manager homes switch between local and server data
 * through a checkable toolbar item. Patients registered while offline are written to UsersProvider
 * with sync_status "1". Running the SyncService adapter uploads them and turns the status to "0".
 * The helpers register a patient through the registration screen, read the names shown in the
 * home's RecyclerView after laying it out at a fixed size, and query local rows by mobile. Tests
 * call onPerformSync directly rather than waiting for the framework to schedule a sync, then poll
 * with waitFor because the upload completes asynchronously.
 */
package in.co.braberex.doctor.booking.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.android.volley.NetworkDispatcher;

import in.co.braberex.doctor.booking.AppTest;
import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.activity.MainAdminActivity;
import in.co.braberex.doctor.booking.activity.MainManagerActivity;
import in.co.braberex.doctor.booking.activity.PatientHistoryActivity;
import in.co.braberex.doctor.booking.activity.PatientRegistrationActivity;
import in.co.braberex.doctor.booking.classes.CurrentUser;
import in.co.braberex.doctor.booking.contentProvider.UsersProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Offline mode on the homes, and the upload of patients registered offline. */
public class SyncTest extends AppTest {
    /**
     * Sync status is looked up by account and authority, so the authority is taken from
     * UsersProvider's URI to match what the app requests.
     */
    private static final String AUTHORITY = UsersProvider.CONTENT_URI.getAuthority();
    /**
     * Account equality is by name and type, so the getStatus lookups and direct onPerformSync
     * calls that use this constant rely on the app creating an account with the same name and
     * type.
     */
    private static final Account ACCOUNT = new Account("Doctor Booking", SyncService.ACCOUNT_TYPE);

    /**
     * The helper does not choose where the row goes; that follows the stored offline flag. The
     * tests call it after signing in so that the home's offline item is checked.
     */
    private void registerOffline(String name, String mobile) {
        PatientRegistrationActivity reg = Robolectric.setupActivity(PatientRegistrationActivity.class);
        type(reg, R.id.fullName, name);
        type(reg, R.id.address, "3 Hill Road");
        type(reg, R.id.mobileNo, mobile);
        type(reg, R.id.occupation, "Farmer");
        type(reg, R.id.age, "1-2-1980");
        type(reg, R.id.ageInWord, "45 years");
        type(reg, R.id.file, "F-9");
        // The password is derived from the mobile so a later login(mobile, "pw-" + mobile) can
        // reach the uploaded user.
        type(reg, R.id.password, "pw-" + mobile);
        reg.onSignUpButtonClick(null);
    }

    /** The patient names the list shows once it has loaded. */
    private static List<String> shownNames(MainAdminActivity home) {
        // The patient list is the first child of the container view.
        RecyclerView rv = (RecyclerView) ((ViewGroup) home.findViewById(R.id.container)).getChildAt(0);
        // A RecyclerView creates no item views until it is measured and laid out. A 1080x1920
        // frame yields only the rows that fit, which covers the few patients these tests add.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Each row's text1 view holds the patient name.
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.text1)).getText().toString());
        }
        return names;
    }

    private static MenuItem offlineItem(AppCompatActivity home) {
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_offline);
    }

    private static void toggleOffline(AppCompatActivity home) {
        // The selection handler is called directly with the toolbar's own item. The asserts expect
        // that one call to flip both the check mark and the stored offline flag.
        home.onOptionsItemSelected(offlineItem(home));
    }

    /**
     * Asserts that a row exists and leaves the cursor on it, so col can read it straight away.
     */
    private Cursor localRow(String mobile) {
        Cursor c = context.getContentResolver().query(UsersProvider.CONTENT_URI, null, "mobile = ?", new String[]{mobile}, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    /**
     * Reads the named column of the current row; an unknown name gives index -1 and getString
     * fails.
     */
    private static String col(Cursor c, String name) {
        return c.getString(c.getColumnIndex(name));
    }

    @Test
    public void switchingOfflineAndOnlineChangesWhereThePatientListComesFrom() throws Exception {
        String serverMobile = newMobile();
        // One patient exists only on the server and one only on the phone, so the names shown
        // reveal which source filled the list.
        register("Server Patient", serverMobile, null);
        signInAsAdmin(true);
        registerOffline("Local Patient", newMobile());

        final MainAdminActivity home = Robolectric.setupActivity(MainAdminActivity.class);
        // The search names the server patient's mobile, yet while offline the list still shows the
        // local patient and not the server one.
        type(home, R.id.searchText, serverMobile);
        home.onSearchClick(null);
        waitFor(() -> shownNames(home).contains("Local Patient"));
        assertFalse(shownNames(home).contains("Server Patient"));
        assertTrue(offlineItem(home).isChecked());

        // Going online must reload from the server, clear the stored offline flag and request a
        // sync. Exactly one account of the sync type has to exist, with at least one request for
        // the provider's authority.
        toggleOffline(home);
        waitFor(() -> shownNames(home).contains("Server Patient"));
        assertFalse(shownNames(home).contains("Local Patient"));
        assertFalse(offlineItem(home).isChecked());
        assertFalse(new CurrentUser(context).isOffline());
        Account[] accounts = AccountManager.get(context).getAccountsByType(SyncService.ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertTrue(ShadowContentResolver.getStatus(accounts[0], AUTHORITY).syncRequests > 0);

        // Toggling again returns to the local list and stores offline as true.
        toggleOffline(home);
        waitFor(() -> shownNames(home).contains("Local Patient"));
        assertFalse(shownNames(home).contains("Server Patient"));
        assertTrue(new CurrentUser(context).isOffline());
    }

    @Test
    public void aPatientRegisteredOfflineIsUploadedWhenGoingOnline() throws Exception {
        final String mobile = newMobile();
        signInAsAdmin(true);
        registerOffline("Offline Patient", mobile);
        // "1" marks a row still waiting for upload; the waitFor below expects "0" once the server
        // has taken it.
        assertEquals("1", col(localRow(mobile), "sync_status"));

        MainAdminActivity home = Robolectric.setupActivity(MainAdminActivity.class);
        toggleOffline(home);
        Account account = AccountManager.get(context).getAccountsByType(SyncService.ACCOUNT_TYPE)[0];
        // The adapter is run directly on the account the app created, so the test does not depend
        // on the framework scheduling the sync.
        Robolectric.setupService(SyncService.class).syncAdapter
                .onPerformSync(account, new Bundle(), AUTHORITY, null, new SyncResult());
        // The status flips only after the server has answered the upload.
        waitFor(() -> "0".equals(col(localRow(mobile), "sync_status")));

        // Logging in with the credentials used offline shows that the server now holds the user
        // with the same name and role.
        JSONObject onServer = login(mobile, "pw-" + mobile);
        assertEquals(200, onServer.getInt("code"));
        assertEquals("Offline Patient", onServer.getString("display_name"));
        assertEquals("patient", onServer.getString("user_role"));
        Cursor row = localRow(mobile);
        // The local row takes over the server's user id and a token, which later online calls for
        // this patient need.
        assertEquals(onServer.getString("user_id"), col(row, "user_id"));
        assertNotNull(col(row, "token"));
    }

    @Test
    public void aManagerGoingOnlineAsksForTheSync() throws Exception {
        String mobile = newMobile();
        register("Green Clinic", mobile, "manager");
        signIn(mobile, "secret", true);
        MainManagerActivity home = Robolectric.setupActivity(MainManagerActivity.class);
        // The item is checked before the toggle, so the toggle moves the manager from offline to
        // online.
        assertTrue(offlineItem(home).isChecked());
        toggleOffline(home);
        assertFalse(new CurrentUser(context).isOffline());
        // Uses the ACCOUNT constant, so the request is found only if the app's account has this
        // same name and type.
        assertTrue(ShadowContentResolver.getStatus(ACCOUNT, AUTHORITY).syncRequests > 0);
    }

    @Test
    public void aComplaintSavedOfflineShowsInTheHistoryAfterTheSync() throws Exception {
        String mobile = newMobile();
        CurrentUser admin = signInAsAdmin(true);
        registerOffline("Knee Patient", mobile);
        // The history screen is first opened by phone alone. patient_id is added only for the
        // online pass, after the upload has given the row a server id.
        Intent intent = new Intent(context, PatientHistoryActivity.class).putExtra("patient_phone", mobile);
        PatientHistoryActivity offline = Robolectric.buildActivity(PatientHistoryActivity.class, intent).setup().get();
        type(offline, R.id.presentComp, "Knee pain");
        // The complaint is saved while offline; after the sync it must be readable from the
        // server-backed screen.
        offline.findViewById(R.id.historySave).performClick();

        Robolectric.setupService(SyncService.class).syncAdapter.onPerformSync(ACCOUNT, new Bundle(), AUTHORITY, null, new SyncResult());
        waitFor(() -> "0".equals(col(localRow(mobile), "sync_status")));
        // Switching the stored user online directly, without the menu, makes the next history
        // screen load from the server.
        admin.setOffline(false);
        admin.update();
        PatientHistoryActivity online = Robolectric.buildActivity(PatientHistoryActivity.class,
                intent.putExtra("patient_id", col(localRow(mobile), "user_id"))).setup().get();
        // The wait ends when the latest dialog closes, which marks the end of loading before the
        // field is read.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Knee pain", ((TextView) online.findViewById(R.id.presentComp)).getText().toString());
    }

    @Test
    public void aRowAlreadySyncedIsNotUploadedAgainAndLaterSyncsStartNoThreads() throws Exception {
        final String first = newMobile(), second = newMobile();
        signInAsAdmin(true);
        registerOffline("Synced First", first);
        Robolectric.setupService(SyncService.class).syncAdapter.onPerformSync(ACCOUNT, new Bundle(), AUTHORITY, null, new SyncResult());
        waitFor(() -> "0".equals(col(localRow(first), "sync_status")));
        String token = col(localRow(first), "token");
        // The first row's token and the current count of Volley NetworkDispatcher threads are
        // recorded before the second sync.
        long threads = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();

        registerOffline("Synced Second", second);
        Robolectric.setupService(SyncService.class).syncAdapter.onPerformSync(ACCOUNT, new Bundle(), AUTHORITY, null, new SyncResult());
        waitFor(() -> "0".equals(col(localRow(second), "sync_status")));
        // The test treats an unchanged token as showing that the already synced row was not
        // uploaded again.
        assertEquals(token, col(localRow(first), "token"));
        // More NetworkDispatcher threads than before would mean the second sync started a new
        // Volley request queue.
        assertFalse(Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count() > threads);
    }

    @Test
    public void aMobileAlreadyOnThePhoneIsNotRegisteredOfflineTwice() throws Exception {
        String mobile = newMobile();
        signInAsAdmin(true);
        registerOffline("First", mobile);
        // The second registration with the same mobile is refused on the phone with a toast, and
        // the provider keeps exactly one row for that number.
        registerOffline("Second", mobile);
        assertEquals("User already exists!", ShadowToast.getTextOfLatestToast());
        Cursor c = context.getContentResolver().query(UsersProvider.CONTENT_URI, null, "mobile = ?", new String[]{mobile}, null);
        assertEquals(1, c.getCount());
    }
}
