/*
 * Drives VGPS under Robolectric as a user would. launch stops loops left by earlier starts, joins
 * background threads, registers the turn sounds and builds the activity. attach waits for the map
 * view, then sets signatureChecked. The instance methods feed keys, touches, commands and
 * context-menu picks to that activity and idle the main looper after each, so the next assertion
 * sees the result. Reflection helpers read private MapView fields and static MapSearchView
 * widgets, and screenX, screenY and count turn world points and colours into checks on a drawn
 * frame.
 */
package renlavan.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Test helper: VGPS started under Robolectric the way a user starts it, with the test map zip
 * chosen in the map choice. The licence stand-in refuses, so the test opens the gate itself.
 */
final class App {
    /**
     * Every App launched so far, so the next launch can ask their map views to stop; it is cleared
     * on each launch and holds only the newest App afterwards.
     */
    private static final java.util.List<App> started = new java.util.ArrayList<App>();
    final VGPS vgps;
    MapView map;

    private App(VGPS vgps) {
        this.vgps = vgps;
    }

    /** The app's folder on external storage, where the map zips are offered from. */
    static File folder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "renlavan.com");
        folder.mkdirs();
        return folder;
    }

    /** First start: writes the test map, launches VGPS and picks test.zip in the map choice. */
    static App start() throws Exception {
        return start(1);
    }

    /** Picks item 0 ("Use Demo Map") or 1 (test.zip) of the map choice. */
    static App start(int choice) throws Exception {
        // Written before the activity is built, so test.zip is already in the folder when the map
        // choice lists it.
        TestMap.write(new File(folder(), "test.zip"));
        App app = launch();
        // The map choice is the newest dialog; clickOnItem picks the given row as a finger would.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
        return app.attach();
    }

    /** A start with the map choice already kept. */
    static App restart() throws Exception {
        return launch().attach();
    }

    private static App launch() throws Exception {
        // A route or tracking loop left by an earlier test is stopped, as any key stops it.
        for (App app : started) {
            if (app.map != null) {
                app.map.stopRequested = true;
            }
        }
        started.clear();
        // Joined after the stop flags are set, so a looping UpdateThread can see stopRequested and
        // end before the new activity starts.
        joinBackground();
        // Robolectric's media player needs media info registered for each data source it prepares;
        // each turn sound gets a 200 ms length and no preparation delay.
        for (int sound : new int[] {R.raw.turnleft, R.raw.turnright, R.raw.gostraight}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://renlavan.com/" + sound),
                    new ShadowMediaPlayer.MediaInfo(200, 0));
        }
        // setup() takes the activity through create, start and resume.
        App app = new App(Robolectric.buildActivity(VGPS.class).setup().get());
        started.add(app);
        return app;
    }

    /** Waits for InitThread, opens the licence gate and draws the first frame. */
    private App attach() throws Exception {
        // Polls up to 500 times at 10 ms, about 5 seconds, idling the looper each time so posted
        // work can attach mapView; map is taken as it stands after the wait.
        for (int i = 0; i < 500 && (vgps.mapView == null || vgps.mapView.getParent() == null); i++) {
            Thread.sleep(10);
            idle();
        }
        map = vgps.mapView;
        vgps.signatureChecked = true;
        // Focus on the map view so the key events from key() reach it.
        map.requestFocus();
        frame();
        return this;
    }

    static void idle() {
        // Runs every task queued on the main looper, so posted UI updates take effect before the
        // caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the whole screen as the user sees it. */
    Bitmap frame() {
        idle();
        View root = vgps.getWindow().getDecorView();
        // The looper is idled first so queued layout is done; the bitmap then matches the decor
        // view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    void key(int keyCode) {
        // A device's focus navigation gives the map the focus that setContentView took away.
        if (vgps.screenState == 0 && !map.hasFocus()) {
            map.requestFocus();
        }
        vgps.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
    }

    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with metaState 0; the event goes straight to the
        // map view, so x and y are in the map's own coordinates.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Runs a command as its menu item or button does, and waits for a background task. */
    void run(StringHolder command) throws Exception {
        map.handleCommand(command);
        waitBackground();
    }

    void waitBackground() throws Exception {
        joinBackground();
        idle();
    }

    private static void joinBackground() throws Exception {
        // Scans every live thread; join waits up to 20 s for each UpdateThread and returns at once
        // for one that has already ended.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof UpdateThread) {
                t.join(20000);
            }
        }
    }

    /** The text speech spoke last, once SpeakThread has handed it on. */
    String spoken() throws Exception {
        // Polls up to 200 times at 10 ms, about 2 seconds, because speech arrives from another
        // thread; returns null if nothing was spoken by then.
        for (int i = 0; i < 200 && shadowOf(vgps.tts).getLastSpokenText() == null; i++) {
            Thread.sleep(10);
        }
        return shadowOf(vgps.tts).getLastSpokenText();
    }

    /** Screen x of a world x, as the map projects it at zoom level 0. */
    int screenX(int worldX) throws Exception {
        // Example: scale 2, scrollX 100 and worldX 500 give (1000 - 800) / 8 = 25.
        return (mapInt("scale") * worldX - mapInt("scrollX") * 8) / 8;
    }

    /** Screen y of a world y, as the map projects it at zoom level 0. */
    int screenY(int worldY) throws Exception {
        // Y is flipped, with world y growing upwards: scrollY 200, scale 2 and worldY 400 give
        // (1600 - 800) / 8 = 100.
        return (mapInt("scrollY") * 8 - mapInt("scale") * worldY) / 8;
    }

    /** Counts the pixels of a colour (24-bit RGB), allowing a little anti-aliasing drift. */
    static int count(Bitmap bitmap, int rgb) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // Alpha is ignored; a pixel counts when the three channel differences add up to 6
                // or less, so 0x9BCA66 matches 0x99CC66 (2 + 2 + 0 = 4).
                if (Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) + Math.abs((p >> 8 & 255) - (rgb >> 8 & 255))
                        + Math.abs((p & 255) - (rgb & 255)) <= 6) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Reads a private field of the map view (the cursor, the scroll, the scale). */
    int mapInt(String name) throws Exception {
        // Any numeric field type is accepted and cut to int.
        return ((Number) field(name).get(map)).intValue();
    }

    /** A widget or list of the search, settings or way-list screen (MapSearchView keeps them static). */
    static Object screen(String name) throws Exception {
        Field field = MapSearchView.class.getDeclaredField(name);
        field.setAccessible(true);
        // The fields are static, so the receiver is null.
        return field.get(null);
    }

    /** The header line of a result list. */
    static String header(FileListView list) throws Exception {
        Field field = FileListView.class.getDeclaredField("header");
        field.setAccessible(true);
        return ((android.widget.TextView) field.get(list)).getText().toString();
    }

    /** Clicks a visible button of the screen, as a finger does. */
    static void click(String button) throws Exception {
        ((android.widget.Button) screen(button)).performClick();
        idle();
    }

    /** Picks item i of a result list (position 0 is the header line). */
    static void pick(FileListView list, int i) {
        // The adapter position is i + 1 because of the header row; i is passed as the id.
        list.performItemClick(null, i + 1, i);
        idle();
    }

    /** The context menu VGPS builds for a view, as a long press or a list click opens it. */
    android.view.ContextMenu contextMenu(View view) {
        // Built directly and filled by VGPS's own onCreateContextMenu with null menu info, so no
        // long press is needed.
        android.view.ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(vgps);
        vgps.onCreateContextMenu(menu, view, null);
        return menu;
    }

    /** Picks the context menu item with this title. */
    void contextItem(View view, String title) {
        android.view.ContextMenu menu = contextMenu(view);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                vgps.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        // Fails the test when no item has exactly this title.
        throw new AssertionError("no context item " + title);
    }

    Field field(String name) throws Exception {
        // Only fields declared by MapView itself are found, not inherited ones.
        Field field = MapView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
