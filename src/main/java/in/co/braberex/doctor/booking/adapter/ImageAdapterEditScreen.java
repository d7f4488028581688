/*
 * Shows a grid of image URLs loaded with Glide, opens the tapped image full screen, and lets a
 * user whose stored role is "administrator" delete an image on the server. A delete tap records
 * the image's file name and row position in two fields shared by every row, then shows a confirm
 * dialog. Confirming starts an AsyncTask that posts the user id, token and file name to the app's
 * URL. The row at the recorded position leaves the list only when the JSON reply carries code 200,
 * so the tap must set both fields before the dialog's yes button runs.
 */
package in.co.braberex.doctor.booking.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import in.co.braberex.doctor.booking.DoctorBooking;
import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.activity.FullScreenViewActivity;
import in.co.braberex.doctor.booking.classes.ClassReadStream;
import in.co.braberex.doctor.booking.classes.CurrentUser;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the caller's ArrayList by reference, so a removal after a confirmed delete also changes
 * the list the caller passed in.
 */
public class ImageAdapterEditScreen extends BaseAdapter {
    private final Context mContext;

    private final ArrayList<String> imageUrls;
    /**
     * Last path segment of the URL whose delete button was tapped last, e.g. "a/b/c.jpg" gives
     * "c.jpg"; one value for all rows, so the latest tap wins.
     */
    private String lastDeleteimageName;
    /**
     * Index removed from imageUrls on a code-200 reply; it is shared like lastDeleteimageName and
     * must point at the same entry.
     */
    private int deletePosition;
    private final ProgressDialog pd;
    private final AlertDialog.Builder alertDialog;
    private final CurrentUser currentUser;

    public ImageAdapterEditScreen(Context c, ArrayList<String> imageUrls) {
        mContext = c;
        this.imageUrls = imageUrls;
        // Glide.get returns the Glide singleton for this context, creating it on first use.
        Glide.get(mContext);
        pd = new ProgressDialog(mContext);
        pd.setMessage("Loading..");
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);

        currentUser = new CurrentUser(mContext);

        // The builder is kept and show() is called on each delete tap, which builds and shows a
        // new dialog every time.
        alertDialog = new AlertDialog.Builder(mContext).setTitle("Delete image")
                .setMessage("Are you sure you want to delete this image?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entry leaves the grid only when the server confirms the delete.
                        // Uses the name captured when the delete button was tapped, not the
                        // position's current URL.
                        deleteImageFromServer(lastDeleteimageName);
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }

    public int getCount() {
        return imageUrls.size();
    }

    /**
     * These return null and 0 for every position, so images can only be reached through imageUrls
     * by index.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is ignored, so each view's
        // listeners capture the position it was built for.
        View view = LayoutInflater.from(mContext).inflate(R.layout.image_list_item, parent, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.imgItem);
        ImageView deleteImageBtn = (ImageView) view.findViewById(R.id.deleteImageBtn);
        deleteImageBtn.setVisibility(View.GONE);
        // Hidden by default and shown only when the stored role fully matches the pattern
        // "administrator".
        if(currentUser.getUser_role().matches("administrator")) {
            deleteImageBtn.setVisibility(View.VISIBLE);
        }
        // thumbnail(0.1f) first shows a copy at a tenth of full size, and DiskCacheStrategy.SOURCE
        // keeps the downloaded original on disk.
        Glide.with(mContext)
                .load(imageUrls.get(position))
                .thumbnail(0.1f)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .crossFade()
                .into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = v.getContext();
                Intent i = new Intent(c, FullScreenViewActivity.class);
                // The full URL goes under the "url" extra, not the file name used for deleting.
                i.putExtra("url", imageUrls.get(position));
                c.startActivity(i);
            }
        });

        deleteImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog appears before the fields are set, but the yes click comes in a later
                // UI event, so by then both fields hold this row's values.
                alertDialog.show();
                String imageName = imageUrls.get(position);
                // String.split drops trailing empty parts, so "a/b/" gives ["a","b"] and "b" is
                // taken; a URL with no "/" is used whole.
                String imgArr[] = imageName.split("/");
                int len = imgArr.length;
                lastDeleteimageName = imgArr[len-1];
                deletePosition = position;
            }
        });

        return view;
    }

    private void deleteImageFromServer(String imageName) {
        // Only checks that a network is connected, not that it actually reaches the server.
        if(isConnected()){
            ImageDeleteHandler client = new ImageDeleteHandler();
            // Argument order must stay user id, token, name, because doInBackground reads them as
            // params[0], params[1] and params[2].
            client.execute(currentUser.getUser_id(),currentUser.getToken(),imageName);
        }else {
            pd.hide();
            ShowToast("Connect to internet");
        }
    }
    private void ShowToast(String msg){
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }
    private boolean isConnected(){
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only an active network that is connected counts, not one still connecting.
        return activeNetwork != null && activeNetwork.isConnected();
    }

        /**
         * Inner class, so it reads the adapter's context, list, position and dialog; the POST runs
         * off the UI thread and its result is handled back on it in onPostExecute.
         */
        private class ImageDeleteHandler extends AsyncTask<String, String, JSONArray> {
            protected JSONArray doInBackground(String... params) {
                HttpURLConnection conn = null;
                // Starts empty, so any non-200 code or exception returns an empty array and
                // onPostExecute removes nothing.
                JSONArray response = new JSONArray();
                String regUrl = ((DoctorBooking)mContext.getApplicationContext()).getUrl();
                Log.w("regUrl",regUrl);
                try {
                    URL url = new URL(regUrl);
                    conn = (HttpURLConnection) url.openConnection();

                    // Form-encode the values so '&' or '=' in them cannot break the form fields.
                    for (int i = 0; i < params.length; i++) {
                        // A null user id or token becomes the text "null" through String.valueOf
                        // before encoding.
                        params[i] = URLEncoder.encode(String.valueOf(params[i]), "UTF-8");
                    }
                    String urlParameters  = "action=wp_rest&endpoint=deleteImage&userId="+params[0]+"&token="+params[1]+"&image_name="+params[2];

                    byte[] postData       = urlParameters.getBytes( Charset.forName("UTF-8") );
                    int    postDataLength = postData.length;
                    conn.setDoOutput(true);
                    // Redirects are not followed, so a 3xx reply counts as a failure here.
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("charset", "utf-8");
                    // After URL encoding the body is all ASCII, so its UTF-8 byte count equals its
                    // character count.
                    conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                    conn.setUseCaches(false);
                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.write(postData);
                    // getResponseCode sends the request and waits for the status line.
                    int responseCode=conn.getResponseCode();
                    if(responseCode == HttpURLConnection.HTTP_OK){
                        ClassReadStream classReadStream = new ClassReadStream();
                        String responseString = classReadStream.readStream(conn.getInputStream());
                        response = new JSONArray(responseString);
                    }else{
                        // Only 502 produces a message; other failing codes end quietly with the
                        // empty array.
                        if(responseCode==HttpURLConnection.HTTP_BAD_GATEWAY) {
                            // This runs on the background thread, so the Toast is shown from
                            // onProgressUpdate.
                            publishProgress("Error code : "+responseCode);
                        }
                    }
                } catch (Exception e) {
                    // The error is only logged; the empty array from before is still returned.
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return response;
            }
            @Override
            protected void onProgressUpdate(String... values) {
                // Runs on the UI thread, where a Toast may be shown.
                ShowToast(values[0]);
            }
            /**
             * Drops the image from the grid on a 200 reply; the message is read but not shown.
             */
            protected void onPostExecute(JSONArray result) {
                pd.dismiss();
                if(result!=null) {
                    try {
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject jo = result.getJSONObject(i);
                            // A missing or non-numeric "code" throws, which ends the loop through
                            // the catch below.
                            Integer code = jo.getInt("code");
                            String msg = null;
                            if(code==200) {
                                msg = jo.getString("message");
                                // Each object with code 200 removes once more at deletePosition;
                                // remove(int) shifts later URLs down, and notifyDataSetChanged
                                // redraws the grid so positions match again.
                                imageUrls.remove(deletePosition);
                                notifyDataSetChanged();
                            }else {
                                msg = jo.getString("message");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
}
