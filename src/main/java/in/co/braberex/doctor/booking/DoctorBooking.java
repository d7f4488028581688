/*
 * Process-wide holder for shared app state. onCreate stores the instance in a static field, reads
 * the base URL from resources and starts an empty prescription list. Other code reaches these
 * through getInstance or getContext and the getters, which return null until onCreate has run.
 */
package in.co.braberex.doctor.booking;

import android.app.Application;
import android.content.Context;

import in.co.braberex.doctor.booking.classes.Prescription;

import java.util.ArrayList;

public class DoctorBooking extends Application{

    private static DoctorBooking instance;
    private static String url = "";
    private String searchStr;
    private ArrayList<Prescription> preData;

    public static DoctorBooking getInstance(){
        return instance;
    }

    public static Context getContext(){
        return instance;
    }

    public void onCreate(){
        instance = this;
        super.onCreate();
        // url is static and stays "" until this line reads R.string.baseUrl, so getUrl is only
        // meaningful after onCreate.
        url = this.getString(R.string.baseUrl);
        preData = new ArrayList<>();
    }

    public String getUrl(){
        return url;
    }

    public void setSearchStr(String searchStr) {
        this.searchStr = searchStr;
    }

    public String getSearchStr() {
        return searchStr;
    }


    public void setpData(ArrayList<Prescription> preData) {
        this.preData = preData;
    }

    public ArrayList<Prescription> getpData() {
        return preData;
    }

}
