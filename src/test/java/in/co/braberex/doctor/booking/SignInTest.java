/*
 * Drives the splash, login, sign-up and patient-registration screens under Robolectric. For each
 * outcome it checks which activity is started next, whether the screen finishes, and what
 * CurrentUser reads back afterwards. Two private helpers turn Robolectric shadows into plain
 * values: startedBy gives the class of the next started intent, and latestDialogMessage gives the
 * text of the newest alert. Actions that wait on a server reply are followed by waitFor on a
 * condition, such as the activity finishing or a dialog appearing, because the reply arrives
 * asynchronously. Checks that fail before any request are asserted right after the click. Several
 * tests build a fresh SplashScreensActivity after signing in to see which route it picks for the
 * stored role.
 */
package in.co.braberex.doctor.booking;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import bookingserver.BookingServer;

import in.co.braberex.doctor.booking.activity.LoginActivity;
import in.co.braberex.doctor.booking.activity.MainAdminActivity;
import in.co.braberex.doctor.booking.activity.MainManagerActivity;
import in.co.braberex.doctor.booking.activity.PatientRegistrationActivity;
import in.co.braberex.doctor.booking.activity.PrescriptionListActivity;
import in.co.braberex.doctor.booking.activity.SignupActivity;
import in.co.braberex.doctor.booking.activity.SplashScreensActivity;
import in.co.braberex.doctor.booking.classes.CurrentUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, sign in and sign up. */
public class SignInTest extends AppTest {

    /**
     * Returns null when nothing was started, so an assertEquals against an activity class fails
     * with an expected/actual pair rather than a NullPointerException.
     */
    private Class<?> startedBy(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : shadowOf(next).getIntentClass();
    }

    /**
     * Returns null while no alert dialog has been shown, so waitFor conditions can poll it without
     * their own null check.
     */
    private String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aNewInstallStartsOnTheSignInScreen() {
        // setupActivity runs create, start and resume, so the splash has already made its routing
        // decision when it returns. On a fresh install that decision is LoginActivity, and the
        // splash finishes itself.
        SplashScreensActivity splash = Robolectric.setupActivity(SplashScreensActivity.class);
        assertEquals(LoginActivity.class, startedBy(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signingInAsTheAdministratorStoresTheUserAndOpensTheAdminHome() throws Exception {
        final LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.mobile, BookingServer.DEFAULT_ADMIN_MOBILE);
        type(login, R.id.password, BookingServer.DEFAULT_ADMIN_PASS);
        // The click handler is called directly with a null view, so it must not use its argument.
        login.onLoginButtonClick(null);
        // The sign-in reply arrives asynchronously, so nothing stored is inspected until the
        // activity has finished.
        waitFor(() -> login.isFinishing());

        // After sign-in the login screen hands back to the splash, not to a home screen; the
        // role-based route is checked on the last line by building a new splash.
        assertEquals(SplashScreensActivity.class, startedBy(login));
        // A new CurrentUser is built from the context, so the checks see what the sign-in left
        // behind rather than an object the activity held.
        CurrentUser stored = new CurrentUser(context);
        assertNotNull(stored.getToken());
        assertEquals("administrator", stored.getUser_role());
        assertEquals(BookingServer.DEFAULT_ADMIN_MOBILE, stored.getUser_name());
        assertEquals(MainAdminActivity.class, startedBy(Robolectric.setupActivity(SplashScreensActivity.class)));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.mobile, BookingServer.DEFAULT_ADMIN_MOBILE);
        type(login, R.id.password, "wrong");
        login.onLoginButtonClick(null);
        // Waiting for this exact text, rather than for any dialog, keeps an unrelated dialog from
        // ending the wait early.
        waitFor(() -> "Invalid Mobile/Password".equals(latestDialogMessage()));
        // A refused sign-in must leave the screen open and store no token.
        assertFalse(login.isFinishing());
        assertNull(new CurrentUser(context).getToken());
    }

    @Test
    public void anEmptyMobileIsFlaggedAndNothingIsSent() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.password, "secret");
        // The empty mobile is caught before any request is made, so no waitFor is needed. The
        // field carries the error and no dialog exists.
        login.onLoginButtonClick(null);
        assertNotNull(((EditText) login.findViewById(R.id.mobile)).getError());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void signingUpStoresTheNewUserAndOpensTheStartRoute() throws Exception {
        // Each sign-up uses a fresh number from newMobile so it cannot collide with a mobile
        // registered elsewhere.
        String mobile = newMobile();
        final SignupActivity signup = fillSignup(mobile);
        signup.onSignUpButtonClick(null);
        waitFor(() -> signup.isFinishing());

        assertEquals(SplashScreensActivity.class, startedBy(signup));
        CurrentUser stored = new CurrentUser(context);
        assertEquals(mobile, stored.getUser_name());
        assertEquals("Asha Rao", stored.getDisplay_name());
        assertEquals("patient", stored.getUser_role());
        // For a patient, the splash opens that patient's own prescription list and passes the
        // stored user id and name as the patient_id and patient_name extras.
        Intent start = shadowOf(Robolectric.setupActivity(SplashScreensActivity.class)).getNextStartedActivity();
        assertEquals(PrescriptionListActivity.class, shadowOf(start).getIntentClass());
        assertEquals(stored.getUser_id(), start.getStringExtra("patient_id"));
        assertEquals("Asha Rao", start.getStringExtra("patient_name"));
    }

    @Test
    public void aMobileAlreadyRegisteredShowsTheServersMessage() throws Exception {
        String mobile = newMobile();
        // register creates the first account for this mobile outside the UI, so the sign-up below
        // meets the duplicate case.
        register("First Owner", mobile, null);
        SignupActivity signup = fillSignup(mobile);
        signup.onSignUpButtonClick(null);
        // Waiting for any dialog and then comparing its text makes a wrong message fail the assert
        // instead of timing out.
        waitFor(() -> latestDialogMessage() != null);
        assertEquals("Mobile number already registered.", latestDialogMessage());
        assertFalse(signup.isFinishing());
    }

    @Test
    public void aSignedInManagerStartsOnTheManagersHome() throws Exception {
        String mobile = newMobile();
        register("Green Clinic", mobile, "manager");
        signIn(mobile, "secret", true);
        assertEquals(MainManagerActivity.class, startedBy(Robolectric.setupActivity(SplashScreensActivity.class)));
        MainManagerActivity home = Robolectric.setupActivity(MainManagerActivity.class);
        // The manager home shows the stored display name, here the clinic name given at
        // registration, as its action bar title.
        assertEquals("Green Clinic", home.getSupportActionBar().getTitle());
    }

    @Test
    public void anEmptyAgeInWordsIsFlaggedOnItsOwnFieldInSignUpAndRegistration() {
        SignupActivity signup = fillSignup(newMobile());
        // Every other field stays filled, so the error can only come from the age-in-words check
        // itself.
        type(signup, R.id.ageInWord, "");
        signup.onSignUpButtonClick(null);
        assertNotNull(((EditText) signup.findViewById(R.id.ageInWord)).getError());
        PatientRegistrationActivity registration = Robolectric.setupActivity(PatientRegistrationActivity.class);
        // Only four text fields are filled on the registration screen, and the assert expects the
        // error on the age-in-words field.
        for (int id : new int[]{R.id.fullName, R.id.address, R.id.mobileNo, R.id.occupation}) type(registration, id, "Filled");
        registration.onSignUpButtonClick(null);
        assertNotNull(((EditText) registration.findViewById(R.id.ageInWord)).getError());
    }

    /**
     * Fills every sign-up field with valid values so a test can blank one field or submit as is;
     * only the mobile varies between calls.
     */
    private SignupActivity fillSignup(String mobile) {
        SignupActivity signup = Robolectric.setupActivity(SignupActivity.class);
        type(signup, R.id.fullName, "Asha Rao");
        type(signup, R.id.address, "2 Lake Road");
        type(signup, R.id.mobileNo, mobile);
        type(signup, R.id.occupation, "Engineer");
        // The date of birth is typed as day-month-year without zero padding.
        type(signup, R.id.age, "5-3-1990");
        type(signup, R.id.ageInWord, "35 years");
        type(signup, R.id.file, "F-7");
        type(signup, R.id.password, "secret");
        return signup;
    }
}
