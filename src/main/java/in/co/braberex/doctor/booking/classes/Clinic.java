package in.co.braberex.doctor.booking.classes;

import org.json.JSONObject;

/**
 * One clinic, that is one manager, as the getClinic reply lists it; the clinic spinner shows its
 * name through toString().
 */
public class Clinic {
    private final String clinicId, clinicName;

    public Clinic(JSONObject jo) {
        clinicId = jo.optString("manager_id");
        clinicName = jo.optString("manager_name");
    }

    public String getClinicId() {
        return clinicId;
    }

    public String getClinicName() {
        return clinicName;
    }

    @Override
    public String toString() {
        return clinicName;
    }
}
