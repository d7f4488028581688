/*
 * Tests of a patient's prescription list, the add and edit screen, image deletion and the
 * full-screen viewer, all run against the booking server. Each test registers its own patient and
 * keeps the id in patientId. asAdmin logs in as the default admin and starts every server call
 * with the admin's userId, token and that patient_id. saveRx uses asAdmin to store prescriptions
 * before the screens open, and serverList uses it to read them back. Screens are built from the
 * intents the previous screen started, through opened, so their extras arrive as the app sent
 * them.
 */
package in.co.braberex.doctor.booking;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import bookingserver.BookingServer;

import in.co.braberex.doctor.booking.activity.AddPrescriptionActivity;
import in.co.braberex.doctor.booking.activity.FullScreenViewActivity;
import in.co.braberex.doctor.booking.activity.MainAdminActivity;
import in.co.braberex.doctor.booking.activity.PrescriptionListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Listing, writing, editing and deleting a patient's prescriptions, and viewing their images. */
public class PrescriptionsTest extends AppTest {
    /**
     * Set by newPatient and read by asAdmin and openList, so each test must call newPatient before
     * either of them.
     */
    private String patientId;

    private void newPatient(String name, String mobile) throws Exception {
        patientId = register(name, mobile, null).getString("user_id");
    }

    /**
     * Builds a 40 by 30 JPEG at quality 90 in memory, used as the image bytes sent to the server
     * and as the picked file.
     */
    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Calls the server as the administrator about this test's patient. */
    private String asAdmin(String endpoint, String... pairs) throws Exception {
        JSONObject a = login(BookingServer.DEFAULT_ADMIN_MOBILE, BookingServer.DEFAULT_ADMIN_PASS);
        // The fixed pairs come first and the caller's pairs follow. The list is passed to call as
        // alternating key and value strings.
        List<String> all = new ArrayList<>(Arrays.asList("userId", a.getString("user_id"), "token", a.getString("token"), "patient_id", patientId));
        all.addAll(Arrays.asList(pairs));
        return call(endpoint, all.toArray(new String[0]));
    }

    private void saveRx(String content, int images) throws Exception {
        // Every call sends prescription_id 0. Two calls in the delete test give two rows.
        List<String> pairs = new ArrayList<>(Arrays.asList("prescription_id", "0", "prescription_content", content));
        for (int i = 0; i < images; i++) {
            // Each image adds another prescription_image pair. NO_WRAP keeps the Base64 text on a
            // single line.
            pairs.addAll(Arrays.asList("prescription_image", Base64.encodeToString(jpeg(), Base64.NO_WRAP)));
        }
        asAdmin("savePrescription", pairs.toArray(new String[0]));
    }

    private JSONArray serverList() throws Exception {
        return new JSONArray(asAdmin("getPrescriptionList"));
    }

    private static RecyclerView rows(AppCompatActivity activity) {
        return (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static View row(AppCompatActivity activity, int position) {
        return laidOut(rows(activity)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Starts the list for patientId with the name extra and waits until the adapter holds exactly
     * the given number of rows. The controller is returned so a test can pause and resume the
     * screen.
     */
    private ActivityController<PrescriptionListActivity> openList(String name, final int rows) throws Exception {
        ActivityController<PrescriptionListActivity> list = Robolectric.buildActivity(PrescriptionListActivity.class,
                new Intent(context, PrescriptionListActivity.class).putExtra("patient_id", patientId).putExtra("patient_name", name)).setup();
        waitFor(() -> rows(list.get()).getAdapter().getItemCount() == rows);
        return list;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The screen that the last tap on the given one started. */
    private static <T extends Activity> T opened(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen, shadowOf(next).getIntentClass());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void aPatientRowListsTheirPrescriptionsWithDateAndImages() throws Exception {
        String mobile = newMobile();
        newPatient("Ravi Das", mobile);
        saveRx("Take rest", 4);
        signInAsAdmin(false);
        MainAdminActivity home = Robolectric.setupActivity(MainAdminActivity.class);
        ((EditText) home.findViewById(R.id.searchText)).setText(mobile);
        home.onSearchClick(null);
        waitFor(() -> rows(home).getAdapter().getItemCount() == 1);
        // The addPrescription button on the patient's row is what opens the prescription list.
        row(home, 0).findViewById(R.id.addPrescription).performClick();
        PrescriptionListActivity list = opened(home, PrescriptionListActivity.class);
        waitFor(() -> rows(list).getAdapter().getItemCount() == 1);
        assertEquals("Ravi Das", list.getSupportActionBar().getTitle());
        View row = row(list, 0);
        assertEquals("Take rest", text(row, R.id.prescriptionContent));
        // The post date comes in seconds since the epoch, so it is multiplied by 1000 for Date.
        Date posted = new Date(serverList().getJSONObject(0).getLong("prescription_post_date") * 1000);
        int day = Integer.parseInt(new SimpleDateFormat("d").format(posted));
        // Days 10 to 19, where day / 10 is 1, take "th"; otherwise a last digit of 1, 2 or 3 takes
        // "st", "nd" or "rd". For example, 1 gives 1st, 12 gives 12th, 22 gives 22nd and 31 gives
        // 31st.
        String suffix = day / 10 == 1 ? "th" : day % 10 == 1 ? "st" : day % 10 == 2 ? "nd" : day % 10 == 3 ? "rd" : "th";
        // The expected text is the ordinal day, a space, the full month name, a comma and a
        // four-digit year.
        assertEquals(day + suffix + new SimpleDateFormat(" MMMM, yyyy").format(posted), text(row, R.id.prescriptionDate));
        GridView grid = row.findViewById(R.id.gridview);
        assertEquals(4, grid.getChildCount());   // two rows of three, all inside the list row
        // The fourth image starts below the top and ends within the grid's height, so the grid is
        // tall enough to show its second row inside the list row.
        assertTrue(grid.getChildAt(3).getBottom() <= grid.getHeight() && grid.getChildAt(3).getTop() > 0);
    }

    @Test
    public void theAdministratorAddsAPrescriptionWithTextAndAnImage() throws Exception {
        newPatient("Mina Roy", newMobile());
        signInAsAdmin(false);
        ActivityController<PrescriptionListActivity> back = openList("Mina Roy", 0);
        PrescriptionListActivity list = back.get();
        // The add action is reached through the toolbar's menu. performIdentifierAction returns
        // true only when the item's action ran.
        assertTrue(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_add, 0));
        AddPrescriptionActivity add = opened(list, AddPrescriptionActivity.class);

        shadowOf(add.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        add.onClickSelectImages(null);
        Intent pick = shadowOf(add).getNextStartedActivity();   // ACTION_GET_CONTENT
        File photo = new File(context.getCacheDir(), "rx.jpg");
        Files.write(photo.toPath(), jpeg());
        // receiveResult hands the screen the pick intent's result, with the written file's Uri as
        // data.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ((EditText) add.findViewById(R.id.prescriptionContent)).setText("Paracetamol twice a day");
        add.onSaveButtonClick(null);
        waitFor(() -> add.isFinishing());

        JSONObject saved = serverList().getJSONObject(0);
        assertEquals("Paracetamol twice a day", saved.getString("prescription_content"));
        assertEquals(1, saved.getJSONArray("images").length());
        // Pausing and resuming stands in for coming back from the add screen, and the list must
        // reload to show the new row.
        back.pause().resume();   // back from the add screen: the list reloads
        waitFor(() -> rows(list).getAdapter().getItemCount() == 1);
    }

    @Test
    public void editingAPrescriptionChangesItsTextAndKeepsItsImages() throws Exception {
        newPatient("Tara Sen", newMobile());
        saveRx("Old advice", 1);
        signInAsAdmin(false);
        PrescriptionListActivity list = openList("Tara Sen", 1).get();
        row(list, 0).findViewById(R.id.editPrescriptiontBtn).performClick();
        AddPrescriptionActivity edit = opened(list, AddPrescriptionActivity.class);
        EditText content = edit.findViewById(R.id.prescriptionContent);
        assertEquals("Old advice", content.getText().toString());
        // The edit screen shows the existing image in its own grid before any change.
        assertEquals(1, ((GridView) edit.findViewById(R.id.gridview)).getAdapter().getCount());
        content.setText("New advice");
        edit.onSaveButtonClick(null);
        waitFor(() -> edit.isFinishing());
        JSONArray server = serverList();
        // One prescription on the server means the edit changed it rather than adding a second
        // one.
        assertEquals(1, server.length());
        JSONObject rx = server.getJSONObject(0);
        assertEquals("New advice", rx.getString("prescription_content"));
        assertEquals(1, rx.getJSONArray("images").length());
    }

    @Test
    public void theAdministratorDeletesAnImageAndAPrescription() throws Exception {
        newPatient("Uma Pal", newMobile());
        saveRx("First", 1);
        saveRx("Second", 0);
        signInAsAdmin(false);
        PrescriptionListActivity list = openList("Uma Pal", 2).get();
        GridView grid = row(list, 0).findViewById(R.id.gridview);
        grid.getChildAt(0).findViewById(R.id.deleteImageBtn).performClick();
        confirm();
        // Waits until both the row's grid and the server's image list are empty.
        waitFor(() -> grid.getAdapter().getCount() == 0 && serverList().getJSONObject(0).getJSONArray("images").length() == 0);

        row(list, 0).findViewById(R.id.deletePrescriptionBtn).performClick();
        confirm();
        // After the first prescription is deleted, "Second" moves up to row 0.
        waitFor(() -> rows(list).getAdapter().getItemCount() == 1);
        assertEquals("Second", text(row(list, 0), R.id.prescriptionContent));
        row(list, 0).findViewById(R.id.deletePrescriptionBtn).performClick();
        confirm();
        waitFor(() -> serverList().length() == 0 && rows(list).getAdapter().getItemCount() == 0);
        // Deleting the last prescription leaves an empty list and a "No Data Found" toast.
        assertEquals("No Data Found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheListBeforeItsRequestRunsEndsQuietly() throws Exception {
        newPatient("Lal Dey", newMobile());
        signInAsAdmin(false);
        CountDownLatch hold = new CountDownLatch(1);
        // Fills AsyncTask's serial executor with a task blocked on the latch, so any task the list
        // queues waits until the activity has been destroyed.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread instead of letting them stop the run. The
        // old handler is restored in finally, so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Robolectric.buildActivity(PrescriptionListActivity.class, new Intent(context, PrescriptionListActivity.class)
                    .putExtra("patient_id", patientId).putExtra("patient_name", "Lal Dey")).setup().pause().stop().destroy();
            // Releasing the latch lets the list's queued work run only after destroy.
            hold.countDown();
            waitFor(() -> true);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list prints as "[]", and any caught exception shows up in the failure message.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void tappingAnImageOpensItFullScreen() throws Exception {
        newPatient("Kavi Jain", newMobile());
        saveRx("With image", 1);
        signInAsAdmin(false);
        PrescriptionListActivity list = openList("Kavi Jain", 1).get();
        ((GridView) row(list, 0).findViewById(R.id.gridview)).getChildAt(0).findViewById(R.id.imgItem).performClick();
        FullScreenViewActivity full = opened(list, FullScreenViewActivity.class);
        JSONObject rx = serverList().getJSONObject(0);
        // The full-screen url must be UPLOAD_URL followed by the image's name.
        assertEquals(rx.getString("UPLOAD_URL") + rx.getJSONArray("images").getJSONObject(0).getString("image_name"), full.getIntent().getStringExtra("url"));
        final ViewPager pager = laidOut((ViewPager) full.findViewById(R.id.pager));
        assertEquals(1, pager.getAdapter().getCount());
        // Waits for the image to load into the pager page.
        waitFor(() -> ((ImageView) pager.getChildAt(0).findViewById(R.id.imgDisplay)).getDrawable() != null);
    }

    @Test
    public void aPatientSeesTheirPrescriptionsButCannotChangeThem() throws Exception {
        String mobile = newMobile();
        newPatient("Nila Bose", mobile);
        saveRx("Drink water", 1);
        // Signs in with the patient's own mobile instead of the admin's.
        signIn(mobile, "secret", false);
        PrescriptionListActivity list = openList("Nila Bose", 1).get();
        View row = row(list, 0);
        // For a patient, the edit, delete and image-delete buttons are GONE and the add item is
        // missing from the toolbar menu.
        assertEquals(View.GONE, row.findViewById(R.id.editPrescriptiontBtn).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.deletePrescriptionBtn).getVisibility());
        assertEquals(View.GONE, ((ViewGroup) row.findViewById(R.id.gridview)).getChildAt(0).findViewById(R.id.deleteImageBtn).getVisibility());
        assertNull(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_add));
    }

    @Test
    public void aSaveThatCannotGoThroughKeepsTheScreenAndSaysWhy() throws Exception {
        newPatient("Joy Kar", newMobile());
        saveRx("Gone soon", 0);
        // The prescription's id is kept so the edit screen opens on it and the server copy can be
        // deleted later.
        String rxId = serverList().getJSONObject(0).getString("prescription_id");
        signInAsAdmin(false);
        AddPrescriptionActivity add = Robolectric.buildActivity(AddPrescriptionActivity.class, new Intent(context, AddPrescriptionActivity.class)
                .putExtra("patient_id", patientId).putExtra("prescription_id", rxId)).setup().get();
        EditText content = add.findViewById(R.id.prescriptionContent);
        // Saving with empty content sets an error on the field and shows no dialog.
        add.onSaveButtonClick(null);
        assertNotNull(content.getError());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The prescription is deleted on the server behind the open screen, so the next save gets
        // "Prescription not found." and the screen stays open.
        asAdmin("deletePrescription", "prescription_id", rxId);
        content.setText("Too late");
        add.onSaveButtonClick(null);
        waitFor(() -> "Prescription not found.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(add.isFinishing());

        // With no network, saving shows a "Connect to the internet" dialog, the screen stays open
        // and the server still has no prescriptions.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        add.onSaveButtonClick(null);
        assertEquals("Connect to the internet", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertFalse(add.isFinishing());
        assertEquals(0, serverList().length());
    }
}
