/*
 * Signs a user in with a mobile number or username and a password. LoginRequestHandler posts the
 * pair to the application's server URL off the main thread. On a 200 code the reply's profile
 * fields are copied into CurrentUser, then the splash screen opens and this screen finishes. Every
 * failure, whether offline, bad credentials or a malformed reply, ends in an InputValidation error
 * dialog and leaves the user on this screen.
 */
package in.co.braberex.doctor.booking.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import in.co.braberex.doctor.booking.DoctorBooking;
import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.classes.ClassReadStream;
import in.co.braberex.doctor.booking.classes.CurrentUser;
import in.co.braberex.doctor.booking.classes.InputValidation;

import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
	private EditText mobile, password;
	private InputValidation inputValidation;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		inputValidation = new InputValidation(this);
		mobile = (EditText) findViewById(R.id.mobile);
		password = (EditText) findViewById(R.id.password);

		// Shown by loginNow before the request and dismissed in onPostExecute; it cannot be
		// cancelled, so the form stays blocked until the request ends.
		pd = new ProgressDialog(LoginActivity.this);
		pd.setMessage("Checking..");
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
	}

	/**
	 * Bound from the layout. Only emptiness is checked, mobile first and then password, and only
	 * the first empty field is flagged; the password is not trimmed, so spaces count as input.
	 */
	public void onLoginButtonClick(View view) {
		try {
			String mobileText = mobile.getText().toString().trim();
			String passwordText = password.getText().toString();

			boolean error = false;
			if (mobileText.matches("")) {
				error = true;
				mobile.setError("Enter a valid 10 digit mobile no/Username.");
			} else if (passwordText.matches("")) {
				error = true;
				password.setError("Please enter password");
			}

			if (!error) {
				loginNow(mobileText, passwordText);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onSignUpClick(View view) {
		startActivity(new Intent(LoginActivity.this, SignupActivity.class));
	}

	/**
	 * The dialog is shown only when a request actually starts, so the offline branch needs no
	 * dismiss.
	 */
	private void loginNow(String mobile, String pass) {
		if (isConnected()) {
			pd.show();
			LoginRequestHandler client = new LoginRequestHandler();
			client.execute(mobile, pass);
		} else {
			inputValidation.showError("Connect to the internet", "");
		}
	}

	/**
	 * Only checks that the active network is connected; the request can still fail later and is then
	 * reported as an error.
	 */
	private boolean isConnected() {
		ConnectivityManager cm =
				(ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	private class LoginRequestHandler extends AsyncTask<String, String, JSONArray> {

		@Override
		protected JSONArray doInBackground(String... params) {

			HttpURLConnection conn = null;
			JSONArray response = new JSONArray();

			String regUrl = ((DoctorBooking) getApplication()).getUrl();

			try {
				URL url = new URL(regUrl);
				conn = (HttpURLConnection) url.openConnection();

				// Both values are form-encoded, with fixed action and endpoint keys ahead of them.
				String urlParameters = "action=wp_rest&endpoint=login&mobile=" + encodeParam(params[0]) + "&pass=" + encodeParam(params[1]);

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

				// Non-200 responses and exceptions leave the empty array created above, so
				// onPostExecute always receives a non-null result.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					ClassReadStream classReadStream = new ClassReadStream();
					String responseString = classReadStream.readStream(conn.getInputStream());

					response = new JSONArray(responseString);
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

		// Form-encodes a value; null is sent as the text "null"
		private String encodeParam(String value) throws UnsupportedEncodingException {
			return value == null ? "null" : URLEncoder.encode(value, "UTF-8");
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			pd.dismiss();
			// result cannot be null here, because doInBackground starts from an empty array and
			// only replaces it with a parsed one.
			Log.w("logTag", "Login response entries: " + result.length());

			if (result.length() > 0) {
				try {
					JSONObject jo = result.getJSONObject(0);

					Integer code = jo.getInt("code");

					// getString throws JSONException when any of these keys is missing, which
					// lands in the catch below with a generic error even though the code was 200.
					if (code == 200) {
						String token = jo.getString("token");
						String user_id = jo.getString("user_id");
						String user_role = jo.getString("user_role");
						String mobile = jo.getString("mobile");
						String email = jo.getString("email");
						String display_name = jo.getString("display_name");
						String address = jo.getString("address");
						String age = jo.getString("age");
						String ageInWord = jo.getString("ageInWord");
						String occupation = jo.getString("occupation");
						String file = jo.getString("file");
						String profile_image_url = jo.getString("profile_image_url");

						// The mobile value from the reply is stored as the user name, and update()
						// is called only after every setter has run, before the app moves on.
						CurrentUser currentUser = new CurrentUser(getApplicationContext());
						currentUser.setToken(token);
						currentUser.setUser_id(user_id);
						currentUser.setUser_role(user_role);
						currentUser.setUser_name(mobile);
						currentUser.setUser_email(email);
						currentUser.setDisplay_name(display_name);
						currentUser.setAddress(address);
						currentUser.setOccupation(occupation);
						currentUser.setAge(age);
						currentUser.setFile(file);
						currentUser.setAgeInWord(ageInWord);
						currentUser.setProfile_image_url(profile_image_url);
						currentUser.update();

						// finish removes the login screen, so pressing back from the splash screen
						// does not return to it.
						startActivity(new Intent(LoginActivity.this, SplashScreensActivity.class));
						finish();
					} else {
						inputValidation.showError("Login Error!", "Invalid Mobile/Password");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					inputValidation.showError("Login Error!", "Something goes wrong. Please try again.");
				}
			} else {
				inputValidation.showError("Login Error!", "Something goes wrong, Please try again.");
			}
		}
	}
}
