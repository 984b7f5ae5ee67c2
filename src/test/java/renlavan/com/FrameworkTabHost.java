package renlavan.com;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's default TabHost shadow, which keeps the tabs to itself, with one that
 * implements nothing: every TabHost call runs the framework's own code, so tab indicators and
 * tab contents are added to the view tree as on a device.
 */
@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {
}
