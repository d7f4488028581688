package in.co.braberex.doctor.booking.classes;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

/**
 * A spinner that holds several answers at once. A tap opens a multi-choice list of its options;
 * the chosen labels, joined by commas ("Asthma,Piles"), are both what it shows and what
 * getSelectedItem returns.
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {
    private String[] items = new String[0];
    private boolean[] checked = new boolean[0];
    private final ArrayAdapter<String> adapter;

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(adapter);
    }

    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, checked, this)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        checked[which] = isChecked;
        refresh();
    }

    /**
     * Gives the options; the first one is chosen at first.
     */
    public void setItems(String[] items) {
        this.items = items;
        checked = new boolean[items.length];
        if (items.length > 0) {
            checked[0] = true;
        }
        refresh();
    }

    /**
     * Chooses exactly the given labels; labels that are not options are passed over.
     */
    public void setSelection(String[] selection) {
        List<String> chosen = Arrays.asList(selection);
        for (int i = 0; i < items.length; i++) {
            checked[i] = chosen.contains(items[i]);
        }
        refresh();
    }

    @Override
    public String getSelectedItem() {
        StringBuilder selected = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (checked[i]) {
                if (selected.length() > 0) {
                    selected.append(",");
                }
                selected.append(items[i]);
            }
        }
        return selected.toString();
    }

    private void refresh() {
        adapter.clear();
        adapter.add(getSelectedItem());
    }
}
