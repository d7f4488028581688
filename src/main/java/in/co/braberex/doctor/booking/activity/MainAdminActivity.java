/*
 * The administrator's home: the patient list (PatientListFragment) with a search by name or phone
 * and by registration date, the number of patients found, and a menu to register a patient, manage
 * the managers, add a schedule slot and switch offline mode. Going online asks SyncService to upload
 * what was registered offline.
 */
package in.co.braberex.doctor.booking.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import in.co.braberex.doctor.booking.DoctorBooking;
import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.classes.CurrentUser;
import in.co.braberex.doctor.booking.fragments.PatientListFragment;
import in.co.braberex.doctor.booking.sync.SyncService;

import java.util.Calendar;

public class MainAdminActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Kept in onCreate; PatientListFragment reads the local provider through it.
     */
    private static Context contextOfApplication;
    private static final String[] WEEK_DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    private EditText searchText, searchDate;
    private TextView patientCount;
    private CurrentUser currentUser;

    public static Context getContextOfApplication() {
        return contextOfApplication;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contextOfApplication = getApplicationContext();
        setContentView(R.layout.activity_main_admin);
        currentUser = new CurrentUser(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(currentUser.getDisplay_name());
        setSupportActionBar(toolbar);

        searchText = (EditText) findViewById(R.id.searchText);
        searchDate = (EditText) findViewById(R.id.searchDate);
        searchDate.setFocusable(false);
        searchDate.setOnClickListener(this);
        patientCount = (TextView) findViewById(R.id.patientCount);

        // The fragment reads the search text from the application in its onResume.
        ((DoctorBooking) getApplication()).setSearchStr(searchText.getText().toString().trim());
        if (savedInstanceState == null) {
            loadPatientList();
        }
    }

    /**
     * A new fragment reads the offline flag and the search values again and loads page 1.
     */
    private void loadPatientList() {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new PatientListFragment()).commit();
    }

    public String getSearchDate() {
        return searchDate.getText().toString().trim();
    }

    public void showPatientCount(Integer total) {
        patientCount.setText("Patients: " + total);
    }

    public void onSearchClick(View view) {
        ((DoctorBooking) getApplication()).setSearchStr(searchText.getText().toString().trim());
        loadPatientList();
    }

    /**
     * The search date's picker writes the app's d-M-yyyy form; its Clear button empties the field
     * so that any date matches again.
     */
    @Override
    public void onClick(View v) {
        final Calendar c = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        searchDate.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchDate.setText("");
            }
        });
        datePickerDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_admin_menu, menu);
        addOfflineItem(this, menu, currentUser);
        return true;
    }

    /** Adds the offline switch of the homes to their menu, checked as the user's flag stands. */
    public static void addOfflineItem(Activity home, Menu menu, CurrentUser currentUser) {
        home.getMenuInflater().inflate(R.menu.offline_menu, menu);
        menu.findItem(R.id.menu_offline).setChecked(currentUser.isOffline());
    }

    /** Flips the offline switch and stores it; going online asks SyncService to upload. */
    public static void switchOffline(Context context, MenuItem item, CurrentUser currentUser) {
        boolean offline = !item.isChecked();
        item.setChecked(offline);
        currentUser.setOffline(offline);
        currentUser.update();
        if (!offline) {
            SyncService.requestSync(context);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new_patient:
                startActivity(new Intent(this, PatientRegistrationActivity.class));
                break;
            case R.id.menu_managers:
                startActivity(new Intent(this, ManagerListActivity.class));
                break;
            case R.id.menu_schedule:
                chooseScheduleDay();
                break;
            case R.id.menu_offline:
                switchOffline(this, item, currentUser);
                loadPatientList();
                break;
        }
        return true;
    }

    // Asks for the day of the week, then opens AddScheduleActivity for it
    private void chooseScheduleDay() {
        new AlertDialog.Builder(this)
                .setTitle("Add schedule for")
                .setItems(WEEK_DAYS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainAdminActivity.this, AddScheduleActivity.class);
                        intent.putExtra("day", WEEK_DAYS[which]);
                        startActivity(intent);
                    }
                })
                .show();
    }
}
