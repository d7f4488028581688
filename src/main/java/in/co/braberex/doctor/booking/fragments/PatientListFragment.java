/*
 * Shows a scrollable list of patients, loaded either from a server through paged Volley POST
 * requests or, in offline mode, from a local content provider. onResume resets to page 1, picks up
 * the search text and date from the application and the hosting activity, and calls getList. The
 * scroll listener raises paged and calls getList again when the last row comes into view; the
 * loading flag gates this and is set back to true only by a server reply that leaves fewer rows
 * than the reported total. Each row has buttons that open prescription, history and edit screens,
 * and a delete button that records the row's position and an id before a shared confirmation
 * dialog runs. A confirmed delete goes to the server through an AsyncTask when the row has a
 * patient id, the device is connected and offline mode is off; otherwise it removes the matching
 * mobile number from the local provider, and in both cases the row leaves the list at once.
 */
package in.co.braberex.doctor.booking.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import in.co.braberex.doctor.booking.DoctorBooking;
import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.activity.EditUserActivity;
import in.co.braberex.doctor.booking.activity.MainAdminActivity;
import in.co.braberex.doctor.booking.activity.PatientHistoryActivity;
import in.co.braberex.doctor.booking.activity.PrescriptionListActivity;
import in.co.braberex.doctor.booking.classes.ClassReadStream;
import in.co.braberex.doctor.booking.classes.CurrentUser;
import in.co.braberex.doctor.booking.classes.Patient;
import in.co.braberex.doctor.booking.contentProvider.UsersProvider;

import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatientListFragment extends Fragment {

    /**
     * Shared progress dialog. A server load shows it, and the response or error listener dismisses
     * it.
     */
    private ProgressDialog pd;
    /**
     * Backing list for the rows. It is the same instance the adapter holds as mValues, so changing
     * it and then calling notifyDataSetChanged updates the screen; it must not be replaced with a
     * new list after onCreateView.
     */
    private ArrayList<Patient> data;
    private RecyclerView.Adapter patientAdapter;
    /**
     * Built once and shown by every row's delete button. Its positive handler reads dPos and
     * lastPatientId, which the button sets.
     */
    private AlertDialog.Builder alertDialog;
    /**
     * Id sent for a server delete: the row's phone when it has no patient id or the app is
     * offline, and its patient id otherwise.
     */
    private String lastPatientId;
    /**
     * Adapter position of the row waiting for delete confirmation.
     */
    private int dPos;
    private CurrentUser currentUser;
    private Context mCtx;
    /**
     * Read from CurrentUser in onCreateView. It chooses the data source, blocks editing and routes
     * deletes to the local provider.
     */
    private boolean offline = false;
    /**
     * Values the scroll listener refreshes on each downward scroll to test whether the last row is
     * in view.
     */
    private int visibleItemCount, totalItemCount, pastVisibleItems;
    /**
     * Search text sent as the "s" field. A non-empty value also stops the progress dialog from
     * showing for page 1.
     */
    private String searchSrt = "";
    /**
     * Date filter sent as the "sd" field.
     */
    private String searchDate = "";
    /**
     * Page number, starting at 1. On page 1 a reply replaces the list and updates the activity's
     * patient count; later pages append rows.
     */
    private int paged = 1;
    /**
     * True while another page may be requested. The scroll listener sets it to false before each
     * load, and only a server reply that leaves fewer rows than total sets it back, so in offline
     * mode the scroll listener calls getList at most once.
     */
    private boolean loading = true;
    private LinearLayoutManager mLayoutManager;
    private RequestQueue requestQueue;
    /**
     * Inflates the list, connects the adapter to data, prepares the delete dialog and scroll
     * paging, and reads offline mode. No rows load here; onResume starts the first load.
     */
    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Application context from the activity, used for content resolver queries and deletes.
        mCtx = MainAdminActivity.getContextOfApplication();
        // The layout's root view must be a RecyclerView, or this cast throws.
        RecyclerView rv = (RecyclerView) inflater.inflate(R.layout.fragment_week_days_list, container, false);
        data = new ArrayList<>();
        pd = new ProgressDialog(getActivity());
        pd.setMessage("Loading..");
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
         mLayoutManager = new LinearLayoutManager(rv.getContext());
        rv.setLayoutManager(mLayoutManager);
        patientAdapter = new SimpleStringRecyclerViewAdapter(getContext(),data);
        rv.setAdapter(patientAdapter);

        currentUser = new CurrentUser(getContext());

        alertDialog = new AlertDialog.Builder(getContext())
                .setTitle("Delete entry")
                .setMessage("Are you sure you want to delete this entry?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A server delete needs a patient id, a connection and online mode. Any
                        // other case deletes locally by mobile number.
                        if(data.get(dPos).getPatient_id() != null
                                && isConnected()
                                && offline == false
                                ){
                            deletePatientFromServer(lastPatientId);
                        }else{
                            // The local provider keys the delete on the row's phone number, not on
                            // its id.
                            String where = "mobile=?";
                            String[] whereArgs = new String[]{data.get(dPos).getPhone()};
                            mCtx.getContentResolver().delete(UsersProvider.CONTENT_URI,where, whereArgs);
                        }
                        // The row is removed at once, before and regardless of any server reply.
                        // The AsyncTask later only shows the server's messages.
                        data.remove(dPos);
                        patientAdapter.notifyDataSetChanged();
                    }})
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // Set here before onResume first calls getList, so the first load already uses the right
        // source.
        offline = currentUser.isOffline();

        rv.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                if(dy > 0) //check for scroll down
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

                    // For example, with 10 rows on screen, the first visible at position 40 and 50
                    // in total, 10 + 40 >= 50, so the next page is requested.
                    if (loading && (visibleItemCount + pastVisibleItems) >= totalItemCount)
                    {
                        loading = false;
                        paged++;
                        getList();
                    }
                }
            }
        });

        return rv;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen starts again from page 1 with the current search. The adapter
        // is only notified when a load completes.
        data.clear();
        paged = 1;
        try{
            // If the application is not a DoctorBooking, the cast throws and the catch keeps the
            // previous search text.
            searchSrt    = ((DoctorBooking )getContext().getApplicationContext()).getSearchStr();
        }catch (Exception e){

        }
        try{
            // Same for the date. Another host activity, or none, leaves searchDate unchanged.
            searchDate   = ((MainAdminActivity )getActivity()).getSearchDate();
        }catch (Exception e){

        }
        getList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }

    /**
     * Sends the load to the database or the server according to offline. Exceptions are only
     * printed, so a failed load leaves the list as it was.
     */
    private void getList(){
        try{
            // In offline mode the database query ignores paged, search and date, and loads every
            // patient row afresh each time it is called.
            if(offline){
                getPatientListFromDatabase();
            }else{
                getPatientListFromServer();
                Log.w("Error", "dsf sd fsd f");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills data with every row with role "patient", replacing what it held. The profile image URL
     * is set to empty so the adapter skips the Glide load.
     */
    private void getPatientListFromDatabase(){
        // Clearing first means each database load replaces the rows instead of adding to them.
        data.clear();
        final String[] mColumns = new String[]{"*"};
        String mSelectionClause = "role = ?";
        String[] selectionArgs = {
                "patient"
        };
        Cursor mCursor = mCtx.getContentResolver().query(
                UsersProvider.CONTENT_URI
                , mColumns
                , mSelectionClause
                , selectionArgs
                , null );
        // When the provider returns no cursor, the list is left empty and neither the adapter nor
        // the count is updated.
        if(mCursor != null){
            while (mCursor.moveToNext()) {
                Integer row_id = mCursor.getInt(mCursor.getColumnIndex("_id"));

                Patient patient =  new Patient();
                String patient_id     = mCursor.getString(mCursor.getColumnIndex("user_id"));
                String patient_name   = mCursor.getString(mCursor.getColumnIndex("name"));
                String phone          = mCursor.getString(mCursor.getColumnIndex("mobile"));
                String address        = mCursor.getString(mCursor.getColumnIndex("address"));
                String occupation     = mCursor.getString(mCursor.getColumnIndex("occupation"));
                String age            = mCursor.getString(mCursor.getColumnIndex("dob"));
                String ageInWord      = mCursor.getString(mCursor.getColumnIndex("age"));
                String fil            = mCursor.getString(mCursor.getColumnIndex("file"));
                String regDate        = mCursor.getString(mCursor.getColumnIndex("timestamp"));
                String profile_image_url = "";

                patient.setPatient_id(patient_id);
                patient.setPatient_name(patient_name);
                patient.setAddress(address);
                patient.setAge(age);
                patient.setAgeInWord(ageInWord);
                patient.setOccupation(occupation);
                patient.setPhone(phone);
                patient.setFil(fil);
                patient.setRegDate(regDate);
                patient.setProfile_image_url(profile_image_url);

                data.add(patient);
            }
            patientAdapter.notifyDataSetChanged();
            // In offline mode the row count doubles as the total shown in the activity.
            showTotalPatientCount(data.size());
        }
        if(mCursor != null){
            mCursor.close();
        }
    }

    /**
     * Posts one page request. The reply either replaces data (page 1) or appends to it, then
     * updates the count and re-arms paging.
     */
    private void getPatientListFromServer(){
        // matches("") is true only for an empty string. So with a search active, the dialog is
        // skipped for page 1 and shown for later pages; with no search it is always shown.
        if(
                searchSrt != null
                && !searchSrt.matches("")
                )
        {
            if(paged > 1){
                pd.show();
            }
        }else {
            pd.show();
        }
        if(isConnected()){

            // Endpoint URL from a string resource. The action and endpoint go in the POST body
            // below.
            String post_url = getResources().getString(R.string.baseUrl);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, post_url
                        ,null
                        , new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                        try {
                            Log.w("jsonArrayRequest", response.toString());
                            pd.dismiss();
                            // length() counts the reply's top-level keys, so an empty object
                            // counts as no data.
                            if (response.length() > 0) {
                                try{
                                    // A code other than 200, or a missing code or total key, ends
                                    // in "No Data Found" with a count of 0.
                                    Integer code = response.getInt("code");
                                    if(code == 200){
                                        Integer total = response.getInt("total");
                                        JSONArray items = response.getJSONArray("data");

                                        // A page 1 reply replaces whatever rows are held,
                                        // including ones added since onResume cleared the list.
                                        if(paged == 1) data.clear();
                                        for (int i = 0; i < items.length(); i++) {

                                            JSONObject jo = items.getJSONObject(i);
                                            if(jo != null) {
                                                Patient patient =  new Patient();

                                                // getString throws if any key is missing. The catch
                                                // below then shows "No Data Found" and drops the
                                                // rest of the page, although earlier items stay in
                                                // data.
                                                String patient_id             = jo.getString("patient_id");
                                                String patient_name           = jo.getString("patient_name");
                                                String phone                  = jo.getString("phone");
                                                String address                = jo.getString("address");
                                                String occupation             = jo.getString("occupation");
                                                String age                    = jo.getString("age");
                                                String ageInWord              = jo.getString("ageInWord");
                                                String fil                    = jo.getString("fil");
                                                String regDate                = jo.getString("reg_date");
                                                String profile_image_url      = jo.getString("profile_image_url");

                                                patient.setPatient_id(patient_id);
                                                patient.setPatient_name(patient_name);
                                                patient.setAddress(address);
                                                patient.setAge(age);
                                                patient.setAgeInWord(ageInWord);
                                                patient.setOccupation(occupation);
                                                patient.setPhone(phone);
                                                patient.setFil(fil);
                                                patient.setRegDate(regDate);
                                                patient.setProfile_image_url(profile_image_url);

                                                data.add(patient);

                                            }
                                        }
                                        // The total from the server, not data.size(), goes to the
                                        // count. It is shown only when paged is 1.
                                        if (data.size() > 0){
                                            showTotalPatientCount(total);
                                            patientAdapter.notifyDataSetChanged();
                                        }else {
                                            showTotalPatientCount(0);
                                            ShowToast("No Data Found");
                                        }
                                        // For example, with total 45 and 20 rows held after page
                                        // 1, loading becomes true and a later scroll asks for page
                                        // 2. Once 45 rows are held it stays false.
                                        if(data.size() < total){
                                            loading = true;
                                        }
                                    }else {
                                        ShowToast("No Data Found");
                                        showTotalPatientCount(0);
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                    ShowToast("No Data Found");
                                    showTotalPatientCount(0);
                                }
                            }else{
                                ShowToast("No Data Found");
                                showTotalPatientCount(0);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            }, new Response.ErrorListener() {
                        // Network or parse failures end here. The count is set to 0 (only on page
                        // 1), and the list keeps its rows.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.w("jsonArrayRequestError", error.toString());
                            showTotalPatientCount(0);
                            ShowToast("Please try again.");
                            pd.dismiss();
                        }
                    }
                ){

                // Matches the form-encoded body that getBody builds.
                @Override
                public String getBodyContentType()
                {
                    return "application/x-www-form-urlencoded; charset=utf-8";
                }

                @Override
                public byte[] getBody()
                {
                    String httpPostBody="";
                    String s="";

                    // URLEncoder with "UTF-8" only throws UnsupportedEncodingException if that
                    // charset is missing.
                    try{
                        // The page number is sent as it is; every other value is URL-encoded.
                        httpPostBody="action=wp_rest&endpoint=getPatientList&userId="
                                +URLEncoder.encode(String.valueOf(currentUser.getUser_id()),"UTF-8")
                                +"&token="+URLEncoder.encode(String.valueOf(currentUser.getToken()),"UTF-8")
                                +"&s="+URLEncoder.encode(String.valueOf(searchSrt),"UTF-8")
                                +"&sd="+URLEncoder.encode(String.valueOf(searchDate),"UTF-8")
                                +"&paged="+paged
                                ;
                        s = httpPostBody + "&randomFieldFilledWithAwkwardCharacters="+URLEncoder.encode("{{%stuffToBe Escaped/","UTF-8");
                    }catch (UnsupportedEncodingException exception){
                        Log.e("ERROR", "exception", exception);
                        // return null to skip body.
                        return null;
                    }

                    // The body is sent with the platform default charset. After URL encoding it
                    // holds only ASCII.
                    return s.getBytes();
                }
            };

            // One RequestQueue serves every call, and stops when the fragment is destroyed.
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(getContext());

            // Timeout for each attempt, in milliseconds. Volley's default retry count and backoff
            // multiplier apply on top of it.
            int socketTimeout = 90000;//90 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjectRequest.setRetryPolicy(policy);
            requestQueue.add(jsonObjectRequest);
        } else {
            // With no network, paged has already been raised by the scroll listener and loading
            // stays false. Scrolling cannot load again until onResume reloads page 1 and a reply
            // leaves more rows to fetch.
            pd.hide();
            ShowToast("Connect to internet");
        }
    }

    /**
     * Short toast on the fragment's context.
     */
    private void ShowToast(String msg){
        Toast.makeText(getContext(), msg,Toast.LENGTH_SHORT).show();

    }

    /**
     * Only page 1 reports a count, so replies for later pages never overwrite the header. Any host
     * other than MainAdminActivity is ignored.
     */
    private void showTotalPatientCount(Integer totalPatient){
        if(paged == 1) {
            try {
                Activity mainAdminActivity = getActivity();
                if (mainAdminActivity instanceof MainAdminActivity) {
                    ((MainAdminActivity) mainAdminActivity).showPatientCount(totalPatient);
                }
            } catch (Exception e) {
                Log.w("showTotalPatientCount:", "Error " + e.getMessage());
            }
        }
    }

    /**
     * Binds each Patient to a row and copies its fields into the holder, so the click handlers act
     * on the values of the row currently shown.
     */
    public class SimpleStringRecyclerViewAdapter extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> {

        private final TypedValue mTypedValue = new TypedValue();
        private final List<Patient> mValues;

        SimpleStringRecyclerViewAdapter(Context context, List<Patient> items) {
            // Resolves the theme's selectable background into mTypedValue when the adapter is
            // built.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

           View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.patient_list_item, parent, false);
            return new ViewHolder(view);

        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            // Every bind overwrites all holder fields, so a recycled holder never keeps values
            // from its earlier row.
            holder.patient_id    = mValues.get(position).getPatient_id();
            holder.patientName.setText(mValues.get(position).getPatient_name());
            holder.phone    = mValues.get(position).getPhone();
            holder.address    = mValues.get(position).getAddress();
            holder.occupation    = mValues.get(position).getOccupation();
            holder.age    = mValues.get(position).getAge();
            holder.ageInWord    = mValues.get(position).getAgeInWord();
            holder.fil    = mValues.get(position).getFil();
            holder.regDate    = mValues.get(position).getRegDate();
            holder.profile_image_url    = mValues.get(position).getProfile_image_url();

            // A null URL from the server arrives as the text "null", since getString returns
            // that and not a Java null, and goes to Glide. An empty string clears the image so a
            // recycled view does not keep an old photo.
            if(!holder.profile_image_url.matches("")){
                try {
                    Glide
                            .with(getContext())
                            .load(holder.profile_image_url)
                            .thumbnail(0.1f)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .crossFade()
                            .into(holder.profile_image);
                } catch (Exception e) {
                    holder.profile_image.setImageURI(null);
                }
            }else{
                holder.profile_image.setImageURI(null);
            }

            // Listeners are set again on each bind. Because they read holder fields at click time,
            // they use the latest bound row.
            holder.addPrescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = v.getContext();
                    Intent intent = new Intent(context, PrescriptionListActivity.class);
                    Bundle b = new Bundle();
                    // Passes the id and the displayed name to the prescription list screen.
                    b.putString("patient_id", holder.patient_id);
                    b.putString("patient_name", holder.patientName.getText().toString());
                    intent.putExtras(b);
                    context.startActivity(intent);
                }
            });

            holder.historyPatientBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = v.getContext();
                    Intent intent = new Intent(context, PatientHistoryActivity.class);
                    Bundle b = new Bundle();
                    b.putString("patient_id", holder.patient_id);
                    // The history screen also gets the phone, which the delete logic falls back on
                    // when the patient id is missing.
                    b.putString("patient_phone", holder.phone);
                    b.putString("patient_name", holder.patientName.getText().toString());
                    intent.putExtras(b);
                    context.startActivity(intent);
                }
            });

            holder.editPatientBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = v.getContext();

                    // Editing needs the server, so in offline mode it is refused with a toast.
                    if(offline){
                        ShowToast("Please go online to edit profile.");
                    }else{
                        // Passes every field bound in this holder as an extra. Key names must
                        // match what EditUserActivity reads.
                        Intent intent = new Intent(context, EditUserActivity.class);
                        Bundle b = new Bundle();
                        b.putString("patient_id", holder.patient_id);
                        b.putString("patient_name", holder.patientName.getText().toString());
                        b.putString("phone", holder.phone);
                        b.putString("address", holder.address);
                        b.putString("occupation", holder.occupation);
                        b.putString("age", holder.age);
                        b.putString("ageInWord", holder.ageInWord);
                        b.putString("fil", holder.fil);
                        b.putString("regDate", holder.regDate);
                        b.putString("profile_image_url", holder.profile_image_url);

                        intent.putExtras(b);
                        context.startActivity(intent);
                    }
                }
            });

            holder.deletePatientBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same choice the dialog makes: a missing id or offline mode routes the delete
                    // through the phone number.
                    if(
                            holder.patient_id == null
                                 || offline
                            ){
                        lastPatientId = holder.phone;
                    }else{
                        lastPatientId = holder.patient_id;
                    }
                    alertDialog.show();
                    // Setting dPos after show() still works. The dialog's buttons only respond
                    // after this click handler has returned, so dPos is set by then.
                    dPos = holder.getAdapterPosition();
                }
            });
        }

        /**
         * Counts the shared list, so rows removed from data leave the view after
         * notifyDataSetChanged.
         */
        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Holds the row's views plus string copies of its Patient fields for the click handlers.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final View mView;
            final CircleImageView profile_image;
            final TextView patientName;
            final ImageView addPrescription;
            final ImageView historyPatientBtn;
            final ImageView editPatientBtn;
            final ImageView deletePatientBtn;

            /**
             * Copied in onBindViewHolder and read by the click listeners and the edit intent.
             */
            String patient_id,phone,address,occupation,age,ageInWord,fil,regDate,profile_image_url;

            ViewHolder(View view) {
                super(view);
                mView = view;
                profile_image   = (CircleImageView) view.findViewById(R.id.profile_image);
                // The name view also serves as the source of patient_name in every intent.
                patientName     = (TextView) view.findViewById(R.id.text1);
                addPrescription = (ImageView) view.findViewById(R.id.addPrescription);
                historyPatientBtn = (ImageView) view.findViewById(R.id.historyPatientBtn);
                editPatientBtn  = (ImageView) view.findViewById(R.id.editPatientBtn);
                deletePatientBtn= (ImageView) view.findViewById(R.id.deletePatientBtn);
            }

        }
    }

    /**
     * Used before each server load and server delete, and in the delete dialog's routing test.
     */
    private boolean isConnected(){
        ConnectivityManager
                cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Returns true for a connected active network, even one that has no internet access.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Starts the background delete with the user's id and token and the chosen id. With no
     * connection it only toasts, though the dialog has already removed the row.
     */
    private void deletePatientFromServer(String patient_id){
        if(isConnected()){
            PatientDeleteHandler client = new PatientDeleteHandler();
            client.execute(
                    currentUser.getUser_id()
                    ,currentUser.getToken()
                    ,patient_id
            );
        } else {
            ShowToast("Connect to internet");
        }
    }

    /**
     * POSTs a deleteUser request on a worker thread and shows each message from the server's JSON
     * array reply on the main thread.
     */
    private class PatientDeleteHandler extends AsyncTask<String,String,JSONArray >{

        @Override
        protected JSONArray doInBackground(String... params) {

            HttpURLConnection conn = null;
            // Starts empty, so every failure path returns an empty array rather than null.
            JSONArray response = new JSONArray();

            try {
                // Throws if the fragment has been detached before the task runs; the catch below
                // then leaves the empty array.
                String regUrl = ((DoctorBooking)getActivity().getApplication()).getUrl();
                URL url = new URL(regUrl);
                conn = (HttpURLConnection) url.openConnection();

                String urlParameters;
                // Each parameter is URL-encoded in place. String.valueOf turns a null id or token
                // into the text "null" before encoding.
                for (int i = 0; i < params.length; i++) {
                    params[i] = URLEncoder.encode(String.valueOf(params[i]), "UTF-8");
                }
                // Order matters: params[0] is the user id, params[1] the token and params[2] the
                // id to delete, as passed by deletePatientFromServer.
                urlParameters= "action="+"wp_rest"+"&endpoint="+"deleteUser"
                        +"&userId="+params[0]
                        +"&token="+params[1]
                        +"&delete_user_id="+params[2];

                // Content-Length below must count these UTF-8 bytes, not the characters of the
                // string.
                byte[] postData = urlParameters.getBytes( Charset.forName("UTF-8"));
                int postDataLength = postData.length;

                conn.setDoOutput(true);
                // Redirects are not followed. A redirect code is neither 200 nor 502, so it
                // returns the empty array with no toast.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty( "charset", "utf-8");
                conn.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
                conn.setUseCaches( false );

                DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
                wr.write( postData );

                // Reading the response code completes the request and waits for the server.
                int responseCode=conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {                      //Server returned the response
                    // The body must be a JSON array. Anything else throws, is caught below, and
                    // leaves the empty array.
                    ClassReadStream classReadStream = new ClassReadStream();
                    String responseString = classReadStream.readStream(conn.getInputStream());
                    response = new JSONArray(responseString);
                }else if(responseCode == HttpURLConnection.HTTP_BAD_GATEWAY) {
                    // Only a 502 is reported to the user. Other non-200 codes pass silently.
                    publishProgress("Error code : "+responseCode);
                }

            }catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Never null. Any failure gives an empty array, so onPostExecute shows no server
            // message for it and the "Null data" branch is not reached.
            return response;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Toasts need the main thread, so doInBackground hands its message over here
            if (isAdded()) ShowToast(values[0]);
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            // A screen left meanwhile has no rows or dialog to update
            if (!isAdded()) return;
            // The delete path never shows this dialog, so dismissing it here only closes a load
            // dialog that may still be open.
            pd.dismiss();
            if (result != null){
                try{
                    // Each object in the array shows its message. Codes 200 and non-200 are
                    // handled the same way.
                    for (int i = 0; i < result.length(); i++) {

                        JSONObject jo = result.getJSONObject(i);

                        Integer code = jo.getInt("code");
                        if(code == 200){
                            String message = jo.getString("message");
                            ShowToast(message);

                        }else {
                            String message = jo.getString("message");
                            ShowToast(message);
                        }
                    }
                    // The removed row is already gone from data. This refresh shows the list
                    // again, or says it is empty.
                    if (data.size() > 0)
                        patientAdapter.notifyDataSetChanged();
                    else
                        ShowToast("No Data Found");
                }catch (Exception e){
                    e.printStackTrace();
                }

            } else {
                ShowToast("Null data from server");
            }
        }
    }

    /**
     * Clears both search filters and returns to page 1. It neither clears data nor starts a load.
     */
    private void resetRequestData(){
        searchDate = "";
        searchSrt  = "";
        paged = 1;
    }
}
