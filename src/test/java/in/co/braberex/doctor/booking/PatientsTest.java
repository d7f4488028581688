/*
 * Tests of the admin home screen's patient list, which shows server results ten rows per page,
 * narrows them by search text and date, and shows local provider rows when offline. A single
 * MainAdminActivity controller is kept per test, so search, row and click all act on the same
 * screen. editAndReturn pauses and stops that screen while the edit screen runs, then restarts it
 * to see the reloaded list. Rows are reached through rows, which measures and lays out the
 * RecyclerView at a fixed 1080 by 400 on every call. Server state is read through getPatientList,
 * using the admin's user id and token.
 */
package in.co.braberex.doctor.booking;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.co.braberex.doctor.booking.activity.EditUserActivity;
import in.co.braberex.doctor.booking.activity.MainAdminActivity;
import in.co.braberex.doctor.booking.activity.PatientRegistrationActivity;
import in.co.braberex.doctor.booking.classes.CurrentUser;
import in.co.braberex.doctor.booking.contentProvider.UsersProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The administrator's patient list; registering, editing and deleting patients, online and offline. */
public class PatientsTest extends AppTest {
    /**
     * Held as a controller rather than a bare activity so editAndReturn can drive pause, stop,
     * restart and resume. JUnit makes a new test instance for each test, so this starts as null
     * every time.
     */
    private ActivityController<MainAdminActivity> home;

    private MainAdminActivity home() {
        // Created on first use and reused afterwards, so later calls return the same screen with
        // its search text and list intact.
        if (home == null) home = Robolectric.buildActivity(MainAdminActivity.class).setup();
        return home.get();
    }

    @Test
    public void theListPagesTheServersPatientsFoundByTextWithTheirCount() throws Exception {
        // Eleven patients share a tag made unique by a fresh mobile, so the search finds exactly
        // them: one more than a full page of ten.
        String tag = "Pg" + newMobile();
        for (int i = 0; i < 11; i++) register(tag + " " + i, newMobile(), null);
        signInAsAdmin(false);
        MainAdminActivity a = search(tag, 11); // the first page: 10 rows
        // Scrolling far past the end of the first page is what makes the count reach 11, because
        // the second page adds one row.
        rows(a).scrollBy(0, 5000);
        waitFor(() -> rows(a).getAdapter().getItemCount() == 11);
        // Scrolls again so position 10 has a bound holder before its text is read.
        rows(a).scrollBy(0, 5000);
        assertEquals(tag + " 10", row(a, 10));
    }

    @Test
    public void thePickedDateNarrowsTheListToThatRegistrationDay() throws Exception {
        String mobile = newMobile();
        register("Dated Patient", mobile, null);
        signInAsAdmin(false);
        MainAdminActivity a = search(mobile, 1);
        // The month is zero-based, as DatePickerDialog uses, and the shown date is day-month-year:
        // 2020, 0, 5 gives "5-1-2020".
        pickDate(a, 2020, 0, 5);
        assertEquals("5-1-2020", a.getSearchDate());
        // A day on which this patient was not registered gives no rows and a count of 0.
        search(mobile, 0);
        pickDate(a, -1, 0, 0); // the picker opens on today, the server's registration date
        search(mobile, 1);
        assertEquals("Dated Patient", row(a, 0));
    }

    @Test
    public void goingOfflineListsTheLocalPatientRowsAndBlocksEditing() throws Exception {
        // Six local patients and one local manager are stored, so the expected count of 6 shows
        // managers are left out.
        for (int i = 0; i < 6; i++) localRow("Local Patient", newMobile(), "patient");
        localRow("Local Clinic", newMobile(), "manager");
        signInAsAdmin(false);
        MainAdminActivity a = home();
        shadowOf(a).clickMenuItem(R.id.menu_offline);
        // The flag is read through a new CurrentUser, so it must be stored, not just held by the
        // screen.
        assertTrue(new CurrentUser(context).isOffline());
        waitFor(() -> "Local Patient".equals(row(a, 0)) && "Patients: 6".equals(text(a, R.id.patientCount)));
        rows(a).scrollBy(0, 5000);   // the end of the list loads it again
        // After scrolling to the end, the count is still 6, so reaching the end does not add the
        // same rows twice.
        assertEquals(6, rows(a).getAdapter().getItemCount());
        click(a, 0, R.id.editPatientBtn);
        assertEquals("Please go online to edit profile.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void registeringOnlineFromTheMenuAddsThePatientOnTheServer() throws Exception {
        // The returned admin is kept for its user id and token in serverList.
        CurrentUser admin = signInAsAdmin(false);
        MainAdminActivity a = home();
        shadowOf(a).clickMenuItem(R.id.menu_new_patient);
        PatientRegistrationActivity r = Robolectric.buildActivity(PatientRegistrationActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        String mobile = newMobile();
        fill(r, mobile);
        r.onSignUpButtonClick(null);
        waitFor(r::isFinishing);
        assertEquals(MainAdminActivity.class, shadowOf(shadowOf(r).getNextStartedActivity()).getIntentClass());
        // The search is by mobile, so the patient just made is the first entry in data.
        assertEquals("Asha Rao", serverList(admin, mobile).getJSONArray("data").getJSONObject(0).getString("patient_name"));
    }

    @Test
    public void registeringOfflineMakesOneLocalRowToUploadAndRefusesTheSameMobile() throws Exception {
        signInAsAdmin(true);
        PatientRegistrationActivity r = Robolectric.setupActivity(PatientRegistrationActivity.class);
        String mobile = newMobile();
        fill(r, mobile);
        r.onSignUpButtonClick(null);
        try (Cursor c = localRows(mobile)) {
            assertTrue(c.moveToFirst());
            assertEquals("Asha Rao", c.getString(c.getColumnIndex("name")));
            assertEquals("patient", c.getString(c.getColumnIndex("role")));
            // The new local row is stored with role patient and sync_status 1.
            assertEquals(1, c.getInt(c.getColumnIndex("sync_status")));
        }
        // Clicking again with the same filled form is the duplicate attempt, and the count of 1
        // below shows no second row was added.
        r.onSignUpButtonClick(null);
        assertEquals("User already exists!", ShadowToast.getTextOfLatestToast());
        try (Cursor c = localRows(mobile)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void editingWithAPickedPhotoComesBackInTheList() throws Exception {
        editAndReturn(e -> {
            shadowOf(e.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            File photo = jpeg(new File(context.getFilesDir(), "picked.jpg"));
            // This test delivers request code 1 with the picked file's Uri as data, while the
            // capture test uses code 2 with no data. The read permission is granted first.
            e.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        });
    }

    @Test
    public void editingWithACapturedPhotoComesBackInTheList() throws Exception {
        editAndReturn(e -> {
            shadowOf(e.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            e.onClickCaptureImage(null);
            // The camera intent's EXTRA_OUTPUT Uri names the file. A JPEG is written under that
            // last path segment in external storage, so a file exists where the intent asked for
            // one.
            Uri out = shadowOf(e).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            jpeg(new File(Environment.getExternalStorageDirectory(), out.getLastPathSegment()));
            e.onActivityResult(2, Activity.RESULT_OK, null);
        });
    }

    @Test
    public void deletingOnlineRemovesThePatientFromTheServer() throws Exception {
        String mobile = newMobile();
        register("Gone Online", mobile, null);
        CurrentUser admin = signInAsAdmin(false);
        MainAdminActivity a = search(mobile, 1);
        delete(a);
        // The row is gone from the list at once, but the server total is waited for.
        assertEquals(0, rows(a).getAdapter().getItemCount());
        waitFor(() -> serverList(admin, mobile).getInt("total") == 0);
    }

    @Test
    public void deletingOfflineRemovesTheLocalRow() throws Exception {
        String mobile = newMobile();
        localRow("Gone Offline", mobile, "patient");
        signInAsAdmin(true);
        MainAdminActivity a = home();
        // With the offline flag set, the home list shows the local row at position 0.
        waitFor(() -> "Gone Offline".equals(row(a, 0)));
        delete(a);
        assertEquals(0, rows(a).getAdapter().getItemCount());
        try (Cursor c = localRows(mobile)) {
            assertEquals(0, c.getCount());
        }
    }

    /**
     * Lets each photo test supply how its image reaches the edit screen. attach may throw, so file
     * writes need no catch block.
     */
    interface Photo {
        void attach(EditUserActivity e) throws Exception;
    }

    /** Edits a server patient from its row with a new photo, then returns to the list. */
    private void editAndReturn(Photo photo) throws Exception {
        String mobile = newMobile();
        register("Old Name", mobile, null);
        signInAsAdmin(false);
        MainAdminActivity a = search(mobile, 1);
        click(a, 0, R.id.editPatientBtn);
        Intent edit = shadowOf(a).getNextStartedActivity();
        // The home screen is paused and stopped as when another screen covers it. Restarting and
        // resuming it later is what the test waits on to see the new name.
        home.pause().stop();
        EditUserActivity e = Robolectric.buildActivity(EditUserActivity.class, edit).setup().get();
        // The edit screen must show the address the patient was registered with.
        assertEquals("1 Park Street", text(e, R.id.address));
        ((EditText) e.findViewById(R.id.fullName)).setText("New Name");
        ((EditText) e.findViewById(R.id.address)).setText("9 Hill Road");
        photo.attach(e);
        e.onSaveButtonClick(null);
        // The null check comes first because the dialog appears only after the save's server
        // reply.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Update Successful!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        home.restart().resume();
        waitFor(() -> "New Name".equals(row(a, 0)));
        click(a, 0, R.id.editPatientBtn);
        Intent again = shadowOf(a).getNextStartedActivity();
        // The next edit intent must carry the new address and a profile_image_url that answers a
        // GET with status 200.
        assertEquals("9 Hill Road", again.getStringExtra("address"));
        HttpURLConnection get = (HttpURLConnection) new URL(again.getStringExtra("profile_image_url")).openConnection();
        assertEquals(200, get.getResponseCode());
    }

    /** Searches the home's list for the text and waits for the rows and count found. */
    private MainAdminActivity search(String text, int total) throws Exception {
        MainAdminActivity a = home();
        ((EditText) a.findViewById(R.id.searchText)).setText(text);
        a.onSearchClick(null);
        // The list holds at most 10 rows, while the label shows the full total. For example, a
        // total of 11 waits for 10 rows and "Patients: 11".
        waitFor(() -> rows(a).getAdapter().getItemCount() == Math.min(total, 10)
                && ("Patients: " + total).equals(text(a, R.id.patientCount)));
        return a;
    }

    private void pickDate(MainAdminActivity a, int year, int month, int day) {
        a.findViewById(R.id.searchDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A year of 0 or less skips updateDate, so the picker keeps the date it opened with.
        if (year > 0) picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the date callback finishes before the caller
        // reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void delete(MainAdminActivity a) {
        click(a, 0, R.id.deletePatientBtn);
        confirm();
    }

    /** The list, laid out so that its rows exist. */
    private static RecyclerView rows(MainAdminActivity a) {
        RecyclerView rv = (RecyclerView) ((ViewGroup) a.findViewById(R.id.container)).getChildAt(0);
        // Without a measure and layout pass, a RecyclerView binds no holders and
        // findViewHolderForAdapterPosition returns null. The fixed size here sets how many rows
        // get bound.
        rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(400, EXACTLY));
        rv.layout(0, 0, 1080, 400);
        return rv;
    }

    private static String row(MainAdminActivity a, int position) {
        RecyclerView.ViewHolder holder = rows(a).findViewHolderForAdapterPosition(position);
        // Returns null when the position has no holder yet, which lets waitFor conditions poll
        // until the row appears.
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.text1)).getText().toString();
    }

    private static void click(MainAdminActivity a, int position, int button) {
        // Unlike row, this throws if the position has no bound holder.
        rows(a).findViewHolderForAdapterPosition(position).itemView.findViewById(button).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void fill(Activity r, String mobile) {
        // ids and values pair up by index, and the loop runs over ids.length, so values needs at
        // least as many entries. The age field gets a date string, and ageInWord gets the words.
        int[] ids = {R.id.fullName, R.id.address, R.id.mobileNo, R.id.occupation, R.id.age, R.id.ageInWord, R.id.file, R.id.password};
        String[] values = {"Asha Rao", "2 Lake Road", mobile, "Engineer", "5-3-1990", "35 years", "F-7", "secret"};
        for (int i = 0; i < ids.length; i++) ((EditText) r.findViewById(ids[i])).setText(values[i]);
    }

    private static File jpeg(File file) throws Exception {
        // Parent directories are made first, so the file can be written under external storage
        // too.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private Cursor localRows(String mobile) {
        return context.getContentResolver().query(UsersProvider.CONTENT_URI, new String[]{" * "}, "mobile = ?", new String[]{mobile}, null);
    }

    private JSONObject serverList(CurrentUser admin, String text) throws Exception {
        // Asks for page 1 with the search text and an empty sd, and returns the reply object with
        // its data and total.
        return new JSONObject(call("getPatientList", "userId", admin.getUser_id(), "token", admin.getToken(),
                "s", text, "sd", "", "paged", "1"));
    }
}
