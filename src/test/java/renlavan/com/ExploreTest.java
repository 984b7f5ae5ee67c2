package renlavan.com;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        App app = App.start();
        MapView map = app.map;
        System.out.println("focus " + map.hasFocus() + " cursor " + app.mapInt("cursorX2"));
        app.contextItem(map, map.gpsUpdated.getName());
        System.out.println("focus " + map.hasFocus() + " cursor " + app.mapInt("cursorX2") + " start " + map.startX);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        System.out.println("focus " + map.hasFocus() + " cursor " + app.mapInt("cursorX2"));
        app.contextItem(map, map.layerS.getName());
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        System.out.println("focus " + map.hasFocus() + " cursor " + app.mapInt("cursorX2") + " end " + map.endX);
        app.contextItem(map, map.layerU.getName());
        System.out.println("markers " + map.markerCount + " status " + map.statusText);
    }
}
