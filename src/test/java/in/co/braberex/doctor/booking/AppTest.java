package in.co.braberex.doctor.booking;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import bookingserver.BookingServer;

import in.co.braberex.doctor.booking.classes.CurrentUser;
import in.co.braberex.doctor.booking.contentProvider.UsersProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the server stand-in listening where R.string.baseUrl points, a way to
 * wait for the app's background requests, and a session set up as a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BookingServer server;
    private static final AtomicInteger mobiles = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

    protected Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        if (server == null) {
            int port = Uri.parse(context.getString(R.string.baseUrl)).getPort();
            server = BookingServer.start(port, BookingServer.DEFAULT_ADMIN_MOBILE, BookingServer.DEFAULT_ADMIN_PASS);
        }
    }

    /** A mobile number no other test has used. */
    protected static String newMobile() {
        return "7" + String.format("%09d", mobiles.incrementAndGet());
    }

    /**
     * Runs the main looper, while the app's requests run on their threads, until no AsyncTask is
     * at work and the condition holds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (tasks.getActiveCount() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Measures and lays the view out on a phone-sized screen, so that its rows exist. */
    protected static <V extends View> V laidOut(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** Presses yes in the confirmation dialog the app showed last. */
    protected static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user row kept on the phone, as offline registration makes it. */
    protected void localRow(String name, String mobile, String role) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("mobile", mobile);
        row.put("role", role);
        context.getContentResolver().insert(UsersProvider.CONTENT_URI, row);
    }

    /** Posts one call to the server as the app does and returns its reply text. */
    protected String call(String endpoint, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder("action=wp_rest&endpoint=" + endpoint);
        for (int i = 0; i < pairs.length; i += 2) {
            body.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(context.getString(R.string.baseUrl)).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    /** Registers a user through signup ("manager" or null for a patient) and returns its reply. */
    protected JSONObject register(String name, String mobile, String role) throws Exception {
        JSONObject admin = login(BookingServer.DEFAULT_ADMIN_MOBILE, BookingServer.DEFAULT_ADMIN_PASS);
        return new JSONArray(call("signup", "role", role == null ? "" : role, "current_user_id", admin.getString("user_id"),
                "token", admin.getString("token"), "fullName", name, "address", "1 Park Street", "mobile", mobile,
                "occupation", "Teacher", "age", "5-3-1990", "ageInWordText", "35 years", "file", "F-1", "pass", "secret",
                "manager_id", "0")).getJSONObject(0);
    }

    protected JSONObject login(String mobile, String pass) throws Exception {
        return new JSONArray(call("login", "mobile", mobile, "pass", pass)).getJSONObject(0);
    }

    /** Stores the session the sign-in screen would store for this user. */
    protected CurrentUser signIn(String mobile, String pass, boolean offline) throws Exception {
        JSONObject jo = login(mobile, pass);
        CurrentUser currentUser = new CurrentUser(context);
        currentUser.setToken(jo.getString("token"));
        currentUser.setUser_id(jo.getString("user_id"));
        currentUser.setUser_role(jo.getString("user_role"));
        currentUser.setUser_name(jo.getString("mobile"));
        currentUser.setDisplay_name(jo.getString("display_name"));
        currentUser.setOffline(offline);
        currentUser.update();
        return currentUser;
    }

    protected CurrentUser signInAsAdmin(boolean offline) throws Exception {
        return signIn(BookingServer.DEFAULT_ADMIN_MOBILE, BookingServer.DEFAULT_ADMIN_PASS, offline);
    }
}
