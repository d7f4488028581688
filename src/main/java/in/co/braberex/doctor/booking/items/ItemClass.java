package in.co.braberex.doctor.booking.items;

/**
 * One desire item of the case-history catalogue: its id and name, the point given to it and
 * whether the patient has it. The desire dialog's adapter changes the point and the check.
 */
public class ItemClass {
    private final String itemId, itemName;
    private String point;
    private Boolean selected;

    public ItemClass(String itemId, String itemName, String point, Boolean selected) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.point = point;
        this.selected = selected;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public Boolean isSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }
}
