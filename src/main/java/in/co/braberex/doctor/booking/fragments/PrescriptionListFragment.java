/*
 * Shows one patient's prescriptions in a RecyclerView and lets administrators edit or delete them.
 * The data comes from form-encoded POST requests to the URL held by the DoctorBooking application.
 * onCreateView builds the list, a progress dialog and a delete-confirmation dialog, then starts a
 * fetch, and onResume fetches again. PrescriptionListHandler runs the request on a background
 * thread and refills the `data` list, which is the same object the adapter reads. A row's delete
 * button stores its id in lastDeleteId and shows the confirmation dialog. Confirming sends a
 * delete request, and a success code from the server starts a fresh fetch.
 */
package in.co.braberex.doctor.booking.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import in.co.braberex.doctor.booking.DoctorBooking;
import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.activity.AddPrescriptionActivity;
import in.co.braberex.doctor.booking.activity.PrescriptionListActivity;
import in.co.braberex.doctor.booking.adapter.ImageAdapterEditScreen;
import in.co.braberex.doctor.booking.classes.ClassReadStream;
import in.co.braberex.doctor.booking.classes.CurrentUser;
import in.co.braberex.doctor.booking.classes.ImageListGridView;
import in.co.braberex.doctor.booking.classes.Prescription;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrescriptionListFragment extends Fragment {
    /**
     * Read from the host activity when the view is created, then sent with every list and delete
     * request and copied into each parsed Prescription.
     */
    private String patient_id;
    /**
     * The adapter keeps a reference to this list, so the handlers clear and refill it in place and
     * then notify the adapter.
     */
    private ArrayList<Prescription> data;
    /**
     * Shown before each request starts. The no-connection branch hides it, and otherwise the
     * handler's onPostExecute dismisses it.
     */
    private ProgressDialog pd;
    private CurrentUser currentUser;
    private RecyclerView.Adapter prescriptionAdapter;
    private AlertDialog.Builder alertDialog;
    /**
     * Written by a row's delete button and read by the dialog's positive button when it is
     * clicked, so it always holds the id of the row tapped most recently.
     */
    private String lastDeleteId = "0";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onAttach(getContext());
        // The cast ties this fragment to PrescriptionListActivity; any other host activity throws
        // ClassCastException here.
        patient_id = ((PrescriptionListActivity) getActivity()).getPatient_id();
        RecyclerView rv = (RecyclerView) inflater.inflate(R.layout.fragment_week_days_list, container, false);
        // Created empty and handed to the adapter, so the list shows no rows until the first fetch
        // finishes.
        data = new ArrayList<>();
        pd = new ProgressDialog(getActivity());
        pd.setMessage("Loading..");
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(rv.getContext());
        rv.setLayoutManager(mLayoutManager);
        prescriptionAdapter = new RecyclerViewAdapter(getContext(), data);
        rv.setAdapter(prescriptionAdapter);
        currentUser = new CurrentUser(getContext());
        // A single builder is kept for the fragment's lifetime, and each delete tap calls show()
        // on it, which creates and shows a new dialog.
        alertDialog = new AlertDialog.Builder(getContext())
                .setTitle("Delete entry")
                .setMessage("Are you sure you want to delete this entry?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the field at click time, after the row's delete listener has set
                        // it.
                        deletePrescriptionFromServer(lastDeleteId);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
        // Starts the first load as soon as the list and dialogs exist, because the handler's
        // callbacks use pd, data and prescriptionAdapter.
        getPrescriptionListFromServer();
        return rv;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads whenever the fragment resumes, so changes made in AddPrescriptionActivity show
        // up after returning from it.
        getPrescriptionListFromServer();
    }

    private void getPrescriptionListFromServer() {
        pd.show();
        if (isConnected()) {
            PrescriptionListHandler client = new PrescriptionListHandler();
            // The argument order must match how PrescriptionListHandler reads params: [0] user id,
            // [1] token, [2] patient id.
            client.execute(currentUser.getUser_id(), currentUser.getToken(), patient_id);
        } else {
            pd.hide();
            ShowToast("Connect to internet");
        }
    }

    /**
     * Formats an epoch time in milliseconds using the device's default time zone and locale. For
     * example, pattern "d" gives the unpadded day of the month, such as "7".
     */
    private static String getDate(long milliSeconds, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Returns the English ordinal suffix for a day number. 11, 12 and 13 are tested first because
     * they take "th" even though their last digits are 1 to 3. For example, 21 gives "st", 12
     * gives "th" and 23 gives "rd". A null argument throws when it is unboxed.
     */
    private String getDayOfMonthSuffix(final Integer n) {
        String s;
        if (n >= 11 && n <= 13) {
            s = "th";
        } else {
            switch (n % 10) {
                case 1:
                    s = "st";
                    break;
                case 2:
                    s = "nd";
                    break;
                case 3:
                    s = "rd";
                    break;
                default:
                    s = "th";
                    break;
            }
        }
        return s;
    }

    private void ShowToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    private boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only checks that the active network is connected, not that it reaches the server.
        return activeNetwork != null && activeNetwork.isConnected(); //returns true/false
    }

    private void deletePrescriptionFromServer(String prescription_id) {
        pd.show();
        if (isConnected()) {
            PrescriptionDeleteHandler client = new PrescriptionDeleteHandler();
            // Adds the prescription id as a fourth argument, which becomes params[3] in
            // PrescriptionDeleteHandler.
            client.execute(currentUser.getUser_id(), currentUser.getToken(), patient_id, prescription_id);
        } else {
            pd.hide();
            ShowToast("Connect to internet");
        }
    }

    /**
     * Binds each Prescription in the shared list to a row with its content, its formatted date, an
     * image grid and two admin-only buttons.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        private final List<Prescription> mValues;
        private final TypedValue mTypedValue = new TypedValue();

        RecyclerViewAdapter(Context context, List<Prescription> items) {
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.prescription_list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Holders are recycled, so the ids are copied into the holder and the listeners are
            // set again on every bind. The listeners read the holder's fields when clicked, not
            // when bound.
            holder.prescription_id = mValues.get(position).getPrescription_id();
            holder.patient_id = mValues.get(position).getPatient_id();
            // The name is always empty here, so AddPrescriptionActivity receives an empty
            // "patient_name" extra from this screen.
            holder.patientName = "";
            String content = mValues.get(position).getPrescription_content();
            String pDate = mValues.get(position).getPrescription_date();
            holder.prescriptionContent.setText(content);
            holder.prescriptionDate.setText(pDate);

            holder.editPrescriptiontBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, AddPrescriptionActivity.class);
                    Bundle b = new Bundle();
                    // These bundle keys are how AddPrescriptionActivity is told which patient and
                    // prescription to edit.
                    b.putString("patient_id", holder.patient_id);
                    b.putString("prescription_id", holder.prescription_id);
                    b.putString("patient_name", holder.patientName);
                    intent.putExtras(b);
                    context.startActivity(intent);
                }
            });

            holder.deletePrescriptionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.show();
                    lastDeleteId = holder.prescription_id;
                }
            });



            // Builds each image URL by prefixing the entry's UPLOAD_URL to the "image_name" of
            // every object in the images array. For example, "base/" plus "a.jpg" gives
            // "base/a.jpg".
            try{
                JSONArray images = mValues.get(position).getImages();
                String UPLOAD_URL = mValues.get(position).getUPLOAD_URL();
                ArrayList<String> mapTemp = new ArrayList<>();
                if( images != null
                        && images.length()>0
                        ){
                    for (int j = 0; j < images.length(); j++) {
                        JSONObject jo = images.getJSONObject(j);
                        mapTemp.add(UPLOAD_URL + jo.getString("image_name"));
                    }
                    holder.gridview.setAdapter(new ImageAdapterEditScreen(getContext(), mapTemp));
                } else{
                    mapTemp.clear();
                    holder.gridview.setAdapter(new ImageAdapterEditScreen(getContext(), mapTemp));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }


        /**
         * Caches the row's views. The button visibility is decided once, when the holder is
         * created, from the current user's role.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final View mView;
            final ImageView deletePrescriptionBtn;
            final ImageView editPrescriptiontBtn;
            final TextView prescriptionContent;
            final TextView prescriptionDate;
            final FrameLayout frameLayout;
            String prescription_id, patient_id, patientName;
            final ImageListGridView gridview;
            ImageView deleteImageBtn;

            ViewHolder(View view) {
                super(view);
                mView = view;
                deletePrescriptionBtn = (ImageView) view.findViewById(R.id.deletePrescriptionBtn);
                editPrescriptiontBtn = (ImageView) view.findViewById(R.id.editPrescriptiontBtn);
                prescriptionContent = (TextView) view.findViewById(R.id.prescriptionContent);
                prescriptionDate = (TextView) view.findViewById(R.id.prescriptionDate);
                frameLayout = (FrameLayout) view.findViewById(R.id.frameLayout);
                gridview = (ImageListGridView) view.findViewById(R.id.gridview);

                // Both buttons start hidden and are shown only for the administrator role.
                deletePrescriptionBtn.setVisibility(View.GONE);
                editPrescriptiontBtn.setVisibility(View.GONE);

                // String.matches needs the whole role to match the pattern. Since the pattern has
                // no regex metacharacters, only the exact string "administrator" passes.
                if(currentUser.getUser_role().matches("administrator")){
                    deletePrescriptionBtn.setVisibility(View.VISIBLE);
                    editPrescriptiontBtn.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Posts the list request and returns the parsed JSON array. Any failure, a non-200 status, or
     * a body that is not a JSON array leaves the initial empty array, which onPostExecute treats
     * as an empty list.
     */
    private class PrescriptionListHandler extends AsyncTask<String, String, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... params) {

            HttpURLConnection conn = null;
            JSONArray response = new JSONArray();
            try {
                // Inside the try, so a fragment already detached ends in the empty array
                final String regUrl = ((DoctorBooking) getActivity().getApplication()).getUrl();
                URL url = new URL(regUrl);
                conn = (HttpURLConnection) url.openConnection();

                String responseString;
                // Parameters are form-encoded, so values containing '&' or '=' cannot change the
                // form fields sent.
                for (int i = 0; i < params.length; i++) {
                    params[i] = URLEncoder.encode(String.valueOf(params[i]), "UTF-8");
                }
                // The endpoint and action are fixed, and the three encoded arguments fill userId,
                // token and patient_id in that order.
                String urlParameters = "action=wp_rest&endpoint=getPrescriptionList&userId=" + params[0] + "&token=" + params[1] + "&patient_id=" + params[2];

                byte[] postData = urlParameters.getBytes(Charset.forName("UTF-8"));
                int postDataLength = postData.length;
                conn.setDoOutput(true);
                // Redirects are not followed, so a 3xx reply counts as not OK and yields the empty
                // array.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                conn.setUseCaches(false);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(postData);

                // Reading the response code completes the request. Only 200 is parsed, and only
                // 502 is reported to the user, through publishProgress.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    ClassReadStream classReadStream = new ClassReadStream();
                    responseString = classReadStream.readStream(conn.getInputStream());
                    // If the body is not a JSON array, this throws before the assignment, so the
                    // empty array from above is returned.
                    response = new JSONArray(responseString);
                } else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY) {
                    publishProgress("Error code : " + responseCode);
                }
            } catch (Exception e) {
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
            // Toasts need the main thread, so doInBackground hands its message over here
            if (isAdded()) ShowToast(values[0]);
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            // A screen left or rotated meanwhile has no rows or dialog to update
            if (!isAdded()) return;
            pd.dismiss();
            // An empty result, from a failure or an empty server list alike, empties the list.
            if (result.length()>0) {
                try {
                    // The adapter holds this same list object, so it must be cleared and refilled
                    // rather than replaced.
                    data.clear();
                    for (int a = 0; a < result.length(); a++) {
                        JSONObject jo = result.getJSONObject(a);
                        if(jo != null){
                            Prescription prescription = new Prescription();
                            String prescription_id = jo.getString("prescription_id");
                            // Backslashes are removed from the content, so an escaped quote such
                            // as \" shows as a plain quote.
                            String prescription_content = jo.getString("prescription_content").replace("\\", "");
                            String prescription_post_date = jo.getString("prescription_post_date");
                            // The post date is in epoch seconds, so it is multiplied by 1000 to
                            // get milliseconds. The day is formatted and parsed separately because
                            // the suffix depends on its number.
                            String day = getDate(Long.parseLong(prescription_post_date) * 1000, "d");
                            String day_suffix = getDayOfMonthSuffix(Integer.parseInt(day));
                            // The pattern starts with a space, so joining the parts gives text
                            // like "22nd <month>, <year>".
                            prescription_post_date = getDate(Long.parseLong(prescription_post_date) * 1000, " MMMM, yyyy");

                            prescription.setPatient_id(patient_id);
                            prescription.setPrescription_id(prescription_id);
                            prescription.setPrescription_content(prescription_content);
                            prescription.setPrescription_date(day + day_suffix + prescription_post_date);
                            prescription.setUPLOAD_URL(jo.getString("UPLOAD_URL"));
                            // A missing "UPLOAD_URL" or "images" key throws here and skips the
                            // rest of the array, and the catch below then shows what was parsed so
                            // far.
                            prescription.setImages(jo.getJSONArray("images"));

                            data.add(prescription);
                        }
                    }
                    if (data.size() > 0) {
                        try{
                            ((DoctorBooking)getActivity().getApplication()).setpData(data);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        prescriptionAdapter.notifyDataSetChanged();
                    }
                    else{
                        ShowToast("No Data Found");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rows already cleared or added must still reach the adapter
                    prescriptionAdapter.notifyDataSetChanged();
                }
            } else {
                data.clear();
                prescriptionAdapter.notifyDataSetChanged();
                ShowToast("No Data Found");
            }
        }

    }

    /**
     * Sends the delete request the same way as the list request, but to the deletePrescription
     * endpoint with a fourth field, prescription_id. The server is expected to reply with an array
     * of objects that each carry a "code" and a "message".
     */
    private class PrescriptionDeleteHandler extends AsyncTask<String, String, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... params) {

            HttpURLConnection conn = null;
            JSONArray response = new JSONArray();
            try {
                // Inside the try, so a fragment already detached ends in the empty array
                final String regUrl = ((DoctorBooking) getActivity().getApplication()).getUrl();
                URL url = new URL(regUrl);
                conn = (HttpURLConnection) url.openConnection();

                String responseString;
                for (int i = 0; i < params.length; i++) {
                    params[i] = URLEncoder.encode(String.valueOf(params[i]), "UTF-8");
                }
                // params[3] is the prescription id passed from deletePrescriptionFromServer, after
                // the loop above has URL-encoded it.
                String urlParameters = "action=wp_rest&endpoint=deletePrescription&userId=" + params[0] + "&token=" + params[1] + "&patient_id=" + params[2] + "&prescription_id=" + params[3];

                byte[] postData = urlParameters.getBytes(Charset.forName("UTF-8"));
                int postDataLength = postData.length;
                conn.setDoOutput(true);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                conn.setUseCaches(false);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(postData);

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    ClassReadStream classReadStream = new ClassReadStream();
                    responseString = classReadStream.readStream(conn.getInputStream());
                    response = new JSONArray(responseString);
                } else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY) {
                    // As with the list request, a 502 is the only status reported to the user. Any
                    // other status returns the empty array, which shows no server message.
                    publishProgress("Error code : " + responseCode);
                }
            } catch (Exception e) {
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
            // Runs on the main thread and is skipped once the fragment is detached, because
            // ShowToast needs the fragment's context.
            if (isAdded()) ShowToast(values[0]);
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            // Returns before touching the dialog or list when the fragment is no longer attached,
            // since both belong to the view.
            if (!isAdded()) return;
            pd.dismiss();
            if (result != null) {
                try {
                    for (int a = 0; a < result.length(); a++) {
                        JSONObject jo = result.getJSONObject(a);
                        // The Integer is unboxed when compared with 200, so the test compares
                        // values rather than object identity.
                        Integer code = jo.getInt("code");
                        if (code == 200) {
                            String message = jo.getString("message");
                            // A success starts a fresh fetch, which shows the progress dialog
                            // again. That fetch replaces the rows only when it completes.
                            getPrescriptionListFromServer();
                            ShowToast(message);
                        } else {
                            String message = jo.getString("message");
                            ShowToast(message);
                        }
                    }

                    // Runs before the new fetch returns, so the adapter is notified with the rows
                    // from before the delete. An empty list shows "No Data Found" instead.
                    if (data.size() > 0) {
                        prescriptionAdapter.notifyDataSetChanged();
                    }
                    else{
                        ShowToast("No Data Found");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ShowToast("Null data from server");
            }

        }

    }
}
