/*
 * Tab content factory that ignores the tag and returns the one view it was given as the tab's
 * content.
 */
package renlavan.com;

import android.view.View;
import android.widget.TabHost;

final class ViewTabContentFactory implements TabHost.TabContentFactory {
    private final View view;

    protected ViewTabContentFactory(View view) {
        this.view = view;
    }

    @Override
    public final View createTabContent(String tag) {
        return this.view;
    }
}
