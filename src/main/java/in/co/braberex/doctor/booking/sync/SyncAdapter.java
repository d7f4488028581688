/*
 * Uploads local user rows that are flagged as unsynced to the server, then stores the token and
 * user id the server sends back. onPerformSync reads the rows with sync_status 1 from the users
 * provider and turns each one into a JSON object. It URL-encodes the resulting array into a form
 * body and posts it through a shared Volley queue. The post is asynchronous, so onPerformSync
 * returns before the server answers. Later, the response listener matches each returned user by
 * mobile, writes its token and user_id, and sets sync_status to 0.
 */
package in.co.braberex.doctor.booking.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.co.braberex.doctor.booking.DoctorBooking;
import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.classes.CurrentUser;
import in.co.braberex.doctor.booking.contentProvider.UsersProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sync framework calls onPerformSync on a background thread that AbstractThreadedSyncAdapter
 * manages.
 */
class SyncAdapter extends AbstractThreadedSyncAdapter {

    private final ContentResolver mContentResolver;
    /**
     * Used for provider queries and reads, and as the context for creating the Volley queue.
     */
    private Context mCtx;
    /**
     * Supplies current_user_id for the request body.
     */
    private CurrentUser currentUser;
    /**
     * Made on the first sync and kept for the later ones, whichever service instance runs them, so
     * its threads are started once.
     */
    private static RequestQueue requestQueue;

    /**
     * Passing true for autoInitialize lets the framework mark the authority syncable for an
     * account that has not yet been initialized.
     */
    SyncAdapter(Context context) {
        super(context, true);
        mContentResolver = context.getContentResolver();
        mCtx = context;
        currentUser = new CurrentUser(mCtx);
    }

    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContentResolver = context.getContentResolver();

    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // Collect all users still marked as unsynced
        String[] projection = new String[]{" * "};
        // A value of 1 marks a row as not yet uploaded, and the response handler resets it to 0.
        // Rows therefore stay selected on every sync until a server reply names their mobile
        // number.
        String select = " sync_status = ? ";
        String[] selectionArg = new String[]{"1"};
        String sort = "";
        Cursor syncCursor = mCtx.getContentResolver().query(UsersProvider.CONTENT_URI, projection, select, selectionArg, sort);

        // If the cursor is null or has no rows, this stays empty and the request is still sent
        // with jsonData "[]".
        JSONArray jsonArray = new JSONArray();
        if (syncCursor != null) {
            try {
                if (syncCursor.getCount() > 0) {
                    while (syncCursor.moveToNext()) {
                        JSONObject object = new JSONObject();
                        // Every column is read as a string. org.json drops a key whose value is
                        // null, so a row with no occupation produces an object without an
                        // "occupation" entry.
                        object.put("_id", syncCursor.getString(syncCursor.getColumnIndex("_id")));
                        object.put("name", syncCursor.getString(syncCursor.getColumnIndex("name")));
                        object.put("address", syncCursor.getString(syncCursor.getColumnIndex("address")));
                        object.put("mobile", syncCursor.getString(syncCursor.getColumnIndex("mobile")));
                        object.put("occupation", syncCursor.getString(syncCursor.getColumnIndex("occupation")));
                        object.put("dob", syncCursor.getString(syncCursor.getColumnIndex("dob")));
                        object.put("age", syncCursor.getString(syncCursor.getColumnIndex("age")));
                        object.put("file", syncCursor.getString(syncCursor.getColumnIndex("file")));
                        object.put("password", syncCursor.getString(syncCursor.getColumnIndex("password")));
                        object.put("token", syncCursor.getString(syncCursor.getColumnIndex("token")));
                        object.put("role", syncCursor.getString(syncCursor.getColumnIndex("role")));
                        object.put("user_id", syncCursor.getString(syncCursor.getColumnIndex("user_id")));
                        object.put("user_icon", syncCursor.getString(syncCursor.getColumnIndex("user_icon")));
                        object.put("present_complaint", syncCursor.getString(syncCursor.getColumnIndex("present_complaint")));
                        object.put("prescriptions", syncCursor.getString(syncCursor.getColumnIndex("prescriptions")));
                        object.put("timestamp", syncCursor.getString(syncCursor.getColumnIndex("timestamp")));
                        object.put("updated", syncCursor.getString(syncCursor.getColumnIndex("updated")));
                        object.put("sync_status", syncCursor.getString(syncCursor.getColumnIndex("sync_status")));
                        jsonArray.put(object);
                    }
                }
            } catch (JSONException e) {
                // A JSONException ends the loop early, but objects already added stay in the array
                // and are still uploaded.
                Log.w("aaaa", "Error :  " + e.getMessage());
            } finally {
                syncCursor.close();
            }
        }

        // The queue is created lazily on the first sync and reused afterwards.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(mCtx);
        String encodedJson;
        try {
            // The JSON is encoded because an '&' or '=' inside a name or address would otherwise
            // split the form body. For example, "[{" becomes "%5B%7B".
            encodedJson = URLEncoder.encode(jsonArray.toString(), "utf-8");
        } catch (UnsupportedEncodingException uee) {
            // UTF-8 support is required on the Java platform, so this raw fallback is not expected
            // to run.
            encodedJson = jsonArray.toString();
        }
        // The body has four form fields, and only jsonData carries row data.
        final String mRequestBody = "action=wp_rest&endpoint=uploadUser&current_user_id=" + currentUser.getUser_id() + "&jsonData=" + encodedJson;


        String url = DoctorBooking.getContext().getResources().getString(R.string.baseUrl);
        Log.w("aaaa", "Error :  " + jsonArray.length());

        StringRequest stringRequest =  new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Null responses and responses of one character or fewer are ignored, and
                    // nothing is updated for them.
                    if (response != null && response.length() > 1) {
                        JSONArray userArray = new JSONArray(response);
                        // getString throws if any of the six keys is missing. That jumps to the
                        // catch below and skips the remaining entries, but updates already made
                        // stay applied.
                        for (int i = 0; i < userArray.length(); i++) {
                            JSONObject jo = userArray.getJSONObject(i);
                            String token = jo.getString("token");
                            String user_id = jo.getString("user_id");
                            String user_role = jo.getString("user_role");
                            String mobile = jo.getString("mobile");
                            String email = jo.getString("email");
                            String display_name = jo.getString("display_name");

                            // Store server-assigned token and id, and mark the row as synced
                            ContentValues values = new ContentValues();
                            values.put("token", token);
                            values.put("user_id", user_id);
                            values.put("sync_status", 0);

                            // Rows are matched by mobile rather than by _id, so every local row
                            // with that mobile number is updated. The email, user_role and
                            // display_name values are read but not stored.
                            String where = "mobile=?";
                            String[] whereArgs = new String[]{mobile};
                            mCtx.getContentResolver().update(UsersProvider.CONTENT_URI, values, where, whereArgs);

                        }
                    }

                } catch (Exception e) {
                    Log.w("aaaa", "Error : " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure, no row is changed, so the same rows are sent again on the next sync.
                Log.w("aaaa", "That didn't work!" + error);
            }
        }) {
            @Override
            public String getBodyContentType() {
                // This matches the form-encoded body built above.
                return "application/x-www-form-urlencoded; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The body string is sent as UTF-8 bytes.
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }
        };
         // add returns at once, and syncResult is never filled in. The framework therefore sees
         // this sync as finished whatever the server later replies.
         requestQueue.add(stringRequest);
    }
}
