/*
 * Scrollable list of strings held in a Vector shared with an ArrayAdapter, plus a one-line header
 * and a selection index that the list itself never updates. Callers add or clear rows and later
 * read back the row at the stored index.
 */
package renlavan.com;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Random;
import java.util.Vector;

/**
 * List of text rows under a header line. The header is a separate header view, so the row id
 * passed to item listeners is the index into the items.
 */
public final class FileListView extends ListView {
    /**
     * Raw Vector of Strings that the adapter reads directly, so every change must be followed by
     * notifyDataSetChanged.
     */
    private Vector items;
    private ArrayAdapter adapter;
    private TextView header;
    private int selectedIndex;

    public FileListView(Context context) {
        super(context);
        this.items = new Vector();
        this.selectedIndex = 0;

        // Not selectable, so clicks on the header never reach the item listeners.
        this.header = new TextView(context);
        // The header still takes adapter position 0 in the ListView, so on-screen positions are
        // one more than item indexes.
        super.addHeaderView(this.header, null, false);

        // The adapter wraps the items vector itself; changes are announced with notifyDataSetChanged.
        this.adapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, this.items);
        super.setAdapter(this.adapter);

        super.setId(new Random().nextInt());
    }

    /**
     * Always returns 0.
     */
    public final int addItem(String item) {
        this.items.addElement(item);
        this.adapter.notifyDataSetChanged();
        return 0;
    }

    /**
     * Also moves the stored index back to the first row.
     */
    public final void clearItems() {
        this.items.removeAllElements();
        // Going back to 0 makes the index point at the first row that a later addItem creates.
        this.selectedIndex = 0;
        this.adapter.notifyDataSetChanged();
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final int size() {
        return this.items.size();
    }

    public final String getItemAt(int index) {
        // Throws ArrayIndexOutOfBoundsException for an index not yet added.
        return (String) this.items.elementAt(index);
    }

    public final void setHeaderText(String text) {
        this.header.setText(text);
    }

    /**
     * Changes only the stored index. The list's visible selection stays as it was.
     */
    public final void setSelectedIndex(int index) {
        // Any int is accepted here; the range is only tested when currentItem reads the index.
        this.selectedIndex = index;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * The row at the stored index.
     */
    public final String currentItem() {
        // Throws ArrayIndexOutOfBoundsException on an empty list, for example right after
        // clearItems, because index 0 does not exist yet.
        return (String) this.items.elementAt(this.selectedIndex);
    }
}
