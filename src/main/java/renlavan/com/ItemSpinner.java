/*
 * Drop-down list whose items are added with addItem. It keeps its own selected index beside the
 * Spinner's selection: selectItem moves both, setSelectedIndex changes only the stored value.
 */
package renlavan.com;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Random;
import java.util.Vector;

public final class ItemSpinner extends Spinner {
    private Vector items;
    private ArrayAdapter adapter;
    private int selectedIndex;

    public ItemSpinner(Context context) {
        super(context);
        this.items = new Vector();
        this.selectedIndex = 0;
        // The adapter wraps the items Vector directly, so strings added to the Vector are the
        // adapter's data.
        this.adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, this.items);

        super.setId(new Random().nextInt());
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final int addItem(String item) {
        this.items.add(item);
        // Setting the adapter again after each add makes the spinner show the new entry.
        super.setAdapter(this.adapter);
        // Always returns 0.
        return 0;
    }

    public final void selectItem(int index) {
        this.selectedIndex = index;
        super.setSelection(index);
    }

    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }
}
