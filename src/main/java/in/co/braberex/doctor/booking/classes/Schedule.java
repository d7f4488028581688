/*
 * Holds one schedule entry's schedule id, booking id, clinic name, booking date and time as plain
 * strings, set and read through setters and getters.
 */
package in.co.braberex.doctor.booking.classes;

public class Schedule {
    /**
     * All five fields are null until set and are kept exactly as given.
     */
    private String booking_id, date_for_booking, clinic_name, schedule_time, schedule_id;


    public void setSchedule_id(String schedule_id) {
        this.schedule_id = schedule_id;
    }

    public void setSchedule_time(String schedule_time) {
        this.schedule_time = schedule_time;
    }

    public void setClinic_name(String clinic_name) {
        this.clinic_name = clinic_name;
    }

    public void setBooking_id(String booking_id) {
        this.booking_id = booking_id;
    }

    public void setDate_for_booking(String date_for_booking) {
        this.date_for_booking = date_for_booking;
    }


    public String getSchedule_id() {
        return schedule_id;
    }

    public String getSchedule_time() {
        return schedule_time;
    }

    public String getClinic_name() {
        return clinic_name;
    }

    public String getBooking_id() {
        return booking_id;
    }

    public String getDate_for_booking() {
        return date_for_booking;
    }
}
