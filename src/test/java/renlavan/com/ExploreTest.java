package renlavan.com;
import static org.robolectric.Shadows.shadowOf;
import android.app.AlertDialog;
import android.widget.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    static Object s(String n) throws Exception { java.lang.reflect.Field f = MapSearchView.class.getDeclaredField(n); f.setAccessible(true); return f.get(null); }
    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        App app = App.start();
        app.map.itemStateChanged(app.map.btnPanLeft);
        App.idle();
        System.out.println("screen=" + app.vgps.screenState);
        EditText in = (EditText) s("streetInput");
        in.setText("street");
        ((Button) s("mapButton")).performClick();
        App.idle();
        FileListView list = (FileListView) s("streetList");
        for (int i = 0; i < list.getItemCount(); i++) System.out.println("item " + list.getItemAt(i));
        list.performItemClick(null, 1, 0);
        App.idle();
        AlertDialog way = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < way.getListView().getCount(); i++) System.out.println("way " + way.getListView().getItemAtPosition(i));
        shadowOf(way).clickOnItem(3);
        App.idle();
        AlertDialog opt = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < opt.getListView().getCount(); i++) System.out.println("opt " + opt.getListView().getItemAtPosition(i));
        System.out.println("title " + shadowOf(opt).getTitle());
        shadowOf(opt).clickOnItem(0);
        App.idle();
        app.frame();
        System.out.println("screen=" + app.vgps.screenState + " status=" + app.map.statusText + " cursor=" + app.mapInt("cursorX2") + "," + app.mapInt("cursorY2") + " scroll " + app.mapInt("scrollX") + "," + app.mapInt("scrollY"));
        java.io.FileOutputStream out = new java.io.FileOutputStream("/tmp/street.png");
        app.frame().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); out.close();
    }
}
