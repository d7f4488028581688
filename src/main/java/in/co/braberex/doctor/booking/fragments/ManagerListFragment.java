/*
 * Shows a list of managers that the user can edit or delete. onCreateView builds the list view, a
 * progress dialog and a delete confirmation. It then fills the shared data list from one of two
 * sources: the local users provider, which supplies rows whose role is manager, or the server,
 * through ManagerListHandler. The adapter holds that same list object, so each load or delete
 * changes data in place and then calls notifyDataSetChanged. Tapping a row's delete button records
 * its id and position for the dialog's yes handler. That handler either posts a server delete,
 * whose success reloads the list, or deletes the local row by phone number.
 */
package in.co.braberex.doctor.booking.fragments;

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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import in.co.braberex.doctor.booking.DoctorBooking;
import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.activity.ManagerListActivity;
import in.co.braberex.doctor.booking.activity.ManagerRegistrationActivity;
import in.co.braberex.doctor.booking.classes.ClassReadStream;
import in.co.braberex.doctor.booking.classes.CurrentUser;
import in.co.braberex.doctor.booking.classes.Manager;
import in.co.braberex.doctor.booking.contentProvider.UsersProvider;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerListFragment extends Fragment {
    /**
     * The one list read by the adapter. It is replaced only in onCreateView, just before a new
     * adapter is built on it, and is otherwise changed in place.
     */
    private ArrayList<Manager> data;
    private Context mCtx;
    private CurrentUser currentUser;
    private RecyclerView.Adapter managerAdapter;
    private AlertDialog.Builder alertDialog;
    /**
     * Set by a row's delete button and passed to the server delete. It stays null until some
     * delete button has been tapped.
     */
    private String lastManagerId = null;
    /**
     * Adapter position of the row chosen for deletion. The dialog's yes handler reads it for the
     * id check, for the local delete key and for the removal from data.
     */
    private int dPos;
    private ProgressDialog pd ;
    /**
     * While true, edit is refused and deletes go to the local provider rather than the server.
     */
    private boolean offline = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context comes from the activity's static getter and is used for every content
        // resolver query and delete in this class.
        mCtx = ManagerListActivity.getContextOfApplication();
        RecyclerView rv = (RecyclerView) inflater.inflate(R.layout.fragment_week_days_list, container, false);
        data = new ArrayList<Manager>();
        // The dialog cannot be cancelled by the user. Only the handlers' onPostExecute, or the
        // no-network branches that hide it, close it again.
        this.pd= new ProgressDialog(getActivity());
        pd.setMessage("Loading..");
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(rv.getContext());
        rv.setLayoutManager(mLayoutManager);
        managerAdapter = new SimpleStringRecyclerViewAdapter(getContext(), data);
        rv.setAdapter(managerAdapter);
        currentUser = new CurrentUser(getContext());

        // The builder is made once and reused. Each call to show() on it creates and shows a new
        // dialog with these buttons.
        alertDialog = new AlertDialog.Builder(getContext())
                .setTitle("Delete entry")
                .setMessage("Are you sure you want to delete this entry?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // A server delete needs three things: a manager id on the row, a connected
                        // network and offline false. Any other case deletes the provider row whose
                        // mobile column equals the row's phone. For example, a row read from the
                        // provider with a null user_id always takes the local branch.
                        if(data.get(dPos).getManager_id() != null && isConnected() && !offline){
                            deleteManagerFromServer(lastManagerId);
                        }else{
                            String where = "mobile=?";
                            String[] whereArgs = {data.get(dPos).getManager_phone()};
                            mCtx.getContentResolver().delete(UsersProvider.CONTENT_URI, where, whereArgs );
                        }
                        // The row leaves the list at once in both branches, before any server
                        // reply arrives. A successful server delete later reloads the whole list
                        // anyway.
                        data.remove(dPos);
                        managerAdapter.notifyDataSetChanged();

                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // Choosing no only closes the dialog; data and dPos stay as they are.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // With no connected network, or while the user is offline, the list is filled from the
        // local provider; otherwise it is fetched from the server.
        if(!isConnected() || currentUser.isOffline()) {
            offline = true;
           getManagerListFromDatabase();
               }else{
            offline = false;
            getManagerListFromServer();
               }
        // Later edit and delete checks follow the stored user flag, as the list's source does; a
        // delete on the server also needs a network.
        offline = currentUser.isOffline();
        return rv;

    }

    /**
     * Queries every column of users whose role is manager and appends one Manager per row to data.
     * It does not clear data first, so it relies on being called on a freshly built list.
     */
    private void getManagerListFromDatabase(){
        String[] mColumns = { "*" };
        String mSelectionClause =  "role = ?";
        String[] selectionArgs = {"manager"};
        Cursor mCursor = mCtx.getContentResolver().query(UsersProvider.CONTENT_URI, mColumns,
                mSelectionClause, selectionArgs, null);
        // A null cursor leaves the list empty and the adapter is not notified.
        if(mCursor != null){
            while (mCursor.moveToNext()) {
                Integer manager_sno = mCursor.getInt(mCursor.getColumnIndex("_id"));
                String manager_id = mCursor.getString(mCursor.getColumnIndex("user_id"));
                String manager_name = mCursor.getString(mCursor.getColumnIndex("name"));
                String manager_phone = mCursor.getString(mCursor.getColumnIndex("mobile"));
                String manager_address = mCursor.getString(mCursor.getColumnIndex("address"));
                Manager manager = new Manager();
                manager.setManager_id(manager_id);
                manager.setManager_name(manager_name);
                manager.setManager_address(manager_address);
                manager.setManager_phone(manager_phone);
                data.add(manager);
            }
            // The adapter is notified once, after all rows are appended, rather than once per row.
            managerAdapter.notifyDataSetChanged();
        }
        if (mCursor != null) {
            mCursor.close();
        }
    }

    /**
     * Shows the progress dialog before starting the task, and ManagerListHandler.onPostExecute
     * dismisses it. Besides the first load, this also runs after a successful server delete to
     * reload the list.
     */
    private void getManagerListFromServer(){
        this.pd.show();
        if(isConnected()) {
            ManagerListHandler client = new ManagerListHandler();
            client.execute(currentUser.getUser_id(), currentUser.getToken());
        }else{
            this.pd.hide();
            ShowToast("Connect to internet");
        }

    }

    /**
     * Uses getContext, so it needs an attached fragment. The task callbacks check isAdded before
     * calling it.
     */
    private void ShowToast(String msg){
        Toast.makeText(getContext(),msg,Toast.LENGTH_SHORT).show();
    }

    /**
     * A connected active network counts, whether or not it can reach the server.
     */
    private boolean isConnected(){
        ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The three values go to the task in the order user id, token, target id. doInBackground reads
     * them back as params[0], params[1] and params[2].
     */
    private void deleteManagerFromServer(String manager_id){
        this.pd.show();

        if(isConnected()) {
            ManagerDeleteHandler client = new ManagerDeleteHandler();
            client.execute(currentUser.getUser_id(), currentUser.getToken(), manager_id);
        }else{
            this.pd.hide();
            ShowToast("Connect to internet");
        }
    }



    /**
     * Binds each Manager to a row and wires its edit and delete buttons. mValues is the fragment's
     * data list itself, so changes made to data appear after a notify call.
     */
    public class SimpleStringRecyclerViewAdapter extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> {

        private final TypedValue mTypedValue = new TypedValue();
        private final List<Manager> mValues;

        SimpleStringRecyclerViewAdapter(Context context, List<Manager> items) {
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mValues = items;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manager_list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The row's values are copied into the holder so the click listeners read whatever row
            // is currently bound to it. An exception while binding is printed, and the listeners
            // are still attached afterwards.
            try {
                holder.manager_id = mValues.get(position).getManager_id();
                holder.manager_name = mValues.get(position).getManager_name();
                holder.manager_address = mValues.get(position).getManager_address();
                holder.manager_phone = mValues.get(position).getManager_phone();

                holder.clinic_name.setText(holder.manager_name);
                holder.clinic_address.setText(holder.manager_address);
                holder.clinic_phone.setText(holder.manager_phone);
            }catch(Exception e){
                e.printStackTrace();
            }

            // When not offline, edit opens ManagerRegistrationActivity with the row's id, name,
            // phone and address as extras under those four keys.
            holder.editManagerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    if(offline){
                        ShowToast("Please go online to edit profile.");
                    }else{
                        Intent intent = new Intent(context, ManagerRegistrationActivity.class);
                        Bundle b = new Bundle();
                        b.putString("manager_id", holder.manager_id);
                        b.putString("manager_name", holder.manager_name);
                        b.putString("manager_phone", holder.manager_phone);
                        b.putString("manager_address", holder.manager_address);
                        intent.putExtras(b);
                        context.startActivity(intent);}
                }
            });

            holder.deleteManagerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show() does not block; the yes click is handled later on the main thread. By
                    // then dPos has already been set on the line below.
                    lastManagerId = holder.manager_id;
                    alertDialog.show();
                    dPos = holder.getAdapterPosition();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows the shared list directly, so it reflects removals as soon as
            // notify runs.
            return mValues.size();
        }

        /**
         * Holds the row's views plus the strings of the manager last bound to it. onBindViewHolder
         * rewrites those strings on every bind.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final View mView;
            final TextView clinic_name;
            final TextView clinic_address;
            final TextView clinic_phone;
            String manager_name;
            String manager_id;
            String manager_address;
            String manager_phone;
            final ImageView editManagerBtn;
            final ImageView deleteManagerBtn;

            ViewHolder(View view) {
                super(view);
                mView = view;
                clinic_name = (TextView) view.findViewById(R.id.clinic_name);
                clinic_address = (TextView) view.findViewById(R.id.clinic_address);
                clinic_phone = (TextView) view.findViewById(R.id.clinic_phone);

              editManagerBtn =   (ImageView) view.findViewById(R.id.editManagerBtn);
                deleteManagerBtn =  (ImageView) view.findViewById(R.id.deleteManagerBtn);
            }
        }
    }

    /**
     * Posts a getClinic request carrying the user id and token. It returns the reply body parsed
     * as a JSON array, or an empty array when anything fails.
     */
    private class ManagerListHandler extends AsyncTask<String, String, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... params) {
            HttpURLConnection conn = null;
            // Starts as an empty array, so every failure path returns an array rather than null.
            JSONArray response = new JSONArray();
            try {
                // The endpoint URL comes from the application object; read inside the try, so a
                // fragment already detached ends in the empty array.
                String regUrl = ((DoctorBooking) getActivity().getApplication()).getUrl();
                URL url = new URL(regUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Values are form-encoded, so '&' or '=' in them cannot break the form body.
                for (int i = 0; i < params.length; i++) {
                    params[i] = URLEncoder.encode(String.valueOf(params[i]), "UTF-8");
                }
                // For example, user id 12 and token "ab c" give
                // "action=wp_rest&endpoint=getClinic&userId=12&token=ab+c", since URLEncoder turns
                // a space into '+'.
                String urlParameters = "action=wp_rest&endpoint=getClinic&userId="+params[0]+"&token="+params[1];
                byte[] postData = urlParameters.getBytes(Charset.forName("UTF-8"));
                // After encoding, the body is plain ASCII, so its byte count equals its character
                // count; "userId=12" is 9 bytes.
                int postDataLength = postData.length;
                conn.setDoOutput(true);
                // Redirects are not followed. A 3xx reply therefore matches neither branch below,
                // and the empty array is returned.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                conn.setUseCaches(false);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(postData);
                // Asking for the response code completes the request and waits for the status
                // line.
                int responseCode = conn.getResponseCode();

                // Only 200 is parsed. A 502 is reported through publishProgress, and every other
                // code returns the empty array without any message.
                if(responseCode == HttpURLConnection.HTTP_OK ){
                    ClassReadStream classReadStream = new ClassReadStream();
                    String responseString = classReadStream.readStream(conn.getInputStream());
                    // The body must be a JSON array. A JSON object or invalid text throws into the
                    // catch, which leaves the empty array.
                    response = new JSONArray(responseString);
                }else if(responseCode == HttpURLConnection.HTTP_BAD_GATEWAY ){
                    publishProgress("Error code : "+responseCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if(conn != null) {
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
            // A screen left meanwhile has no rows or dialog to update
            if (!isAdded()) return;
            pd.dismiss();
            // An empty reply leaves the rows already shown unchanged and shows no message.
            if(result.length()>0)
            {
                try {
                    // The list is cleared only after a non-empty reply has arrived, so a failed
                    // refresh never blanks the screen.
                    data.clear();
                    for (int i=0;i<result.length();i++) {
                        JSONObject jo = result.getJSONObject(i);
                        if(jo!=null) {
                            Manager manager = new Manager();
                            // getString throws when a key is missing, which ends the loop; rows
                            // added before that point remain and the catch notifies them.
                            String manager_id = jo.getString("manager_id");
                            String manager_name = jo.getString("manager_name");
                            String manager_address = jo.getString("manager_address");
                            String manager_phone = jo.getString("manager_phone");
                            manager.setManager_id(manager_id);
                            manager.setManager_name(manager_name);
                            manager.setManager_address(manager_address);
                            manager.setManager_phone(manager_phone);
                            data.add(manager);
                        }
                    }
                    if(data.size()>0){
                        managerAdapter.notifyDataSetChanged();
                    }else{
                        ShowToast("No Data Found");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    managerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Posts a deleteUser request carrying the user id, the token and the id to delete. Failures
     * and status codes are handled the same way as in ManagerListHandler.
     */
    private class ManagerDeleteHandler extends AsyncTask<String, String, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... params) {
            HttpURLConnection conn = null;
            JSONArray response = new JSONArray();
            try {
                String regUrl = ((DoctorBooking) getActivity().getApplication()).getUrl();
                URL url = new URL(regUrl);
                conn = (HttpURLConnection) url.openConnection();
                for (int i = 0; i < params.length; i++) {
                    params[i] = URLEncoder.encode(String.valueOf(params[i]), "UTF-8");
                }
                // For example, user 12, token "t" and target 7 give
                // "action=wp_rest&endpoint=deleteUser&userId=12&token=t&delete_user_id=7".
                String urlParameters = "action=wp_rest&endpoint=deleteUser&userId="+params[0]+"&token="+params[1]+"&delete_user_id="+params[2];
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

                if(responseCode == HttpURLConnection.HTTP_OK ){
                    ClassReadStream classReadStream = new ClassReadStream();
                    String responseString = classReadStream.readStream(conn.getInputStream());
                    response = new JSONArray(responseString);
                }else if(responseCode == HttpURLConnection.HTTP_BAD_GATEWAY ){
                    publishProgress("Error code : "+responseCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if(conn != null) {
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
            // A screen left meanwhile has no rows or dialog to update
            if (!isAdded()) return;
            pd.dismiss();
            // doInBackground never returns null, so a failed request arrives here as an empty
            // array: no server message, only the list check below.
            if(result!=null)
            {
                try {
                    // Each element must hold an int code and a message string. A code of 200
                    // starts a reload from the server and then shows the message. Any other code
                    // shows the message only. A missing key throws into the catch, which skips the
                    // list check.
                    for (int i=0;i<result.length();i++) {
                        JSONObject jo = result.getJSONObject(i);
                        Integer code = jo.getInt("code");
                        if(code == 200) {
                            String message = jo.getString("message");
                            // The reload starts while data still lacks the locally removed row.
                            // The new task clears and refills data only if its reply is non-empty.
                            getManagerListFromServer();
                            ShowToast(message);
                        }else{
                            String message = jo.getString("message");
                            ShowToast(message);
                        }
                    }
                    // Notifying here refreshes the view after the dialog's removal. An empty list
                    // instead shows "No Data Found".
                    if(data.size()>0){
                        managerAdapter.notifyDataSetChanged();
                    }else{
                        ShowToast("No Data Found");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                ShowToast("Null data from server");
            }
        }
    }

}
