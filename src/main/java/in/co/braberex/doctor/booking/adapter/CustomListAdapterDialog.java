package in.co.braberex.doctor.booking.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import in.co.braberex.doctor.booking.R;
import in.co.braberex.doctor.booking.items.ItemClass;

import java.util.ArrayList;

/**
 * List adapter of the desire dialog: a row per item, with a check box named by the item and its
 * point editable. It works on the caller's own list, so items the caller appends show after the
 * list is laid out again, and every change is made on the items themselves.
 */
public class CustomListAdapterDialog extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<ItemClass> items;

    public CustomListAdapterDialog(Context context, ArrayList<ItemClass> items) {
        mContext = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row each time, so no listener of another item is left on a reused view.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_list_item, parent, false);
        final ItemClass item = items.get(position);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        EditText point = (EditText) view.findViewById(R.id.point);
        checkBox.setText(item.getItemName());
        checkBox.setChecked(item.isSelected());
        point.setText(item.getPoint());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setSelected(isChecked);
            }
        });
        point.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                item.setPoint(s.toString().trim());
            }
        });
        return view;
    }

    /**
     * The checked items, with their points, in list order.
     */
    public ArrayList<ItemClass> getSelectedListData() {
        ArrayList<ItemClass> selected = new ArrayList<>();
        for (ItemClass item : items) {
            if (item.isSelected()) {
                selected.add(item);
            }
        }
        return selected;
    }
}
