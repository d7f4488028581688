/*
 * Holds one booking's patient id, name and phone, booking id, clinic name, date and time as plain
 * strings, filled through setters and read back through getters with no checking or conversion.
 */
package in.co.braberex.doctor.booking.classes;

public class Booking {
    /**
     * Every field starts null and stays null until its setter is called; values are kept exactly
     * as given, including dates and times, which are never parsed.
     */
    private String patient_id, patient_name, date_for_booking, booking_id, clinic_name, schedule_time, patient_phone;

    public void setPatient_id(String patient_id) {
        this.patient_id = patient_id;
    }

    public void setPatient_name(String patient_name) {
        this.patient_name = patient_name;
    }

    public void setDate_for_booking(String date_for_booking) {
        this.date_for_booking = date_for_booking;
    }

    public void setBooking_id(String booking_id) {
        this.booking_id = booking_id;
    }

    public void setClinic_name(String clinic_name) {
        this.clinic_name = clinic_name;
    }

    public void setSchedule_time(String schedule_time) {
        this.schedule_time = schedule_time;
    }

    public void setPatient_phone(String patient_phone) {
        this.patient_phone = patient_phone;
    }

    public String getDate_for_booking() {
        return date_for_booking;
    }

    public String getBooking_id() {
        return booking_id;
    }

    public String getClinic_name() {
        return clinic_name;
    }

    public String getPatient_id() {
        return patient_id;
    }

    public String getPatient_name() {
        return patient_name;
    }

    public String getSchedule_time() {
        return schedule_time;
    }

    public String getPatient_phone() {
        return patient_phone;
    }
}
