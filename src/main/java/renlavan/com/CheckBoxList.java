/*
 * Vertical list of check boxes built one at a time with addOption and then read or set by
 * position. Each new box is kept in a Vector in the order added, so index i in setItemChecked and
 * isItemChecked is the i-th option added.
 */
package renlavan.com;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.Random;
import java.util.Vector;

public final class CheckBoxList extends LinearLayout {
    private int nextId;
    private Context context;
    private Vector boxes;

    public CheckBoxList(Context context) {
        super(context);

        this.context = context;
        this.boxes = new Vector();
        this.nextId = 0;

        super.setOrientation(VERTICAL);
        // The list itself gets a random view id, apart from the sequential ids given to its boxes.
        super.setId(new Random().nextInt());
    }

    public final int addOption(String caption) {
        CheckBox checkBox = new CheckBox(this.context);
        checkBox.setText(caption);
        // Box ids count up from 0 within each list, so a box's id equals its Vector index; the
        // third option added has id 2.
        checkBox.setId(this.nextId);

        this.boxes.addElement(checkBox);

        super.addView(checkBox);
        this.nextId += 1;
        // Always returns 0, not the new box's index.
        return 0;
    }

    public final void setItemChecked(int index, boolean isChecked) {
        // An index outside 0 to count-1 makes elementAt throw ArrayIndexOutOfBoundsException;
        // isItemChecked behaves the same.
        CheckBox checkBox = (CheckBox) this.boxes.elementAt(index);
        checkBox.setChecked(isChecked);
    }

    public final boolean isItemChecked(int index) {
        CheckBox checkBox = (CheckBox) this.boxes.elementAt(index);
        return checkBox.isChecked();
    }
}
