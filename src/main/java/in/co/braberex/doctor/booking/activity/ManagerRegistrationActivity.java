/*
 * Registers a new manager or edits an existing one from one form of name, address, mobile,
 * occupation, age, file and password. onCreate picks the mode: launch extras supply manager_id,
 * prefill the fields, lock the mobile field and switch endPoint to update_profile, while without
 * extras manager_id stays "0" and endPoint stays signup. onSignUpButtonClick validates the form
 * and passes the values to signUpNow. If CurrentUser reports online, signUpNow posts them on a
 * background thread through SignupRequestHandler; otherwise it writes them to the local users
 * content provider. manager_id and endPoint are shared state that each later step reads to choose
 * between create and update behaviour and wording.
 */
package in.co.braberex.doctor.booking.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import in.co.braberex.doctor.booking.DoctorBooking;
import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.classes.ClassReadStream;
import in.co.braberex.doctor.booking.classes.CurrentUser;
import in.co.braberex.doctor.booking.classes.InputValidation;
import in.co.braberex.doctor.booking.contentProvider.UsersProvider;

import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerRegistrationActivity extends AppCompatActivity {
    private CurrentUser currentUser;
    /**
     * Read once in onCreate and sent, together with the token, in every online request.
     */
    private String current_user_id;
    // UI references.
    private EditText fullName;
    private EditText address;
    private EditText mobile;
    private EditText occupation;
    private EditText age;
    private EditText file;
    private EditText password;
    private ProgressDialog pd;
    private InputValidation inputValidation;
    /**
     * Sentinel "0" means a new manager. onCreate replaces it with the id from the launch extras.
     * Validation, signUpNow and onPostExecute all compare it with "0" to choose between create and
     * update.
     */
    private String manager_id="0";
    /**
     * Endpoint name placed in the POST body. It stays signup for a new manager and becomes
     * update_profile in edit mode.
     */
    private String endPoint="signup";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_registration);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Also supplies the token in doInBackground and the offline flag in signUpNow.
        currentUser = new CurrentUser(this);
        current_user_id = currentUser.getUser_id();

        fullName = (EditText) findViewById(R.id.fullName);
        address = (EditText) findViewById(R.id.address);
        mobile = (EditText) findViewById(R.id.mobileNo);
        occupation = (EditText) findViewById(R.id.occupation);
        age = (EditText) findViewById(R.id.age);
        file = (EditText) findViewById(R.id.file);
        password = (EditText) findViewById(R.id.password);

        // Extras present means an existing manager is being edited
        Bundle b = getIntent().getExtras();
        String titleText="New Manager Registration";
        if (b != null) {
            titleText="Edit Manager";

            // Edit mode: the id replaces the "0" sentinel, so validation and signUpNow take their
            // update branches.
            manager_id = b.getString("manager_id");
            fullName.setText(b.getString("manager_name"));
            address.setText(b.getString("manager_address"));
            mobile.setText(b.getString("manager_phone"));

            // The mobile number cannot be changed while editing, and the tint marks the field as
            // fixed.
            mobile.setEnabled(false);
            mobile.setTextColor(Color.parseColor("#27ae90"));

            endPoint="update_profile";
        }

        ActionBar ab = getSupportActionBar();
        if (ab!=null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(titleText);
        }

        inputValidation = new InputValidation(this);

        // Created once and reused for each submit. It cannot be cancelled, so it stays up until
        // onPostExecute dismisses it.
        pd = new ProgressDialog(this);
        pd.setMessage("Processing...");
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar Up arrow has an action, which closes the screen. Returning true for
        // every item marks all of them as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @SuppressWarnings("UnusedParameters")
    public void onSignUpButtonClick(View view) {
        try {
            String fullNameText = fullName.getText().toString().trim();
            String addressText = address.getText().toString().trim();
            String mobileText = mobile.getText().toString().trim();
            String occupationText = occupation.getText().toString().trim();
            String ageText = age.getText().toString().trim();
            // File is optional and may reach the server or provider as an empty string.
            String fileText = file.getText().toString().trim();
            String passwordText = password.getText().toString();

            boolean is_error=false;

            if (fullNameText.matches("")) {
                is_error=true;
                fullName.requestFocus();
                fullName.setError("Please Enter full name.");
            } else if (addressText.matches("")) {
                is_error=true;
                address.requestFocus();
                address.setError("Please Enter address.");
            } else if (mobileText.matches("")) {
                is_error=true;
                mobile.requestFocus();
                mobile.setError("Please Enter mobile no.");
            } else if (occupationText.matches("")) {
                is_error=true;
                occupation.requestFocus();
                occupation.setError("Please Enter occupation.");
            } else if (ageText.matches("")) {
                is_error=true;
                age.requestFocus();
                age.setError("Please Enter age.");
            } else if (passwordText.matches("") && manager_id.matches("0")) {
                is_error=true;
                password.requestFocus();
                password.setError("Please enter password");
            }

            if (!is_error) {
                signUpNow(fullNameText, addressText, mobileText, occupationText, ageText, fileText, passwordText,manager_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @SuppressWarnings("UnusedParameters")
    public void onLoginClick(View view) {
        // Finishing this screen means Back from login does not return to the form.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Online, it shows the dialog and starts the task with eight values in the order
     * doInBackground reads them, params[0] to params[7]. Offline, it queries and writes the
     * provider synchronously on the UI thread. The manager_id parameter shadows the field but
     * receives the same value.
     */
    private void signUpNow(String fullNameText, String addressText, String mobileText,String occupationText,String ageText,String fileText,String passwordText,String manager_id)
    {
        if(!currentUser.isOffline()){
            pd.show();
            SignupRequestHandler client = new SignupRequestHandler();
            client.execute(fullNameText, addressText, mobileText,occupationText,ageText,fileText,passwordText,manager_id);
        }
        else{
            // Only the mobile column is fetched, because the row count alone decides whether the
            // number exists.
            String[] projection = {"mobile"};
            // Defines a string to contain the selection clause
            String selection = "mobile = ?";
            // An array to contain selection arguments
            String[] selectionArgs = {mobileText};
            String sortOrder = "";
            Cursor cursor=getContentResolver().query(UsersProvider.CONTENT_URI,projection,selection,selectionArgs,sortOrder);
            // An edited manager's mobile is locked to its own number, so only a new one can clash
            if( cursor !=null  && cursor.getCount()>0 && manager_id.matches("0")) {
                Toast.makeText(getBaseContext(),"User already exists!", Toast.LENGTH_LONG).show();
            }
            else {
                try{
                    // The age field's text goes into "dob", the "age" column is set to an empty
                    // string, and the role is fixed to manager.
                    ContentValues values = new ContentValues();
                    values.put("name", fullNameText);
                    values.put("address", addressText);
                    values.put("mobile", mobileText);
                    values.put("occupation",occupationText);
                    values.put("dob",ageText);
                    values.put("file",fileText);
                    values.put("password", passwordText);
                    values.put("age", "");
                    values.put("role", "manager");
                    // The sentinel picks the branch: "0" inserts a new row, and any other id
                    // updates the row whose _id equals it.
                    if(manager_id.matches("0")) {
                        getContentResolver().insert(UsersProvider.CONTENT_URI, values);
                        Toast.makeText(getBaseContext(), "Inserted successfully", Toast.LENGTH_LONG).show();
                    }
                    else{
                        // Selects the manager record by its id
                        String mSelectionClause = "_id = ?";
                        String[] mSelectionArgs = {manager_id};
                        // count is the number of rows the provider reports updated. A matching row
                        // gives "Updated successfully( 1 )", and 0 means no row has that id.
                        int count =getContentResolver().update(
                                UsersProvider.CONTENT_URI,
                                values,   // The new values, in a ContentValues variable
                                mSelectionClause,                    // The column to select on
                                mSelectionArgs);                      // The value to compare to
                        Toast.makeText(getBaseContext(), "Updated successfully( "+count+" )", Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e){
                    // Provider errors from insert or update are shown to the user as a toast
                    // carrying the exception message.
                    Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            // Runs after both branches, so the cursor is closed whether the duplicate check passed
            // or not.
            if(cursor!=null){
                cursor.close();
            }
        }
    }

    public boolean isConnected(){
        // True only when an active network exists and reports connected. A null active network
        // gives false.
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    // Form-encodes a value for the request body
    private static String encode(String value) throws UnsupportedEncodingException {
        // A null value becomes the literal text "null", not an empty field. Other values are UTF-8
        // URL-encoded, so "A B&C" becomes "A+B%26C".
        return value == null ? "null" : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Does the network call off the UI thread and hands a JSONArray back to the UI thread. Every
     * failure returns the same empty array, so onPostExecute handles them all in one branch.
     */
    private class SignupRequestHandler extends AsyncTask<String, String, JSONArray> {

        // Request to server to validate Sign Up info
        @Override
        protected JSONArray doInBackground(String... params) {
            HttpURLConnection conn = null;
            // An empty default means an exception or a non-200 status returns length 0, which
            // takes the error branch.
            JSONArray response=new JSONArray();
            // The server URL comes from the application object, not from this activity.
            String regUrl = ((DoctorBooking)getApplication()).getUrl();
            try {
                URL url = new URL(regUrl);
                conn = (HttpURLConnection) url.openConnection();

                // Each user value passes through encode, so "&" or "=" inside a name cannot split
                // the body into extra fields. params indexes follow signUpNow's execute order, and
                // manager_id is sent even for a new manager as "0".
                String urlParameters = "action=wp_rest&endpoint="+endPoint+"&role=manager&current_user_id="+ encode(current_user_id)+"&token="+ encode(currentUser.getToken())+"&fullName="+ encode(params[0]) +"&address="+ encode(params[1]) +"&mobile="+ encode(params[2]) +"&occupation="+ encode(params[3]) +"&age="+ encode(params[4]) +"&file="+ encode(params[5]) +"&pass="+ encode(params[6])+"&manager_id="+ encode(params[7]);
                byte[] postData = urlParameters.getBytes( Charset.forName("UTF-8") );
                int postDataLength = postData.length;
                conn.setDoOutput( true );
                // Redirects are not followed, so a redirect status is not 200 and produces the
                // empty result.
                conn.setInstanceFollowRedirects( false );
                conn.setRequestMethod( "POST" );
                conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty( "charset", "utf-8");
                // The length is the byte count of the UTF-8 body, not its character count; an "é"
                // in a name counts as two bytes.
                conn.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
                conn.setUseCaches( false );

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(postData);

                // Only a 200 response is read, and its body must be a JSON array. A JSON object or
                // non-JSON text throws, is caught, and leaves the empty array.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Receive response as string
                    ClassReadStream classReadStream=new ClassReadStream();
                    String responseString=classReadStream.readStream(conn.getInputStream());
                    response = new JSONArray(responseString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    // Runs on success and failure alike, releasing the connection.
                    conn.disconnect();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            // Dismissed before any branch, so the dialog closes on every outcome.
            pd.dismiss();
            // If server response is uncertain
            if (result == null || result.length() <= 0 ) {
                inputValidation.showError("Registration Error!","Something goes wrong, Please try again.");
            }
            else {
                // Proceed depending on server response
                try {
                    // Only the first array element is read. It must hold an integer "code", and a
                    // missing key throws JSONException, which shows the generic error.
                    JSONObject jo = result.getJSONObject(0);
                    Integer code = jo.getInt("code");
                    // On success the sentinel picks the toast text, then the manager list opens
                    // and this screen finishes.
                    if (code == 200) {
                        String msg;
                        if(manager_id.matches("0")) {
                            msg="Registration Successfully Done.";
                        }else{
                            msg="Update Successfully Done.";
                        }
                        showToast(msg);
                        Intent loginIntent = new Intent(ManagerRegistrationActivity.this, ManagerListActivity.class);
                        startActivity(loginIntent);
                        finish();
                    } else {
                        // Any code other than 200 shows the server's "message" text. If that key
                        // is missing, the catch below shows the generic error.
                        String message=jo.getString("message");
                        inputValidation.showError("Registration Error!",message);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    inputValidation.showError("Registration Error!","Something goes wrong. Please try again.");
                }
            }
        }
    }

    private void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
}
