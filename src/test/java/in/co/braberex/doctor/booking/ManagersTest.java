/*
 * Robolectric tests that drive the admin's clinic-manager screens against the booking server and
 * the local users content provider. Each test makes its own mobile with newMobile, and every
 * helper matches rows by that exact mobile, so entries left by other tests are ignored. List rows
 * are found by the text in their clinic_phone view, and server entries by the manager_phone field
 * of getClinic after an admin login. Online tests check the server through clinic, while offline
 * tests check the provider through localCount. Where a test needs no network, it calls noNetwork
 * before the list activity is set up, so the state is in place for the list's first load.
 */
package in.co.braberex.doctor.booking;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import bookingserver.BookingServer;

import in.co.braberex.doctor.booking.activity.AddScheduleActivity;
import in.co.braberex.doctor.booking.activity.MainAdminActivity;
import in.co.braberex.doctor.booking.activity.ManagerListActivity;
import in.co.braberex.doctor.booking.activity.ManagerRegistrationActivity;
import in.co.braberex.doctor.booking.contentProvider.UsersProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Managers (the clinics): list, register, edit, delete; and schedule slots. */
public class ManagersTest extends AppTest {

    /**
     * The cast fails with a ClassCastException if the id belongs to a view that is not a TextView.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next started intent off the activity's queue, so a second call sees the intent
     * after it. The returned intent is what a test then uses to build the started screen, so the
     * screen gets exactly the extras the app put in it.
     */
    private static Intent started(Activity a, Class<?> expected) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(expected, shadowOf(next).getIntentClass());
        return next;
    }

    private void noNetwork() {
        // Setting the active network info to null on the ConnectivityManager shadow makes
        // getActiveNetworkInfo return null for the rest of the test.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Local manager rows with this mobile. */
    private int localCount(String mobile) {
        // Both conditions must hold, so a patient row with the same mobile is not counted. The
        // try-with-resources block closes the cursor after its count is read.
        try (Cursor c = context.getContentResolver().query(UsersProvider.CONTENT_URI, null, "mobile = ? AND role = ?",
                new String[]{mobile, "manager"}, null)) {
            return c.getCount();
        }
    }

    private static RecyclerView list(ManagerListActivity a) {
        // The list is the fragment's own view. This throws if no fragment sits in R.id.container
        // yet, because findFragmentById then returns null.
        return (RecyclerView) a.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** The list's row showing this mobile, or null. */
    private static View row(ManagerListActivity a, String mobile) {
        RecyclerView rv = list(a);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Each position is scrolled into view before its holder is looked up, because
            // findViewHolderForAdapterPosition only finds rows that currently have a bound holder.
            // Without the scroll, rows past the first screen would come back null.
            rv.scrollToPosition(i);
            View item = laidOut(rv).findViewHolderForAdapterPosition(i).itemView;
            // The first row whose phone text equals the mobile wins. When no row matches, the
            // method returns null, which open waits on and the delete tests assert.
            if (mobile.equals(text(item, R.id.clinic_phone))) {
                return item;
            }
        }
        return null;
    }

    /** The server's getClinic entry for this mobile, or null. */
    private JSONObject clinic(String mobile) throws Exception {
        // Each lookup logs in as the default admin and sends the returned user_id and token to
        // getClinic, whose reply is parsed as an array of clinic objects.
        JSONObject admin = login(BookingServer.DEFAULT_ADMIN_MOBILE, BookingServer.DEFAULT_ADMIN_PASS);
        JSONArray all = new JSONArray(call("getClinic", "userId", admin.getString("user_id"), "token", admin.getString("token")));
        for (int i = 0; i < all.length(); i++) {
            // A null result from this method is how tests assert that a clinic was deleted or was
            // never uploaded.
            if (mobile.equals(all.getJSONObject(i).getString("manager_phone"))) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Fills the whole registration form, using fixed values for everything except name and mobile.
     * The form is returned so a caller can chain onSignUpButtonClick onto it.
     */
    private static ManagerRegistrationActivity fill(ManagerRegistrationActivity form, String name, String mobile) {
        type(form, R.id.fullName, name);
        type(form, R.id.address, "4 River Lane");
        type(form, R.id.mobileNo, mobile);
        type(form, R.id.occupation, "Clinic");
        type(form, R.id.age, "12");
        type(form, R.id.password, "secret");
        return form;
    }

    private static ManagerListActivity open(String mobile) throws Exception {
        ManagerListActivity a = Robolectric.setupActivity(ManagerListActivity.class);
        // Blocks until the row for this mobile is bound, so callers can click its buttons straight
        // away.
        waitFor(() -> row(a, mobile) != null);
        return a;
    }

    @Test
    public void theAdminMenuListsTheManagersFromTheServer() throws Exception {
        String mobile = newMobile();
        register("Lotus Clinic", mobile, "manager");
        signInAsAdmin(false);
        MainAdminActivity home = Robolectric.setupActivity(MainAdminActivity.class);
        // Clicking the menu item only records an intent. The list is then built from that intent,
        // so it starts the same way the menu would start it.
        shadowOf(home).clickMenuItem(R.id.menu_managers);
        ManagerListActivity a = Robolectric.buildActivity(ManagerListActivity.class, started(home, ManagerListActivity.class)).setup().get();
        waitFor(() -> row(a, mobile) != null);
        assertEquals("Lotus Clinic", text(row(a, mobile), R.id.clinic_name));
    }

    @Test
    public void withNoNetworkTheListShowsTheLocalManagerRowsOnly() throws Exception {
        String mobile = newMobile();
        // One manager row and one patient row are stored locally. The expected count of 1 then
        // shows the list leaves out the patient row.
        localRow("Local Clinic", mobile, "manager");
        localRow("Local Patient", newMobile(), "patient");
        signInAsAdmin(false);
        noNetwork();
        ManagerListActivity a = Robolectric.setupActivity(ManagerListActivity.class);
        // The adapter count is read right after setup with no wait, so the local rows must already
        // be loaded by then.
        assertEquals(1, list(a).getAdapter().getItemCount());
        assertEquals("Local Clinic", text(row(a, mobile), R.id.clinic_name));
    }

    @Test
    public void theAddActionRegistersAManagerOnTheServer() throws Exception {
        signInAsAdmin(false);
        ManagerListActivity a = Robolectric.setupActivity(ManagerListActivity.class);
        shadowOf(a).clickMenuItem(R.id.menu_add);
        Intent add = started(a, ManagerRegistrationActivity.class);
        // The add action's intent carries no extras. An edit, as the offline edit test builds it,
        // instead carries manager_id and the other manager_ extras.
        assertNull(add.getExtras());
        String mobile = newMobile();
        ManagerRegistrationActivity form = fill(Robolectric.buildActivity(ManagerRegistrationActivity.class, add).setup().get(), "Rose Clinic", mobile);
        form.onSignUpButtonClick(null);
        // Finishing is the sign that the server call ended. Only after that are the started list
        // screen and the server entry checked.
        waitFor(form::isFinishing);
        started(form, ManagerListActivity.class);
        assertEquals("Rose Clinic", clinic(mobile).getString("manager_name"));
    }

    @Test
    public void inOfflineModeANewManagerIsKeptAsALocalRow() throws Exception {
        signInAsAdmin(true);
        String mobile = newMobile();
        fill(Robolectric.setupActivity(ManagerRegistrationActivity.class), "Offline Clinic", mobile).onSignUpButtonClick(null);
        // With this offline flag the toast is already there when the click returns, so no wait is
        // needed. Then one local row exists and the server has no clinic for this mobile.
        assertEquals("Inserted successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(1, localCount(mobile));
        assertNull(clinic(mobile));
    }

    @Test
    public void aMobileAlreadyTakenIsRefusedOnlineAndOffline() throws Exception {
        String mobile = newMobile();
        register("First Clinic", mobile, "manager");
        signInAsAdmin(false);
        ManagerRegistrationActivity online = fill(Robolectric.setupActivity(ManagerRegistrationActivity.class), "Second", mobile);
        online.onSignUpButtonClick(null);
        // The online refusal arrives later as an alert message, so the test waits for it.
        // String.valueOf turns a null message into the text "null", which keeps the comparison
        // false until the dialog comes.
        waitFor(() -> "Mobile number already registered.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(online.isFinishing());

        // Signing in again with true moves the same test onto the offline path. There, the
        // duplicate is a provider row rather than a server registration.
        signInAsAdmin(true);
        String local = newMobile();
        localRow("Local Clinic", local, "manager");
        fill(Robolectric.setupActivity(ManagerRegistrationActivity.class), "Second", local).onSignUpButtonClick(null);
        // Offline, the refusal is a toast, and the row count staying at 1 shows no second row was
        // inserted.
        assertEquals("User already exists!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, localCount(local));
    }

    @Test
    public void editingAManagerFromItsRowUpdatesTheServer() throws Exception {
        String mobile = newMobile();
        register("Old Name Clinic", mobile, "manager");
        signInAsAdmin(false);
        ManagerListActivity a = open(mobile);
        row(a, mobile).findViewById(R.id.editManagerBtn).performClick();
        // The form is built from the intent the row's edit button started, so it opens with
        // whatever extras that button set.
        ManagerRegistrationActivity form = Robolectric.buildActivity(ManagerRegistrationActivity.class, started(a, ManagerRegistrationActivity.class)).setup().get();
        // Only the name, occupation and age are typed. Every other field is left as the form set
        // it up.
        type(form, R.id.fullName, "New Name Clinic");
        type(form, R.id.occupation, "Clinic");
        type(form, R.id.age, "12");
        form.onSignUpButtonClick(null);
        waitFor(form::isFinishing);
        assertEquals("New Name Clinic", clinic(mobile).getString("manager_name"));
    }

    @Test
    public void inOfflineModeTheListIsLocalAndEditingIsRefused() throws Exception {
        String mobile = newMobile(), onServer = newMobile();
        localRow("Quiet Clinic", mobile, "manager");
        register("Server Clinic", onServer, "manager");
        signInAsAdmin(true);
        ManagerListActivity a = open(mobile);
        // The server-registered mobile gets no row, which shows the offline list leaves out server
        // managers. open waits only for the local row, so this check is made after that row is
        // bound.
        assertNull(row(a, onServer));
        row(a, mobile).findViewById(R.id.editManagerBtn).performClick();
        assertEquals("Please go online to edit profile.", ShadowToast.getTextOfLatestToast());
        // A refused edit shows a toast and starts no screen, so the queue of started intents stays
        // empty.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void inOfflineModeEditingAManagerUpdatesItsLocalRow() throws Exception {
        String mobile = newMobile();
        localRow("Before Clinic", mobile, "manager");
        String id;
        try (Cursor c = context.getContentResolver().query(UsersProvider.CONTENT_URI, null, "mobile = ?", new String[]{mobile}, null)) {
            c.moveToFirst();
            // The local _id read here is passed as manager_id in the edit intent that follows.
            id = c.getString(c.getColumnIndex("_id"));
        }
        signInAsAdmin(true);
        // The offline edit intent is built by hand with the same extra keys an edit uses:
        // manager_id plus name, phone and address.
        Intent edit = new Intent(context, ManagerRegistrationActivity.class).putExtra("manager_id", id)
                .putExtra("manager_name", "Before Clinic").putExtra("manager_phone", mobile).putExtra("manager_address", "4 River Lane");
        ManagerRegistrationActivity form = Robolectric.buildActivity(ManagerRegistrationActivity.class, edit).setup().get();
        type(form, R.id.fullName, "After Clinic");
        type(form, R.id.occupation, "Clinic");
        type(form, R.id.age, "12");
        form.onSignUpButtonClick(null);
        // The toast is checked as shown, with 1 in parentheses. The name column read afterwards is
        // what proves the row changed.
        assertEquals("Updated successfully( 1 )", ShadowToast.getTextOfLatestToast());
        try (Cursor c = context.getContentResolver().query(UsersProvider.CONTENT_URI, null, "mobile = ?", new String[]{mobile}, null)) {
            c.moveToFirst();
            assertEquals("After Clinic", c.getString(c.getColumnIndex("name")));
        }
    }

    @Test
    public void deletingAManagerOnlineRemovesItFromTheServer() throws Exception {
        String mobile = newMobile();
        register("Gone Clinic", mobile, "manager");
        signInAsAdmin(false);
        ManagerListActivity a = open(mobile);
        row(a, mobile).findViewById(R.id.deleteManagerBtn).performClick();
        // A delete needs the confirmation dialog accepted. The success toast is waited for because
        // removal follows a server reply.
        confirm();
        waitFor(() -> ShadowToast.showedToast("User deleted successfully."));
        assertNull(clinic(mobile));
        assertNull(row(a, mobile));
    }

    @Test
    public void deletingAManagerOfflineRemovesTheLocalRow() throws Exception {
        String mobile = newMobile();
        localRow("Local Gone", mobile, "manager");
        signInAsAdmin(true);
        // Both the offline sign-in and a null network are set before the list is created.
        noNetwork();
        ManagerListActivity a = Robolectric.setupActivity(ManagerListActivity.class);
        row(a, mobile).findViewById(R.id.deleteManagerBtn).performClick();
        confirm();
        assertEquals(0, localCount(mobile));
        assertNull(row(a, mobile));
    }

    /**
     * Clicking the time field opens a TimePickerDialog. Calling updateTime and then the positive
     * button delivers the hour and minute as a user choice would. The hour is on a 24-hour clock,
     * so 13 becomes "1:0pm" in the stored slot.
     */
    private static void pickTime(AddScheduleActivity add, int id, int hour, int minute) {
        add.findViewById(id).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(BUTTON_POSITIVE).performClick();
    }

    /**
     * Compares each item's toString with the name. A result of -1 means no match, which the
     * schedule test polls until the clinics have loaded.
     */
    private static int clinicAt(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(spinner.getItemAtPosition(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aScheduleSlotForTheChosenDayAndClinicIsStoredByTheServer() throws Exception {
        // The clinic is registered on the server first, and its user_id is kept to compare with
        // the slot's clinic_id.
        String id = register("Sun Clinic", newMobile(), "manager").getString("user_id");
        // The sign-in flag here is the one the offline tests pass, yet the slot is still read back
        // from the server.
        signInAsAdmin(true);
        MainAdminActivity home = Robolectric.setupActivity(MainAdminActivity.class);
        shadowOf(home).clickMenuItem(R.id.menu_schedule);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AddScheduleActivity add = Robolectric.buildActivity(AddScheduleActivity.class, started(home, AddScheduleActivity.class)).setup().get();
        Spinner spinner = add.findViewById(R.id.spinner_clinic);
        // The spinner fills later, so the test waits until the clinic appears before selecting it
        // by position.
        waitFor(() -> clinicAt(spinner, "Sun Clinic") >= 0);
        spinner.setSelection(clinicAt(spinner, "Sun Clinic"));
        pickTime(add, R.id.scheduleTime, 9, 30);
        pickTime(add, R.id.scheduleTimeTo, 13, 0);
        add.onSaveScheduleClick(null);
        waitFor(add::isFinishing);
        JSONArray slots = server.schedules();
        // The newest slot is taken as the last one in the server's array.
        JSONObject slot = slots.getJSONObject(slots.length() - 1);
        assertEquals("Sun Clinic", slot.getString("clinic"));
        assertEquals(id, slot.getString("clinic_id"));
        // The stored text shows minutes without zero padding and hours on a 12-hour clock: 9:30
        // gives "9:30am", and 13:00 gives "1:0pm".
        assertEquals("9:30am to 1:0pm", slot.getString("schedule_time"));
        assertEquals("Monday", slot.getString("schedule_day"));
    }
}
