/*
 * The launcher. It opens the screen the stored session calls for and finishes: the sign-in screen
 * when no token is stored, the administrator's home for an administrator, a patient's own
 * prescriptions for a patient, the managers' home for anyone else.
 */
package in.co.braberex.doctor.booking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import in.co.braberex.doctor.booking.classes.CurrentUser;

public class SplashScreensActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CurrentUser currentUser = new CurrentUser(this);
        Class<?> next;
        if (currentUser.getToken() == null) {
            next = LoginActivity.class;
        } else if ("administrator".equals(currentUser.getUser_role())) {
            next = MainAdminActivity.class;
        } else if ("patient".equals(currentUser.getUser_role())) {
            next = PrescriptionListActivity.class;
        } else {
            next = MainManagerActivity.class;
        }
        // The patient's prescription list reads these extras; the other screens ignore them.
        startActivity(new Intent(this, next).putExtra("patient_id", currentUser.getUser_id())
                .putExtra("patient_name", currentUser.getDisplay_name()));
        finish();
    }
}
