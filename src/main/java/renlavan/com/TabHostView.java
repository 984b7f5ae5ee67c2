/*
 * Tab host built in code: a vertical layout with the tab strip above a content frame, using the
 * framework ids that TabHost.setup looks up. Tabs are then added with addTabView, each showing a
 * view made in advance instead of an inflated layout or an intent.
 */
package renlavan.com;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.Random;

public final class TabHostView extends TabHost {
    private LinearLayout root;
    private TabWidget tabWidget;
    private FrameLayout tabContent;

    public TabHostView(Context context) {
        // Attributes are null because the whole child hierarchy is built here in code.
        super(context, (AttributeSet) null);

        // Tab host's layout
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setId(new Random().nextInt());

        // The TabWidget that maintains the tab buttons
        tabWidget = new TabWidget(super.getContext());
        // setup finds the strip and the content frame by these exact framework ids, so neither id
        // can change.
        tabWidget.setId(android.R.id.tabs);
        root.addView(tabWidget, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // A FrameLayout where we place the tabs' contents
        tabContent = new FrameLayout(context);
        tabContent.setId(android.R.id.tabcontent);
        root.addView(tabContent);

        super.addView(root);
        super.setId(android.R.id.tabhost);
        // setup has to run after both children are attached, because it looks them up by id and
        // throws if they are missing.
        super.setup();
    }

    public final void addTabView(View view, String tabLabel, Drawable tabIcon) {
        TabSpec tabSpec = super.newTabSpec(tabLabel);
        tabSpec.setContent(new ViewTabContentFactory(view));
        // The label is also the tab's tag, so two tabs with the same label share a tag.
        tabSpec.setIndicator(tabLabel, tabIcon);

        super.addTab(tabSpec);
    }

    @Override
    public final void clearAllTabs() {
        super.setCurrentTab(0);
        super.clearAllTabs();
    }
}
