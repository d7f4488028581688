/*
 * Home of the signed-in users who are not administrators: their name in the toolbar and a way to
 * register a patient.
 */
package in.co.braberex.doctor.booking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.classes.CurrentUser;

public class MainManagerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_manager);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(new CurrentUser(this).getDisplay_name());
        setSupportActionBar(toolbar);
    }

    public void onNewPatientClick(View view) {
        startActivity(new Intent(this, PatientRegistrationActivity.class));
    }
}
