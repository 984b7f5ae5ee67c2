package renlavan.com;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's default TabSpec shadow: every TabSpec call runs the framework's own code. */
@Implements(TabHost.TabSpec.class)
public class FrameworkTabSpec {
}
