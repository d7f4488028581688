/*
 * Screen for adding one time slot to the doctor's schedule for the day passed in the "day" intent
 * extra. At creation ClinicListHandler loads the user's clinics into a spinner, and the two time
 * fields open pickers that write 12-hour text. Saving checks both times and joins them as "from to
 * to". SaveScheduleHandler then posts them with the selected clinic and the day, and closes the
 * screen when the server answers with code 200. Both tasks share the progress dialog pd, which is
 * shown before each request and dismissed in onPostExecute.
 */
package in.co.braberex.doctor.booking.activity;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import in.co.braberex.doctor.booking.DoctorBooking;
import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.classes.ClassReadStream;
import in.co.braberex.doctor.booking.classes.Clinic;
import in.co.braberex.doctor.booking.classes.CurrentUser;
import in.co.braberex.doctor.booking.classes.InputValidation;
import in.co.braberex.doctor.booking.classes.MultiSelectionSpinner;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddScheduleActivity extends AppCompatActivity implements View.OnClickListener {
	private Calendar calendar;
	private EditText scheduleTime;
	private EditText scheduleTimeTo;
	private int mYear, mMonth, mDay;
	private InputValidation inputValidation;
	private String format = "";
	private ProgressDialog pd;
	private CurrentUser currentUser;
	private MultiSelectionSpinner mySpinClinic;
	private Spinner spinner_clinic;
	private String day;

	/**
	 * Backing list of clinicListAdapter, so a spinner position is also an index here;
	 * onSaveScheduleClick reads the chosen clinic by that index.
	 */
	private ArrayList<Clinic> allClinic;
	private  ArrayAdapter<Clinic> clinicListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_schedule);

		// The launching intent must carry extras, since getExtras() is dereferenced directly; day
		// is used in the title and sent as schedule_day.
		day = getIntent().getExtras().getString("day");

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle("Add Schedule for " + day);
		}

		inputValidation = new InputValidation(this);

		pd = new ProgressDialog(this);
		pd.setMessage("Loading..");
		// Making the dialog non-cancelable blocks input while a request is pending, until
		// onPostExecute dismisses it.
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);

		allClinic = new ArrayList<>();
		currentUser = new CurrentUser(this);
		scheduleTime = (EditText) findViewById(R.id.scheduleTime);
		scheduleTimeTo = (EditText) findViewById(R.id.scheduleTimeTo);

		scheduleTime.setOnClickListener(this);
		scheduleTimeTo.setOnClickListener(this);

		spinner_clinic = (Spinner)findViewById(R.id.spinner_clinic);
		if (spinner_clinic != null)
		{
			// The adapter wraps allClinic itself, so clinics appended later appear after
			// notifyDataSetChanged; each row shows the Clinic's toString().
			clinicListAdapter = new ArrayAdapter<Clinic>(this, R.layout.spinner_item, allClinic);
			clinicListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_clinic.setAdapter(clinicListAdapter);
			spinner_clinic.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{

				}
			});
		}

		// The clinic list is requested as soon as the screen is built.
		getClinicFromServer();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				break;
			default:
		}
		// Returning true consumes every menu item; only home does anything, closing the screen.
		return true;
	}

	private void getClinicFromServer(){
		// pd is shown before the connectivity check and hidden again if there is no network, so it
		// never stays up offline.
		pd.show();
		if (isConnected()){
			ClinicListHandler clinicListHandler = new ClinicListHandler();
			// Argument order (user id, token) matches params[0] and params[1] in
			// ClinicListHandler.
			clinicListHandler.execute(currentUser.getUser_id(), currentUser.getToken());
		} else {
			pd.hide();
			ShowToast("Connect to internet");
		}
	}

	@Override
	public void onClick(View v)
	{
		// Both branches differ only in the target field: the picker opens at the current time in
		// 12-hour mode (the false argument) and hands the result to setTime.
		if (v == scheduleTime)
		{
			// Get Current Time
			final Calendar c = Calendar.getInstance();
			int mHour = c.get(Calendar.HOUR_OF_DAY);
			int mMinute = c.get(Calendar.MINUTE);

			// Launch Time Picker Dialog
			TimePickerDialog timePickerDialog = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener()
					{
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute)
						{
							setTime(scheduleTime, hourOfDay, minute);
						}
					}, mHour, mMinute, false);
			timePickerDialog.show();
		}else if(v == scheduleTimeTo){
			final Calendar c = Calendar.getInstance();
			int mHour = c.get(Calendar.HOUR_OF_DAY);
			int mMinute = c.get(Calendar.MINUTE);

			// Launch Time Picker Dialog
			TimePickerDialog timePickerDialog = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener()
					{
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute)
						{
							setTime(scheduleTimeTo, hourOfDay, minute);
						}
					}, mHour, mMinute, false);
			timePickerDialog.show();
		}
	}

	// Formats a 24-hour time as 12-hour text with an am/pm suffix
	private void setTime(EditText timePicker, int h, int m){
		try {
			String timeStr;
			// Minutes are not zero-padded: h=13, m=30 gives "1:30pm", h=12, m=5 gives "12:5pm",
			// and h=0, m=0 gives "12:0am".
			if(h >= 12) {
				timeStr = (h == 12 ? 12 : h - 12) + ":" + m + "pm";
			} else {
				timeStr = (h == 0 ? 12 : h) + ":" + m + "am";
			}
			timePicker.setText(timeStr);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	public void onSaveScheduleClick(View view){
		try {
			String scheduleTimeText = scheduleTime.getText().toString().trim();
			String scheduleTimeTextTo = scheduleTimeTo.getText().toString().trim();
			// With no clinic loaded the selected position is -1, get throws, and the outer catch
			// asks for a clinic.
			String clinicId = allClinic.get(spinner_clinic.getSelectedItemPosition()).getClinicId();
			String clinicName = allClinic.get(spinner_clinic.getSelectedItemPosition()).getClinicName();
			boolean error = false;
			// Both checks always run, so both fields can show errors at once; focus ends on the
			// "to" field when both are empty.
			if (scheduleTimeText.matches("")) {
				error = true;
				scheduleTime.requestFocus();
				scheduleTime.setError("Please enter Schedule time");
			}
			if (scheduleTimeTextTo.matches("")) {
				error = true;
				scheduleTimeTo.requestFocus();
				scheduleTimeTo.setError("Please enter Schedule time to");
			}

			if (!error) {
				// The two times are sent as one string, e.g. "9:30am to 1:0pm".
				saveSchedule(
						clinicName,
						clinicId,
						(scheduleTimeText + " to " + scheduleTimeTextTo)
				);
			}
		}catch (Exception e){
			ShowToast("Please select a clinic");
		}
	}

	private void saveSchedule(String clinic, String clinicId, String schedule_time){
		pd.show();
		if (isConnected()){
			SaveScheduleHandler saveSchedule = new SaveScheduleHandler();
			// Argument order must match params[0..5] in SaveScheduleHandler: user id, token,
			// clinic name, clinic id, time range, day.
			saveSchedule.execute(currentUser.getUser_id(), currentUser.getToken(),  clinic, clinicId, schedule_time, day);
		} else {
			pd.hide();
			ShowToast("Connect to internet");
		}
	}

	private void ShowToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reports true when the active network is connected; it does not check that the network actually
	 * reaches the server.
	 */
	private boolean isConnected() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return (activeNetwork != null && activeNetwork.isConnected());
	}

	// Fetches the doctor's clinics and fills the clinic spinner
	private class ClinicListHandler extends AsyncTask<String, String, JSONArray> {
		@Override
		protected JSONArray doInBackground(String... params) {
			HttpURLConnection conn = null;
			JSONArray response = new JSONArray();
			// The endpoint comes from the application object, so the app must run as
			// DoctorBooking.
			String regUrl = ((DoctorBooking)AddScheduleActivity.this.getApplication()).getUrl();
			try {
				URL url = new URL(regUrl);
				conn = (HttpURLConnection) url.openConnection();

				// String.valueOf turns a null user id or token into the text "null" before
				// URL-encoding.
				String urlParameters  = "action=wp_rest&endpoint=getClinic" +
						"&userId="+  URLEncoder.encode(String.valueOf(params[0]), "UTF-8") +
						"&token="+  URLEncoder.encode(String.valueOf(params[1]), "UTF-8");
				byte[] postData       = urlParameters.getBytes( Charset.forName( "UTF-8" ));
				int    postDataLength = postData.length;
				conn.setDoOutput( true );
				// Redirects are not followed; a 3xx answer leaves response empty.
				conn.setInstanceFollowRedirects( false );
				conn.setRequestMethod( "POST" );
				conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty( "charset", "utf-8");
				// Content-Length is the UTF-8 byte count, which can exceed the character count of
				// urlParameters.
				conn.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
				conn.setUseCaches(false);
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.write( postData );
				// getResponseCode sends the request and waits for the status line.
				int responseCode = conn.getResponseCode();   // To Check for 200
				if( responseCode == HttpURLConnection.HTTP_OK) {
					ClassReadStream classReadStream = new ClassReadStream();
					String responseString = classReadStream.readStream(conn.getInputStream());
					response = new JSONArray(responseString);
				} else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY){
					publishProgress("Error code : " + responseCode);
				}
			} catch (Exception e){
				e.printStackTrace();
			} finally {
				if (conn != null){
					// Disconnecting in finally closes the connection on success, on any status and
					// on exceptions.
					conn.disconnect();
				}
			}
			return response;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Toasts need the main thread, so doInBackground hands its message over here
			ShowToast(values[0]);
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			// Runs on the UI thread, so allClinic and the adapter can be changed here.
			pd.dismiss();
			if (result != null) {
				int a = 0;
				JSONObject jo;
				try {
					Clinic clinic;
					// Each array element becomes one Clinic in response order; a parse failure
					// jumps to the catch, keeping clinics already added but skipping the refresh.
					for(; a< result.length(); a++) {
						jo = result.getJSONObject(a);
						if (jo != null) {
							clinic = new Clinic(jo);
							allClinic.add(clinic);
						}
					}
					// With an empty response the spinner stays empty, and a later save does
					// nothing.
					if (allClinic.size() > 0)
						clinicListAdapter.notifyDataSetChanged();
				}catch (Exception e){
					e.printStackTrace();
				}

			} else {
				ShowToast("Null data from server");
			}

		}
	}

	// Sends the new schedule entry to the server
	private class SaveScheduleHandler extends AsyncTask<String, String, JSONArray> {
		@Override
		protected JSONArray doInBackground(String... params) {
			HttpURLConnection conn = null;
			JSONArray response = new JSONArray();
			String regUrl = ((DoctorBooking)AddScheduleActivity.this.getApplication()).getUrl();
			try {
				URL url = new URL(regUrl);
				conn = (HttpURLConnection) url.openConnection();

				String urlParameters  = "action=wp_rest&endpoint=saveSchedule" +
						"&userId="+  URLEncoder.encode(String.valueOf(params[0]), "UTF-8") +
						"&token="+  URLEncoder.encode(String.valueOf(params[1]), "UTF-8") +
						"&clinic="+  URLEncoder.encode(String.valueOf(params[2]), "UTF-8") +
						"&clinic_id="+  URLEncoder.encode(String.valueOf(params[3]), "UTF-8") +
						"&schedule_time="+  URLEncoder.encode(String.valueOf(params[4]), "UTF-8") +
						"&schedule_day="+  URLEncoder.encode(String.valueOf(params[5]), "UTF-8");

				byte[] postData       = urlParameters.getBytes( Charset.forName( "UTF-8" ));
				int    postDataLength = postData.length;
				conn.setDoOutput( true );
				conn.setInstanceFollowRedirects( false );
				conn.setRequestMethod( "POST" );
				conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty( "charset", "utf-8");
				conn.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
				conn.setUseCaches(false);
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.write( postData );
				int responseCode = conn.getResponseCode();   // To Check for 200
				if( responseCode == HttpURLConnection.HTTP_OK) {
					ClassReadStream classReadStream = new ClassReadStream();
					String responseString = classReadStream.readStream(conn.getInputStream());
					response = new JSONArray(responseString);
				} else if (responseCode == HttpURLConnection.HTTP_BAD_GATEWAY){
					publishProgress("Error code : " + responseCode);
				}
			} catch (Exception e){
				e.printStackTrace();
			} finally {
				if (conn != null){
					conn.disconnect();
				}
			}
			return response;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Toasts need the main thread, so doInBackground hands its message over here
			ShowToast(values[0]);
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			pd.dismiss();
			// Only the first element is read; it must hold an int "code" and, on success, a
			// "message", or getInt or getString throws into the catch.
			if (result != null && result.length() > 0) {
				try {
					JSONObject jo = result.getJSONObject(0);
					Integer code = jo.getInt("code");
					// Code 200 shows the server's message and closes the screen; any other code
					// shows a fixed error and keeps the form for another try.
					if (code == 200){
						inputValidation.showError("Success!", jo.getString("message"));
						AddScheduleActivity.this.finish();
					} else {
						inputValidation.showError("Login Error!", "Invalid Mobile/Password");
					}
				}catch (JSONException e) {
					e.printStackTrace();
					inputValidation.showError("Login Error!", "Something goes wrong. Please try again.");
				}
			} else {
				// Reached when the request failed, since doInBackground then returns an empty
				// array.
				inputValidation.showError("Login Error!", "Something goes wrong, Please try again.");
			}

		}
	}
}
