/*
 * The launcher. It opens the screen the stored session calls for and finishes: the sign-in screen
 * when no token is stored, the administrator's home for an administrator, the managers' home for
 * anyone else.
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
        } else {
            next = MainManagerActivity.class;
        }
        startActivity(new Intent(this, next));
        finish();
    }
}
