/*
 * Holds one prescription: its id, text, date, patient id, an upload URL string and a JSON array of
 * images, all set and read directly with no checking.
 */
package in.co.braberex.doctor.booking.classes;

import org.json.JSONArray;

public class Prescription {
    /**
     * UPLOAD_URL is an ordinary per-object field that can be changed through its setter, despite
     * its constant-style name.
     */
    private String prescription_id=null, prescription_content =null, prescription_date = null, patient_id = null, UPLOAD_URL = null;
    /**
     * The array is kept by reference, so changes to the array returned by getImages show up in
     * this object too.
     */
    private JSONArray images = null;

    public String getUPLOAD_URL() {
        return UPLOAD_URL;
    }

    public void setUPLOAD_URL(String UPLOAD_URL) {
        this.UPLOAD_URL = UPLOAD_URL;
    }

    public JSONArray getImages() {
        return images;
    }

    public void setImages(JSONArray images) {
        this.images = images;
    }

    public String getPatient_id() {
        return patient_id;
    }

    public String getPrescription_content() {
        return prescription_content;
    }

    public String getPrescription_date() {
        return prescription_date;
    }

    public String getPrescription_id() {
        return prescription_id;
    }

    public void setPatient_id(String patient_id) {
        this.patient_id = patient_id;
    }

    public void setPrescription_content(String prescription_content) {
        this.prescription_content = prescription_content;
    }

    public void setPrescription_date(String prescription_date) {
        this.prescription_date = prescription_date;
    }

    public void setPrescription_id(String prescription_id) {
        this.prescription_id = prescription_id;
    }
}
