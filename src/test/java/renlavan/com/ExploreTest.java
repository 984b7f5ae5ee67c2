package renlavan.com;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import static org.robolectric.Shadows.shadowOf;
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        App app = App.start();
        MapView map = app.map;
        map.centerOn(TestMap.END_X, TestMap.END_Y);
        app.contextItem(map, map.gpsUpdated.getName());
        map.centerOn(TestMap.START_X, TestMap.START_Y);
        app.contextItem(map, map.layerS.getName());
        System.out.println("start " + map.startX + "," + app.field("startY").get(map) + " end " + map.endX + "," + app.field("endY").get(map));
        map.itemStateChanged(map.layerM);
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 400; i++) {
            Thread.sleep(25);
            System.out.println((System.currentTimeMillis()-t0) + " status=" + map.statusText + " info=" + app.field("infoText").get(map) + " arrow=" + app.field("arrowState").get(map) + " pl=" + app.field("pathLength").get(map) + " spoken=" + shadowOf(app.vgps.tts).getLastSpokenText());
            boolean alive = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof UpdateThread && t.isAlive()) alive = true;
            if (!alive) break;
        }
        System.out.println("spoken list " + shadowOf(app.vgps.tts).getSpokenTextList());
    }
}
