/*
 * Shows a patient's profile in an editable form, prefilled from the launching intent's extras, and
 * posts the edited values, optionally with a new photo, to the app's server. A photo comes either
 * from a content picker or from the camera; onActivityResult records its file path in filename,
 * which updateProfile later decodes again, JPEG-encodes and Base64-encodes into the form body. The
 * age and postDate fields are filled only through a date picker that writes day-month-year text.
 * The upload runs in SaveProfileRequestHandler off the main thread, while the shared
 * ProgressDialog pd is shown before it starts and dismissed when it ends.
 */
package in.co.braberex.doctor.booking.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import in.co.braberex.doctor.booking.DoctorBooking;
import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.classes.ClassReadStream;
import in.co.braberex.doctor.booking.classes.CurrentUser;
import in.co.braberex.doctor.booking.classes.InputValidation;
import in.co.braberex.doctor.booking.classes.RealPathUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditUserActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Request codes for the permission prompts; a grant for MY_CAMERA_REQUEST_CODE goes straight
	 * on to captureImage in onRequestPermissionsResult.
	 */
	private static final int EXTERNAL_STORAGE_REQUEST_CODE = 101;
	private static final int MY_CAMERA_REQUEST_CODE = 2;
	private EditText fullName, address, mobile, file, password, occupation, age, ageInWord;
	private ImageView profile_image;
	private String patient_id;
	private CurrentUser currentUser;
	/**
	 * Path of the most recently picked or captured image, set in onActivityResult and read by
	 * updateProfile when it builds the upload.
	 */
	private String filename = "";
	/**
	 * Must stay equal to the case 2 label in onActivityResult, which matches literal values rather
	 * than these names.
	 */
	private int CAPTURE_PHOTO_FOR_AVATAR = 2;
	/**
	 * Both are set together by captureImage before the camera starts: the camera writes to
	 * outputFileUri, and onActivityResult later decodes the same file through imagePath.
	 */
	private Uri outputFileUri;
	private String imagePath;
	private EditText postDate;
	private int mHour, mMinute;
	/**
	 * Shown by updateProfile and dismissed by the handler's onPostExecute, or at once by
	 * updateProfile when offline; it cannot be cancelled, so the form stays blocked until the
	 * request ends.
	 */
	private ProgressDialog pd;
	private InputValidation inputValidation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_profile);
		currentUser = new CurrentUser(this);
		String currentRole = currentUser.getUser_role();

		fullName = (EditText) findViewById(R.id.fullName);
		address = (EditText) findViewById(R.id.address);
		mobile = (EditText) findViewById(R.id.mobileNo);
		occupation = (EditText) findViewById(R.id.occupation);
		age = (EditText) findViewById(R.id.age);
		// Not focusable, so a tap raises onClick and opens the date picker instead of allowing
		// typing.
		age.setFocusable(false);
		ageInWord = (EditText) findViewById(R.id.ageInWord);
		file = (EditText) findViewById(R.id.file);
		password = (EditText) findViewById(R.id.password);
		TextView postDateLabel = (TextView) findViewById(R.id.postDateLabel);
		postDate = (EditText) findViewById(R.id.postDate);
		profile_image = (ImageView) findViewById(R.id.profile_image);

		// Only the administrator role sees the registration date field, but for every role
		// postDate is still filled from the extras and sent on save.
		if (currentRole.matches("administrator")) {
			postDateLabel.setVisibility(View.VISIBLE);
			postDate.setVisibility(View.VISIBLE);
		}



		// The caller must pass extras; without them getExtras returns null and the next line
		// throws before the screen is set up.
		Bundle b = getIntent().getExtras();
		patient_id = b.getString("patient_id");
		String patient_name = b.getString("patient_name");

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(patient_name);
		}

		inputValidation = new InputValidation(this);
		pd = new ProgressDialog(EditUserActivity.this);
		pd.setMessage("Processing...");
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);


		// An exception while filling the form is only printed, which leaves the remaining fields
		// blank instead of closing the screen.
		try {
			fullName.setText(patient_name);
			address.setText(b.getString("address"));

			mobile.setText(b.getString("phone"));
			occupation.setText(b.getString("occupation"));
			age.setText(b.getString("age"));
			ageInWord.setText(b.getString("ageInWord"));
			file.setText(b.getString("fil"));
			postDate.setText(b.getString("regDate"));

			String profile_image_url = b.getString("profile_image_url");
			if (profile_image_url != null) {
				// Every "_100" in the URL is removed before loading, so a URL ending in
				// "photo_100.jpg" becomes one ending in "photo.jpg".
				profile_image_url = profile_image_url.replace("_100", "");
			}

			try {
				// Glide loads the image asynchronously with a cross-fade; if building the request
				// throws, the view is cleared instead.
				GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(profile_image);
				Glide
						.with(this)
						.load(profile_image_url)
						.crossFade()
						.into(imageViewTarget);
			} catch (Exception e) {
				profile_image.setImageURI(null);
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
		age.setOnClickListener(this);
		postDate.setOnClickListener(this);


		// Storage read access is requested up front so that a later pick can go straight to the
		// picker; if it is refused, onClickSelectImages asks again.
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			Log.i("permission", "Permission to record denied");
			makeRequest();
		}

	}

	private void makeRequestCam() {
		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.CAMERA},
				MY_CAMERA_REQUEST_CODE);
	}

	private void makeRequest() {
		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
				EXTERNAL_STORAGE_REQUEST_CODE);
	}

	/**
	 * Bound from the layout; it opens the picker only when storage read permission is already
	 * held, otherwise it only requests it, so the user must tap again after granting.
	 */
	public void onClickSelectImages(View view) {
		int permission = ContextCompat.checkSelfPermission(EditUserActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			Log.i("permission", "Permission to record denied");
			makeRequest();
		} else {
			pickImage();
		}
	}

	/**
	 * Opens a content picker for any image type; its request code 1 is the literal that the first
	 * case of onActivityResult matches.
	 */
	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		int PICK_PHOTO_FOR_AVATAR = 1;
		startActivityForResult(intent, PICK_PHOTO_FOR_AVATAR);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so the previous preview and filename stay.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1: // PICK_PHOTO_FOR_AVATAR
					if (data != null) {
						String realPath;
						// The RealPathUtil helper is chosen by platform level, one before KitKat
						// and the other from KitKat on.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
							realPath = RealPathUtil.getRealPathFromURI_API11to18(EditUserActivity.this, data.getData());
						else realPath = RealPathUtil.getRealPathFromURI_API19(this, data.getData());
						filename = realPath;
						try {
							// Shows a downsampled bitmap of the chosen file; if decoding throws,
							// only a warning is logged while filename keeps the new path.
							profile_image.setImageBitmap(decodeFile(filename));
						} catch (Exception e) {
							Log.w("Error", e.getMessage());
						}
					}
					break;
				case 2:
					try {
						// The returned bitmap is not kept; the preview is decoded from imagePath,
						// the file captureImage told the camera to write. If reading outputFileUri
						// throws IOException, filename is left unchanged.
						MediaStore.Images.Media.getBitmap(getContentResolver(), this.outputFileUri);
						filename = imagePath;
						profile_image.setImageBitmap(decodeFile(filename));
					} catch (IOException e) {
						Log.w("Error", e.getMessage());
					}
					break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a camera grant acts here, by going on to captureImage; a storage result starts
		// nothing, so picking needs another tap.
		switch (requestCode) {
			case MY_CAMERA_REQUEST_CODE: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					captureImage();
				}
			}

			case EXTERNAL_STORAGE_REQUEST_CODE: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				}
			}
		}
	}


	/**
	 * Bound from the layout; with camera permission it captures at once, otherwise it asks and
	 * onRequestPermissionsResult captures after a grant.
	 */
	public void onClickCaptureImage(View view) {
		int permissionCam = ContextCompat.checkSelfPermission(EditUserActivity.this, Manifest.permission.CAMERA);
		if (permissionCam != PackageManager.PERMISSION_GRANTED) {
			Log.i("permission", "Permission to record denied");
			makeRequestCam();
		} else {
			captureImage();
		}
	}

	/**
	 * The output file is named from the current time in the default locale, down to the second, so
	 * two captures in the same second share one path.
	 */
	private void captureImage() {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.getDefault()).format(new Date());

		imagePath = android.os.Environment.getExternalStorageDirectory()
				+ File.separator + "IMG_" + timeStamp + ".jpg";
		File originalFile = new File(imagePath);

		// The authority string must match a FileProvider declared for the app, or getUriForFile
		// throws.
		outputFileUri = FileProvider.getUriForFile(this.getApplicationContext(), "in.co.braberex.doctor.booking.provider", originalFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		startActivityForResult(intent, CAPTURE_PHOTO_FOR_AVATAR);
	}

	/**
	 * Compresses at JPEG quality 100 and Base64-encodes without line breaks, so the text fits
	 * URL-encoded in a single form field.
	 */
	static String getStringImage(Bitmap bmp) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] imageBytes = baos.toByteArray();
		return Base64.encodeToString(imageBytes, Base64.NO_WRAP);
	}


	/**
	 * Reads only the image bounds first, then picks a power-of-two sample size that brings both
	 * sides under 1024 and decodes with it, which keeps large photos from being loaded at full
	 * size.
	 */
	static Bitmap decodeFile(String filePath) {
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
		// outHeight.
		BitmapFactory.decodeFile(filePath, o);

		final int REQUIRED_SIZE = 1024;
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		// For a 3000 x 2000 image the loop gives 1500 x 1000, still not under 1024 in width, then
		// 750 x 500, so it stops with scale 4.
		while (true) {
			if (width_tmp < REQUIRED_SIZE && height_tmp < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		// A sample size of 4 keeps one pixel in four along each side, so the example decodes to
		// about 750 x 500.
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(filePath, o2);
	}


	/**
	 * Bound from the layout. It checks name, address, occupation and age in words in that order
	 * and flags only the first empty one; mobile, age, file, password and registration date may be
	 * empty, and the password is not trimmed.
	 */
	public void onSaveButtonClick(View view) {
		try {

			String fullNameText = fullName.getText().toString().trim();
			String addressText = address.getText().toString().trim();
			String mobileText = mobile.getText().toString().trim();
			String occupationText = occupation.getText().toString().trim();
			String ageText = age.getText().toString().trim();
			String ageInWordText = ageInWord.getText().toString().trim();
			String fileText = file.getText().toString().trim();
			String passwordText = password.getText().toString();
			String registrationDate = postDate.getText().toString();

			boolean error = false;
			if (fullNameText.matches("")) {
				error = true;
				fullName.requestFocus();
				fullName.setError("Please Enter your full name.");
			} else if (addressText.matches("")) {
				error = true;
				address.requestFocus();
				address.setError("Please Enter your address.");
			} else if (occupationText.matches("")) {
				error = true;
				occupation.requestFocus();
				occupation.setError("Please Enter your occupation.");
			} else if (ageInWordText.matches("")) {
				error = true;
				ageInWord.requestFocus();
				ageInWord.setError("Please Enter your age.");
			}

			if (!error) {
				// The signed-in user's own id and token go with the request, while patient_id,
				// taken from the intent, names the profile being edited.
				String currentUserId = currentUser.getUser_id();
				String token = currentUser.getToken();
				updateProfile(fullNameText, addressText, mobileText, occupationText, ageText, fileText, passwordText, currentUserId, token, patient_id, registrationDate, ageInWordText);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only checks that the active network is connected; the request can still fail, and that case is
	 * handled in onPostExecute.
	 */
	private boolean isConnected() {
		ConnectivityManager cm =
				(ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * The dialog is shown first and is dismissed either here when offline or by the handler's
	 * onPostExecute.
	 */
	private void updateProfile(String fullNameText, String addressText, String mobileText, String occupationText, String ageText, String fileText, String passwordText, String currentUserId, String token, String patient_id, String registrationDate, String ageInWordText) {
		pd.show();
		String profileImageParam = "";

		if (isConnected()) {
			try {
				// The image becomes a complete "&profile_image=..." fragment, already URL-encoded,
				// that the handler appends raw; if decoding or encoding throws, a warning is
				// logged and the request goes out without it.
				if (filename != null) {
					profileImageParam = "&profile_image=" + URLEncoder.encode(getStringImage(decodeFile(filename)), "UTF-8");
				}
			} catch (Exception e) {
				Log.w("logTagaa", e.getMessage());
			}

			SaveProfileRequestHandler client = new SaveProfileRequestHandler();
			// The argument order is fixed, because doInBackground reads these values by index 0 to
			// 12, with the image fragment last.
			client.execute(fullNameText, addressText, mobileText, occupationText, ageText, fileText, passwordText, currentUserId, token, patient_id, registrationDate, ageInWordText, profileImageParam);
		} else {
			pd.dismiss();
			inputValidation.showError("Connect to the internet", "");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.age:
				datePicker(age);
				break;
			case R.id.postDate:
				datePicker(postDate);
				break;
			default:
				break;
		}
	}

	/**
	 * Opens on the date already in the field when it has three dash-separated parts, otherwise on
	 * today. The text is day-month-year with a 1-based month while the dialog counts months from
	 * 0, so a stored month of 3 opens as index 2 and choosing index 2 writes 3 back.
	 */
	private void datePicker(final EditText selector) {
		final Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);

		String previousDate = selector.getText().toString().trim();

		if (!previousDate.matches("")) {
			String[] splitDate = previousDate.split("-");
			if (splitDate.length == 3) {
				mYear = Integer.parseInt(splitDate[2]);
				// Stored month is 1-based, the picker expects 0-based
				mMonth = Integer.parseInt(splitDate[1]) - 1;
				mDay = Integer.parseInt(splitDate[0]);
			}
		}


		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
					                      int monthOfYear, int dayOfMonth) {

						// Day and month are written without leading zeros, in the same shape the
						// parsing above splits.
						selector.setText((dayOfMonth) + "-" + (monthOfYear + 1) + "-" + year);
					}
				}, mYear, mMonth, mDay);
		datePickerDialog.show();
	}


	/**
	 * The toolbar up arrow closes the screen; every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}

	/**
	 * Sends the profile update POST off the main thread and reports the outcome back on the main
	 * thread.
	 */
	private class SaveProfileRequestHandler extends AsyncTask<String, String, JSONArray> {
		@Override
		protected JSONArray doInBackground(String... params) {

			HttpURLConnection conn = null;
			JSONArray response = new JSONArray();

			// The endpoint URL comes from the application object; the action and endpoint names go
			// in the form body.
			String regUrl = ((DoctorBooking) getApplication()).getUrl();

			try {
				URL url = new URL(regUrl);
				conn = (HttpURLConnection) url.openConnection();

				// Every value is form-encoded except params[12], which updateProfile has already
				// encoded together with its key.
				String urlParameters = "action=wp_rest&endpoint=update_profile&fullName=" + encodeParam(params[0]) + "&address=" + encodeParam(params[1]) + "&mobile=" + encodeParam(params[2]) + "&occupation=" + encodeParam(params[3]) + "&age=" + encodeParam(params[4]) + "&file=" + encodeParam(params[5]) + "&pass=" + encodeParam(params[6]) + "&userId=" + encodeParam(params[7]) + "&token=" + encodeParam(params[8]) + "&patient_id=" + encodeParam(params[9]) + "&registration_date=" + encodeParam(params[10]) + "&ageInWordText=" + encodeParam(params[11]) + params[12];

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


				// Only HTTP 200 bodies are parsed; any other status or any exception leaves the
				// empty array, which onPostExecute reports as an error.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					ClassReadStream classReadStream = new ClassReadStream();
					String responseString = classReadStream.readStream(conn.getInputStream());

					response = new JSONArray(responseString);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Disconnecting in finally releases the connection on success and on failure
				// alike.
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
			// Success needs the first element's code to be 200 and every key read below to be
			// present, because getString throws JSONException for a missing key and that path
			// shows the error message.
			if (result != null && result.length() > 0) {
				try {
					JSONObject jo = result.getJSONObject(0);

					Integer code = jo.getInt("code");

					if (code == 200) {
						String user_id = jo.getString("user_id");
						String mobile = jo.getString("mobile");
						String display_name = jo.getString("display_name");
						String address = jo.getString("address");
						String age = jo.getString("age");
						String occupation = jo.getString("occupation");
						String file = jo.getString("file");


						inputValidation.showError("Update Successful!", "");
					} else {
						inputValidation.showError("Update Error!", "Something goes wrong. Please try again.");
					}
				} catch (JSONException e) {
					inputValidation.showError("Update Error!", "Something goes wrong. Please try again.");
				}
			} else {
				inputValidation.showError("Update Error!", "Something goes wrong. Please try again.");
			}
		}
	}
}
