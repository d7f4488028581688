/*
 * Home of the managers: their name in the toolbar, a way to register a patient and the offline
 * switch of the administrator's home.
 */
package in.co.braberex.doctor.booking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.classes.CurrentUser;

/**
 * Menu handling goes through MainAdminActivity's static helpers, so the offline flag is stored and
 * synced here as it is on the administrator's home. This menu holds only the offline item.
 */
public class MainManagerActivity extends AppCompatActivity {
    private CurrentUser currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_manager);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The same CurrentUser is kept for the menu, so the switch changes and stores this
        // instance's flag.
        currentUser = new CurrentUser(this);
        toolbar.setTitle(currentUser.getDisplay_name());
        setSupportActionBar(toolbar);
    }

    public void onNewPatientClick(View view) {
        startActivity(new Intent(this, PatientRegistrationActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MainAdminActivity.addOfflineItem(this, menu, currentUser);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unlike the administrator's home, switching reloads no list here. Every item is reported
        // as handled.
        if (item.getItemId() == R.id.menu_offline) {
            MainAdminActivity.switchOffline(this, item, currentUser);
        }
        return true;
    }
}
