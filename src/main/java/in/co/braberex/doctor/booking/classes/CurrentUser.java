/*
 * Mirrors the logged-in user's profile kept in the private SharedPreferences file
 * "DoctorBookingPREF". The constructor copies every stored key into fields once; getters and
 * setters then work only on those fields. update() writes all fields back in one edit. Each
 * instance is a snapshot, so a change made through one instance reaches another only after
 * update() and constructing a fresh one. Missing keys read as null strings and offline as true.
 */
package in.co.braberex.doctor.booking.classes;

import android.content.Context;
import android.content.SharedPreferences;

public class CurrentUser {

    private String loginTokenKey = "loginToken";
    private String token =null, user_id = null, user_role= null, user_name = null, user_email=null, display_name=null, address = null, occupation = null, age = null, ageInWord=null, file=null, profile_image_url=null;
    /**
     * Defaults to true, so an instance whose preferences could not be read reports offline.
     */
    private boolean offline = true;
    private SharedPreferences pref;

    public CurrentUser(Context ctx){
        // Any exception during loading is swallowed; fields read before the failure keep their
        // values and the rest stay at their defaults.
        try {
            pref = ctx.getSharedPreferences("DoctorBookingPREF", Context.MODE_PRIVATE);
            // The token is stored under the literal key "loginTokenKey", and update() writes it
            // back under that same key.
            token = pref.getString("loginTokenKey", null);
            user_id = pref.getString("user_id", null);
            user_role = pref.getString("user_role", null);
            user_name=pref.getString("user_name",null);
            user_email=pref.getString("user_email",null);
            display_name=pref.getString("display_name",null);
            address=pref.getString("address",null);
            occupation=pref.getString("occupation",null);
            age=pref.getString("age",null);
            ageInWord=pref.getString("ageInWord",null);
            file=pref.getString("file",null);
            profile_image_url=pref.getString("profile_image_url",null);
            offline=pref.getBoolean("offline",true);
        } catch (Exception _e) {

        }
    }

    public String getToken() {
        return token;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getUser_role() {
        return user_role;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getUser_email() {
        return user_email;
    }

    public String getDisplay_name() {
        return display_name;
    }


    public String getAddress() {
        return address;
    }

    public String getAge() {
        return age;
    }

    public String getOccupation() {
        return occupation;
    }

    public String getFile() {
        return file;
    }

    public String getAgeInWord() {
        return ageInWord;
    }

    public String getProfile_image_url() {
        return profile_image_url;
    }

    /**
     * Setters change only this object; nothing is saved until update() is called.
     */
    public void setProfile_image_url(String profile_image_url) {
        this.profile_image_url = profile_image_url;
    }

    public void setAgeInWord(String ageInWord) {
        this.ageInWord = ageInWord;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setUser_role(String user_role) {
        this.user_role = user_role;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setUser_email(String user_email) {
        this.user_email = user_email;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }


    public void setAddress(String address) {
        this.address = address;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isOffline(){
        return offline;
    }

    /**
     * Writes all twelve strings and the offline flag together; putString with a null value removes
     * that key, so a null field reads back as null later.
     */
    public void update(){
        try {
            // If loading failed before pref was set, this throws and the catch below leaves
            // everything unsaved.
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("loginTokenKey", token); // Storing string
            editor.putString("user_id", user_id); // Storing string
            editor.putString("user_role", user_role); // Storing string
            editor.putString("user_name", user_name); // Storing string
            editor.putString("user_email", user_email); // Storing string
            editor.putString("display_name", display_name); // Storing string
            editor.putString("address", address); // Storing string
            editor.putString("age", age); // Storing string
            editor.putString("ageInWord", ageInWord); // Storing string
            editor.putString("file", file); // Storing string
            editor.putString("occupation", occupation); // Storing string
            editor.putString("profile_image_url", profile_image_url); // Storing string
            editor.putBoolean("offline", offline); // Storing boolean
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, reporting no result.
            editor.apply(); // commit changes
        }catch (Exception _e){

        }
    }
}
