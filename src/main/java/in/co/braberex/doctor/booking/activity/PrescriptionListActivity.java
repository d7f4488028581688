/*
 * Lists one patient's prescriptions in PrescriptionListFragment. Started with the extras patient_id
 * and patient_name; administrators get an add action that opens AddPrescriptionActivity.
 */
package in.co.braberex.doctor.booking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.classes.CurrentUser;
import in.co.braberex.doctor.booking.fragments.PrescriptionListFragment;

/**
 * Holds the patient named by the extras and hands patient_id and patient_name on to
 * AddPrescriptionActivity.
 */
public class PrescriptionListActivity extends AppCompatActivity {
    private String patient_id, patient_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescription_list);

        // Both extras are read without defaults. SplashScreensActivity sends a patient's own user
        // id and display name here.
        Bundle b = getIntent().getExtras();
        patient_id = b.getString("patient_id");
        patient_name = b.getString("patient_name");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(patient_name);
        }

        // Only on a first creation; after a recreation the restored fragment is kept instead of
        // adding another.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new PrescriptionListFragment()).commit();
        }
    }

    /**
     * Returns the patient id from the extras, or null if none was given.
     */
    public String getPatient_id() {
        return patient_id;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Administrators alone write prescriptions, as they alone get edit and delete on rows.
        if ("administrator".equals(new CurrentUser(this).getUser_role())) {
            getMenuInflater().inflate(R.menu.add_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_add:
                // No prescription_id is passed, so AddPrescriptionActivity keeps its "0" default
                // and starts an empty form.
                Intent intent = new Intent(this, AddPrescriptionActivity.class);
                intent.putExtra("patient_id", patient_id);
                intent.putExtra("patient_name", patient_name);
                startActivity(intent);
                break;
        }
        return true;
    }
}
