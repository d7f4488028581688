/*
 * Collects a signup form, posts it as a URL-encoded form to the application's configured URL on a
 * background task, and on success stores the returned account data and opens the splash screen.
 * onCreate binds the fields and builds a progress dialog that the user cannot dismiss, and tapping
 * the non-focusable age field opens a date picker that writes a day-month-year string into it.
 * onSignUpButtonClick checks the required fields, signUpNow checks connectivity, shows the dialog
 * and starts SignupRequestHandler, whose onPostExecute dismisses it and either saves the user
 * through CurrentUser or shows an error through InputValidation. An empty JSON array is the single
 * signal for any network, status or parsing failure.
 */
package in.co.braberex.doctor.booking.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import in.co.braberex.doctor.booking.DoctorBooking;
import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.classes.ClassReadStream;
import in.co.braberex.doctor.booking.classes.CurrentUser;
import in.co.braberex.doctor.booking.classes.InputValidation;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The age field holds a picked date string rather than a number; ageInWord is the field that
     * is required as the age.
     */
    private EditText fullName, address, mobile, occupation, age, password, ageInWord, file;
    /**
     * Created once in onCreate, shown by signUpNow and dismissed only in onPostExecute, so it
     * stays up for the whole request.
     */
    private ProgressDialog pd;
    private int mHour, mMinute;

    private InputValidation inputValidation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        fullName = (EditText) findViewById(R.id.fullName);
        address = (EditText) findViewById(R.id.address);
        mobile = (EditText) findViewById(R.id.mobileNo);
        occupation = (EditText) findViewById(R.id.occupation);
        age = (EditText) findViewById(R.id.age);
        // Without focus the keyboard does not open here, so the text can only come from the date
        // picker in onClick.
        age.setFocusable(false);
        ageInWord = (EditText)findViewById(R.id.ageInWord);
        file = (EditText)findViewById(R.id.file);
        password = (EditText) findViewById(R.id.password);
        inputValidation = new InputValidation(this);


        pd = new ProgressDialog(this);
        pd.setMessage("Processing...");
        // With neither back nor an outside touch able to cancel it, the dialog blocks input until
        // onPostExecute dismisses it.
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        // This listener is the only way to reach the date picker, since the field cannot take
        // typed input.
        age.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // A reference comparison; age is the only view registered with this listener.
        if (v == age) {

            // Get Current Date
            final Calendar c = Calendar.getInstance();
            int mYear = c.get(Calendar.YEAR);
            int mMonth = c.get(Calendar.MONTH);
            int mDay = c.get(Calendar.DAY_OF_MONTH);

            // The picker opens preset to today's date from the Calendar read above.
            DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            // DatePicker months are zero-based, so 1 is added; picking 5 March
                            // 2001 gives monthOfYear 2 and the text "5-3-2001", with no zero
                            // padding.
                            age.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);

                        }
                    }, mYear, mMonth, mDay);
            datePickerDialog.show();
        }
    }

    /**
     * Called when the Sign Up button is clicked.
     */
    public void onSignUpButtonClick(View view) {
        try {
            String fullNameText = fullName.getText().toString().trim();
            String addressText = address.getText().toString().trim();
            String mobileText = mobile.getText().toString().trim();
            String occupationText = occupation.getText().toString().trim();
            String ageText = age.getText().toString().trim();
            String ageInWordText = ageInWord.getText().toString().trim();
            String fileText = file.getText().toString().trim();
            // Unlike the other fields the password is not trimmed, so surrounding spaces are sent
            // as typed and a password of only spaces passes the empty check.
            String passwordText = password.getText().toString();

            boolean error = false;
            // Fields are checked top to bottom and only the first empty one gets focus and an
            // error. The date field itself is not checked.
            if (fullNameText.matches("")) {
                error = true;
                fullName.requestFocus();
                fullName.setError("Please Enter your full name.");
            } else if (addressText.matches("")) {
                error = true;
                address.requestFocus();
                address.setError("Please Enter your address.");
            } else if (mobileText.matches("")) {
                error = true;
                mobile.requestFocus();
                mobile.setError("Please Enter mobile no.");
            }  else if (occupationText.matches("")) {
                error = true;
                occupation.requestFocus();
                occupation.setError("Please Enter your occupation.");
            }else if (ageInWordText.matches("")) {
                error = true;
                ageInWord.requestFocus();
                ageInWord.setError("Please Enter your age.");
            }else if (passwordText.matches("")) {
                error = true;
                password.requestFocus();
                password.setError("Please enter password");
            }

            if (!error) {
                // The argument order fixes the params indices read in doInBackground: ageText is
                // params[4], fileText params[5], passwordText params[6] and ageInWordText
                // params[7].
                signUpNow(fullNameText, addressText, mobileText, occupationText, ageText, fileText, passwordText, ageInWordText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        age.setOnClickListener(this);
    }

    public void onLoginClick(View view) {
        // Finishing removes this screen, so pressing back from the login screen does not return to
        // the signup form.
        startActivity(new Intent(this, LoginActivity.class));
        this.finish();
    }

    private void signUpNow(String fullNameText, String addressText, String mobileText, String occupationText, String ageText, String fileText, String passwordText, String ageInWordText) {
        // check network connection
        if (isConnected()) {
            // Shown before the task starts so it covers the whole request, including the
            // connection time.
            pd.show();
            // register user
            SignupRequestHandler client = new SignupRequestHandler();
            client.execute(fullNameText, addressText, mobileText, occupationText, ageText, fileText, passwordText, ageInWordText);
        } else {
            // display error
            inputValidation.showError("Connect to the internet", "");
        }
    }

    /* checking internet connection */
    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only a connected active network counts; this does not prove the server is reachable.
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /* posts the signup form to the server and handles its reply */
    private class SignupRequestHandler extends AsyncTask<String, String, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... params) {
            HttpURLConnection conn = null;
            // Starting from an empty array means any exception, a non-200 status or a parse
            // failure returns length 0, which onPostExecute reports as a generic error.
            JSONArray response = new JSONArray();
            // This cast sits outside the try block, so it relies on the running Application being
            // a DoctorBooking.
            String regUrl = ((DoctorBooking) getApplication()).getUrl();
            try {
                URL url = new URL(regUrl);
                // make connection
                conn = (HttpURLConnection) url.openConnection();
                // create body content
                final String urlParameters = "action=wp_rest&endpoint=signup&fullName=" + URLEncoder.encode(params[0], "UTF-8") + "&address=" + URLEncoder.encode(params[1], "UTF-8") + "&mobile=" + URLEncoder.encode(params[2], "UTF-8") + "&occupation=" + URLEncoder.encode(params[3], "UTF-8") + "&age="+ URLEncoder.encode(params[4], "UTF-8") + "&file="+ URLEncoder.encode(params[5], "UTF-8") + "&pass=" + URLEncoder.encode(params[6], "UTF-8") + "&ageInWordText=" + URLEncoder.encode(params[7], "UTF-8");
                // convert string into utf-8 byte
                final byte[] postData = urlParameters.getBytes(Charset.forName("UTF-8"));
                // URLEncoder output is plain ASCII, so the byte count equals the character count;
                // for example a fullName of "Al B" is sent as "fullName=Al+B", 13 bytes.
                int postDataLength = postData.length;
                // set connection parameters
                conn.setDoOutput(true);
                // A redirect is not followed, so a 3xx reply does not equal HTTP_OK and ends with
                // the empty array.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                conn.setUseCaches(false);
                // post data to the server
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(postData);
                // check response code
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    ClassReadStream classReadStream = new ClassReadStream();
                    // The body must be JSON array text whose first element is an object; anything
                    // else throws and is caught, leaving the empty array.
                    String responseString = classReadStream.readStream(conn.getInputStream());
                    // create json array from response string
                    response = new JSONArray(responseString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    // Runs in finally so the connection is released on success, on a non-200
                    // status and after an exception alike.
                    conn.disconnect();
                }

            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            // Dismissed before branching so every outcome below, success or error, leaves the
            // screen usable.
            pd.dismiss();
            // the response carries the session token, so only its size is logged
            Log.w("logTag", "signup response items: " + result.length());
            if (result.length() > 0) {
                try {
                    JSONObject jo = result.getJSONObject(0);
                    // getInt throws JSONException when "code" is missing or not numeric, which
                    // lands in the catch below as a generic error.
                    Integer code = jo.getInt("code");
                    if (code == 200) {
                        // signup success
                        String token = jo.getString("token");
                        // All fields are read before CurrentUser is created, so a 200 reply
                        // missing any of these keys throws before anything is stored.
                        String user_id = jo.getString("user_id");
                        String user_role = jo.getString("user_role");
                        String mobile = jo.getString("mobile");
                        String email = jo.getString("email");
                        String display_name = jo.getString("display_name");
                        String address = jo.getString("address");
                        String age = jo.getString("age");
                        String occupation = jo.getString("occupation");
                        String file = jo.getString("file");
                        CurrentUser currentUser = new CurrentUser(getApplicationContext());
                        currentUser.setToken(token);
                        currentUser.setUser_id(user_id);
                        currentUser.setUser_role(user_role);
                        // The mobile number is stored as the user name.
                        currentUser.setUser_name(mobile);
                        currentUser.setUser_email(email);
                        currentUser.setDisplay_name(display_name);
                        currentUser.setAddress(address);
                        currentUser.setOccupation(occupation);
                        currentUser.setAge(age);
                        currentUser.setFile(file);
                        // Called once, after every setter has been applied.
                        currentUser.update();

                        // Intent to load splash screen activity
                        startActivity(new Intent(SignupActivity.this, SplashScreensActivity.class));
                        // Finishing keeps back navigation from the splash screen away from the
                        // completed signup form.
                        finish();

                    } else {
                        // show error
                        String message = jo.getString("message");
                        // The server's message is shown unchanged for any code other than 200.
                        inputValidation.showError("Signup Error!", message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Covers a reply whose first element lacks the expected keys or types.
                    inputValidation.showError("Signup Error!", "Something goes wrong. Please try again.");
                }
            } else {
                // Covers the empty array, which also results from no response, a non-200 status or
                // an exception in doInBackground.
                inputValidation.showError("Signup Error!", "Something goes wrong, Please try again.");
            }
        }
    }
}
