/*
 * Lists the managers (the clinics) in ManagerListFragment, with an add action that opens an empty
 * ManagerRegistrationActivity.
 */
package in.co.braberex.doctor.booking.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.fragments.ManagerListFragment;

/**
 * The static application context is set before the list fragment is added, so the fragment can
 * read the local provider without holding this activity.
 */
public class ManagerListActivity extends AppCompatActivity {
    /**
     * Kept in onCreate; ManagerListFragment reads the local provider through it.
     */
    private static Context contextOfApplication;

    /**
     * Returns null until some instance's onCreate has run. The value is the application context,
     * so keeping it statically does not keep a finished activity alive.
     */
    public static Context getContextOfApplication() {
        return contextOfApplication;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the fragment transaction below, so the context is in place by the time the
        // fragment can start.
        contextOfApplication = getApplicationContext();
        setContentView(R.layout.activity_manager_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("Managers");
        }

        // Only on a first creation. After a recreation the fragment manager restores the existing
        // fragment, and a second replace would rebuild the list for nothing.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new ManagerListFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up finishes the screen and returns to the previous one. Every item is reported as
            // handled.
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_add:
                startActivity(new Intent(this, ManagerRegistrationActivity.class));
                break;
        }
        return true;
    }
}
