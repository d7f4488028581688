/*
 * Holds one manager's id, name, phone and address as plain strings, set and read through setters
 * and getters with no checking.
 */
package in.co.braberex.doctor.booking.classes;

public class Manager {
    /**
     * All four fields are null until set and are returned exactly as stored.
     */
    private String manager_address, manager_id, manager_name, manager_phone;

    public void setManager_address(String manager_address) {
        this.manager_address = manager_address;
    }

    public void setManager_id(String manager_id) {
        this.manager_id = manager_id;
    }

    public void setManager_name(String manager_name) {
        this.manager_name = manager_name;
    }

    public void setManager_phone(String manager_phone) {
        this.manager_phone = manager_phone;
    }


    public String getManager_address() {
        return manager_address;
    }

    public String getManager_id() {
        return manager_id;
    }

    public String getManager_name() {
        return manager_name;
    }

    public String getManager_phone() {
        return manager_phone;
    }
}
