/*
 * Writes a prescription for a patient, or edits one. Started with patient_id, patient_name and,
 * when editing, prescription_id, whose content and images come from the list that
 * PrescriptionListFragment published in DoctorBooking. Images are picked as EditUserActivity picks
 * a photo; save posts savePrescription with each new image as Base64 JPEG and closes the screen on
 * code 200.
 */
package in.co.braberex.doctor.booking.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import in.co.braberex.doctor.booking.DoctorBooking;
import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.adapter.ImageAdapterEditScreen;
import in.co.braberex.doctor.booking.classes.ClassReadStream;
import in.co.braberex.doctor.booking.classes.CurrentUser;
import in.co.braberex.doctor.booking.classes.ImageListGridView;
import in.co.braberex.doctor.booking.classes.InputValidation;
import in.co.braberex.doctor.booking.classes.Prescription;
import in.co.braberex.doctor.booking.classes.RealPathUtil;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two pieces of state tie the screen together: imagePaths, which onActivityResult fills and the
 * background save reads, and prescription_id, which stays "0" unless the intent names a
 * prescription. Both the local check and the server reply decide whether the screen closes.
 */
public class AddPrescriptionActivity extends AppCompatActivity {
	/**
	 * Request code of the storage permission prompt raised by onClickSelectImages.
	 */
	private static final int EXTERNAL_STORAGE_REQUEST_CODE = 101;
	/**
	 * Request code that onActivityResult matches before it accepts a picked image.
	 */
	private static final int PICK_PHOTO = 1;
	private EditText prescriptionContent;
	private TextView newImages;
	/**
	 * prescription_id is never null: it is either the intent's non-null value or "0". It is sent
	 * unchanged as the prescription_id field. patient_id gets no default and is read straight from
	 * the extras.
	 */
	private String patient_id, prescription_id = "0";
	/**
	 * File paths of the images picked on this screen, sent with the next save.
	 */
	private final ArrayList<String> imagePaths = new ArrayList<>();
	private CurrentUser currentUser;
	private ProgressDialog pd;
	private InputValidation inputValidation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_prescription);

		// PrescriptionListActivity's add action passes only patient_id and patient_name, so that
		// path keeps prescription_id at "0".
		Bundle b = getIntent().getExtras();
		patient_id = b.getString("patient_id");
		String patient_name = b.getString("patient_name");
		if (b.getString("prescription_id") != null) {
			prescription_id = b.getString("prescription_id");
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			// A null or empty name falls back to the title "Prescription".
			ab.setTitle(patient_name == null || patient_name.isEmpty() ? "Prescription" : patient_name);
		}

		currentUser = new CurrentUser(this);
		inputValidation = new InputValidation(this);
		// The dialog cannot be cancelled by a touch or by back. Only onPostExecute dismisses it,
		// so it covers the whole request.
		pd = new ProgressDialog(this);
		pd.setMessage("Processing...");
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);

		prescriptionContent = (EditText) findViewById(R.id.prescriptionContent);
		newImages = (TextView) findViewById(R.id.newImages);
		ImageListGridView gridview = (ImageListGridView) findViewById(R.id.gridview);

		// Editing: the prescription's content and its images, which can be opened and deleted there
		for (Prescription prescription : ((DoctorBooking) getApplication()).getpData()) {
			// equals is called on prescription_id, which is never null, so a list entry whose id
			// is null does not throw. If several entries share the id, the last one's content and
			// images are the ones left on screen.
			if (prescription_id.equals(prescription.getPrescription_id())) {
				prescriptionContent.setText(prescription.getPrescription_content());
				ArrayList<String> imageUrls = new ArrayList<>();
				try {
					JSONArray images = prescription.getImages();
					for (int i = 0; images != null && i < images.length(); i++) {
						// Each address is getUPLOAD_URL() followed directly by image_name, with no
						// separator added. A null images array leaves the grid empty. A faulty
						// entry stops the loop, but the addresses collected before it still reach
						// the adapter set below.
						imageUrls.add(prescription.getUPLOAD_URL() + images.getJSONObject(i).getString("image_name"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The adapter is set only for a matching entry, so a new prescription leaves the
				// grid without one.
				gridview.setAdapter(new ImageAdapterEditScreen(this, imageUrls));
			}
		}
	}

	/**
	 * Bound from the layout; without storage read permission it only asks for it.
	 */
	public void onClickSelectImages(View view) {
		// When permission is missing, this tap only shows the prompt. The picker opens on a later
		// tap once permission is granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_REQUEST_CODE);
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, PICK_PHOTO);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, a null result or another request code changes nothing.
		if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null) {
			String realPath;
			// Below API 19 (KitKat) the picked URI is resolved with the API 11–18 helper; from 19
			// on, with the API 19 helper.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				realPath = RealPathUtil.getRealPathFromURI_API11to18(this, data.getData());
			else realPath = RealPathUtil.getRealPathFromURI_API19(this, data.getData());
			// A URI that cannot be resolved to a path is dropped and the count stays as it was.
			// The same image picked twice is stored, and later sent, twice.
			if (realPath != null) {
				imagePaths.add(realPath);
				// For example, after two resolved picks the label reads "2 new image(s)".
				newImages.setText(imagePaths.size() + " new image(s)");
			}
		}
	}

	/**
	 * Bound from the layout. An empty content puts the error on the field and sends nothing.
	 */
	public void onSaveButtonClick(View view) {
		// Trimming first makes content of only spaces count as empty.
		String content = prescriptionContent.getText().toString().trim();
		if (content.matches("")) {
			prescriptionContent.requestFocus();
			prescriptionContent.setError("Please enter the prescription.");
		} else if (isConnected()) {
			pd.show();
			// doInBackground reads the parameters by position: 0 user id, 1 token, 2 patient id, 3
			// prescription id, 4 content.
			new SavePrescriptionRequestHandler().execute(currentUser.getUser_id(), currentUser.getToken(), patient_id, prescription_id, content);
		} else {
			inputValidation.showError("Connect to the internet", "");
		}
	}

	/**
	 * True only when an active network reports itself connected. It says nothing about whether the
	 * server can be reached.
	 */
	private boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes the screen. Every item is reported as handled.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	/**
	 * This is an inner class, so it uses the activity's imagePaths, pd and inputValidation.
	 * onPostExecute runs on the UI thread, which is why it can dismiss the dialog and finish the
	 * screen.
	 */
	private class SavePrescriptionRequestHandler extends AsyncTask<String, String, JSONArray> {
		@Override
		protected JSONArray doInBackground(String... params) {
			HttpURLConnection conn = null;
			// The result starts empty. Any exception or non-200 status returns this empty array,
			// and onPostExecute then shows its generic error.
			JSONArray response = new JSONArray();
			String regUrl = ((DoctorBooking) getApplication()).getUrl();
			try {
				// String.valueOf turns a null user id, token or patient id into the text "null".
				// Parameters 3 and 4 are never null here.
				StringBuilder urlParameters = new StringBuilder("action=wp_rest&endpoint=savePrescription"
						+ "&userId=" + URLEncoder.encode(String.valueOf(params[0]), "UTF-8")
						+ "&token=" + URLEncoder.encode(String.valueOf(params[1]), "UTF-8")
						+ "&patient_id=" + URLEncoder.encode(String.valueOf(params[2]), "UTF-8")
						+ "&prescription_id=" + URLEncoder.encode(params[3], "UTF-8")
						+ "&prescription_content=" + URLEncoder.encode(params[4], "UTF-8"));
				// Each new image as its own prescription_image field; one that can't be read is left out
				for (String path : imagePaths) {
					try {
						// Each path is decoded with EditUserActivity.decodeFile, encoded with
						// getStringImage, then URL-encoded. The field name repeats once per image.
						urlParameters.append("&prescription_image=").append(URLEncoder.encode(EditUserActivity.getStringImage(EditUserActivity.decodeFile(path)), "UTF-8"));
					} catch (Exception e) {
						Log.w("AddPrescription", "image left out: " + path);
					}
				}
				// The whole body, images included, is built in memory before the connection opens.
				byte[] postData = urlParameters.toString().getBytes(Charset.forName("UTF-8"));

				conn = (HttpURLConnection) new URL(regUrl).openConnection();
				conn.setDoOutput(true);
				// Redirects are not followed, so a redirect status is not HTTP_OK and yields the
				// empty result.
				conn.setInstanceFollowRedirects(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("charset", "utf-8");
				// Content-Length is the byte count of the UTF-8 body, which is the length that
				// gets written.
				conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
				conn.setUseCaches(false);
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.write(postData);
				// Only a 200 reply is read. A body that is not a JSON array throws, which is
				// caught, and the result stays empty.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					response = new JSONArray(new ClassReadStream().readStream(conn.getInputStream()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Disconnecting in finally releases the connection after both success and failure.
				if (conn != null) {
					conn.disconnect();
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			// The dialog is dismissed before branching, so every outcome hides it.
			pd.dismiss();
			if (result.length() > 0) {
				try {
					JSONObject jo = result.getJSONObject(0);
					// Only code 200 closes the screen; any other code shows the server's message.
					// A reply without "code" or "message" throws, which leads to the generic
					// message.
					if (jo.getInt("code") == 200) {
						finish();
					} else {
						inputValidation.showError("Prescription Error!", jo.getString("message"));
					}
				} catch (JSONException e) {
					inputValidation.showError("Prescription Error!", "Something goes wrong. Please try again.");
				}
			} else {
				inputValidation.showError("Prescription Error!", "Something goes wrong, Please try again.");
			}
		}
	}
}
