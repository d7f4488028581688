/*
 * Keeps one patient's details, all as text, with a setter and a getter for each field and no
 * checks or conversion between them.
 */
package in.co.braberex.doctor.booking.classes;

/**
 * Plain holder for one patient row of the patient list; every field stays null until it is set.
 */
public class Patient {
    /**
     * Age, ageInWord and regDate are plain strings, so no number or date rules apply here; each
     * getter returns exactly what its setter last got, null included, and a field never set reads
     * as null.
     */
    private String patient_id, patient_name, phone, address, occupation, age, ageInWord, fil, regDate, profile_image_url;

    public void setPatient_id(String patient_id) {
        this.patient_id = patient_id;
    }

    public void setPatient_name(String patient_name) {
        this.patient_name = patient_name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setAgeInWord(String ageInWord) {
        this.ageInWord = ageInWord;
    }

    public void setFil(String fil) {
        this.fil = fil;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public void setProfile_image_url(String profile_image_url) {
        this.profile_image_url = profile_image_url;
    }

    public String getPatient_id() {
        return patient_id;
    }

    public String getPatient_name() {
        return patient_name;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getOccupation() {
        return occupation;
    }

    public String getAge() {
        return age;
    }

    public String getAgeInWord() {
        return ageInWord;
    }

    public String getFil() {
        return fil;
    }

    public String getRegDate() {
        return regDate;
    }

    public String getProfile_image_url() {
        return profile_image_url;
    }
}
