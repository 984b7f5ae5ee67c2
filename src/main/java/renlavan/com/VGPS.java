/*
 * Hosts the map app and runs its start in order. onCreate fires the licence check without waiting,
 * reads the stored map choice, and either asks for one or calls continueStart, which seeds the
 * "data" store, sizes the ad band and starts InitThread. GPS fixes and compass readings arrive
 * through listener callbacks and land in volatile fields for other threads, with positionValid
 * written last. Menu item ids index commandHolder's table of the map view's command holders, which
 * handleCommand runs. Speech and the route or tracking loop run on SpeakThread and UpdateThread.
 */
package renlavan.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.google.ads.AdView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The activity: licence check, map choice, devices (GPS, compass, speech), menus and dialogs.
 * The map itself is MapView, built by InitThread and shown in adLayout with the ad band.
 */
public final class VGPS extends Activity {
    // Record 1 of the "mapfile" store holds exactly this text when the demo map is chosen.
    private static final String DEMO_MAP = "Use Demo Map";
    // Keys of MapFileLoader.lookupMessage: the licence refusal text and the label of its button.
    private static final String REFUSAL_KEY = "56C13CCBE212C5309ECD8E074568CE6AD96B19E6D400EFF9E7C90E1D6F0E188BCAA174A257E1A054834815D30E325BB72C77423C8D6B971B4D8542946EFBFFBEB1545396BC5ED39DAE42A56C07E3CA6B";
    private static final String EXIT_KEY = "0F8C22F34F079720FE13C2855236A652";

    // Options menu: items 1 to 9 are the on-screen menu rows, item 10 is the screenshot.
    private static final int SCREENSHOT_ITEM = 10;
    // Commands on a point, in the order of handleMenuItem(1..4), then the way-list delete and reset.
    private static final int SHOW_ITEM = 11;
    private static final int START_ITEM = 12;
    private static final int DESTINATION_ITEM = 13;
    private static final int MARKER_ITEM = 14;
    private static final int DELETE_ITEM = 15;
    private static final int RESET_ITEM = 16;
    /**
     * Option ids double as indexes into commandHolder's table. Ids 1 to 9 give zoom in, zoom out,
     * street search, place search, way list, route, tracking, settings and exit.
     */
    private static final int[] OPTION_ITEMS = {1, 2, 3, 4, 5, 6, 7, 8, 9, SCREENSHOT_ITEM};
    // Context menus of the map, of search results and of the way list.
    private static final int[] MAP_ITEMS = {START_ITEM, DESTINATION_ITEM, MARKER_ITEM};
    private static final int[] RESULT_ITEMS = {SHOW_ITEM, START_ITEM, DESTINATION_ITEM, MARKER_ITEM};
    private static final int[] WAY_LIST_ITEMS = {SHOW_ITEM, START_ITEM, DESTINATION_ITEM, DELETE_ITEM, RESET_ITEM};

    /**
     * Stays null until the map view exists; onDestroy, addCommands and onKeyDown check for that.
     */
    public MapView mapView;
    public Context appContext;
    /**
     * Bound to the main looper, so work posted to it runs on the UI thread.
     */
    public Handler handler;
    public RelativeLayout adLayout;
    public AdView adView;
    public TextToSpeech tts;
    // The text SpeakThread speaks.
    public String speechText;
    // 0 map, 1 street search, 2 place or coordinate search, 3 settings, 4 way list.
    public int screenState;
    // 1 street tab, 2 place or coordinate tab; written by MapSearchView.
    public byte searchMode;
    // Pixels of the ad band, taken off the map view's height.
    public int adHeight;
    // The licence gate: true only when the licence check allows.
    public volatile boolean signatureChecked;
    public boolean initialized;
    public boolean demoMode;
    public boolean setupDone;
    public boolean debuggable;

    // The last GPS fix. positionValid is set on each fix and cleared by MapView once handled.
    public volatile boolean positionValid;
    public volatile double latitude;
    public volatile double longitude;
    // Metres per second.
    public volatile float speed;
    // Degrees clockwise from north.
    public volatile float bearing;
    public volatile boolean hasBearing;
    // Compass heading in degrees clockwise from north.
    public volatile float azimuth;
    public boolean hasCompass;
    public String latText = "";
    public String lonText = "";
    public String gpsStatus = "";
    public String accuracyText = "";
    public String altitudeText = "";
    public volatile boolean fixReceived;

    private LocationManager locationManager;
    private LocationListener locationListener;
    private SensorManager sensorManager;
    private Sensor compassSensor;
    private SensorEventListener compassListener;
    private boolean compassRegistered;
    // The last text handed to speech, so repeats are not spoken again.
    private String spokenText;
    private Thread backgroundTask;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handler = new Handler(Looper.getMainLooper());
        this.appContext = this;
        // True when the installed application carries the debuggable flag.
        this.debuggable = (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // The check answers through the callback. Only allow() opens the gate.
        new LicenseChecker(this).checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow() {
                VGPS.this.signatureChecked = true;
            }

            @Override
            public void dontAllow() {
                // dontAllow posts to the UI thread because it builds a dialog there; allow only
                // writes the volatile flag.
                VGPS.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VGPS.this.showLicenceRefusal();
                    }
                });
            }
        });

        // Runs without waiting for the licence answer, so the map start and the licence gate
        // proceed side by side.
        String mapFile = this.readMapFile();
        if (mapFile == null) {
            this.showMapChoice();
        } else {
            this.continueStart(mapFile);
        }
    }

    @Override
    protected final void onDestroy() {
        // Stops a running route or tracking loop.
        if (this.mapView != null) {
            this.mapView.stopRequested = true;
        }
        // Both are null when startGPS never ran. A failing removeUpdates is only logged, so the
        // rest of the teardown still happens.
        if (this.locationManager != null && this.locationListener != null) {
            try {
                this.locationManager.removeUpdates(this.locationListener);
            } catch (Exception e) {
                Log.e("vg1", "" + e.getMessage(), e);
            }
        }
        this.stopCompass();
        if (this.tts != null) {
            // Set to null after shutdown, so speak() starts no further SpeakThread.
            this.tts.shutdown();
            this.tts = null;
        }
        super.onDestroy();
    }

    private final void showLicenceRefusal() {
        // The refusal can arrive after the activity has begun finishing; no dialog is built then.
        if (this.isFinishing()) {
            return;
        }
        // Not cancelable, so the dialog closes only through its single button.
        new AlertDialog.Builder(this)
                .setMessage(MapFileLoader.lookupMessage(REFUSAL_KEY))
                .setPositiveButton(MapFileLoader.lookupMessage(EXIT_KEY), new ClearDialogListener(this))
                .setCancelable(false)
                .show();
    }

    /**
     * Returns record 1 of the "mapfile" store, or null when it is missing.
     */
    private final String readMapFile() {
        // A null record means no map has been chosen yet, which onCreate answers with the map
        // choice.
        RecordStore store = new RecordStore(this, "mapfile");
        byte[] record = store.getRecord(1);
        store.close();
        // Decoded as UTF-8, the same charset keepMapFile writes with.
        return record == null ? null : new String(record, StandardCharsets.UTF_8);
    }

    /**
     * Offers the demo map and the zip files in the app's folder. The pick is kept as record 1 of
     * "mapfile" (the full path, or exactly DEMO_MAP), then the start goes on.
     */
    private final void showMapChoice() {
        // Looks in a folder named renlavan.com at the root of external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "renlavan.com");
        // listFiles gives null when the folder is missing or unreadable; then only the demo map is
        // offered.
        File[] files = folder.listFiles();
        ArrayList<String> paths = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        // paths and names stay parallel. Index 0 is always the demo entry, and each zip adds its
        // full path and its bare name at the same index.
        paths.add(DEMO_MAP);
        names.add(DEMO_MAP);
        if (files != null) {
            // File ordering compares whole paths, and they share one folder, so rows come out
            // sorted by file name.
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                // The suffix test ignores case, so MAP.ZIP counts; a folder named x.zip fails
                // isFile and is skipped.
                if (files[i].isFile() && files[i].getName().toLowerCase(Locale.US).endsWith(".zip")) {
                    paths.add(files[i].getPath());
                    names.add(files[i].getName());
                }
            }
        }
        // Kept final so the click listener can turn the tapped row number back into the full path.
        final String[] choices = paths.toArray(new String[paths.size()]);
        String[] items = names.toArray(new String[names.size()]);

        new AlertDialog.Builder(this)
                .setTitle("Choose a map")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saved before starting, so the next launch skips this dialog.
                        VGPS.this.keepMapFile(choices[which]);
                        VGPS.this.continueStart(choices[which]);
                    }
                })
                .setPositiveButton(MapFileLoader.lookupMessage(EXIT_KEY), new ClearDialogListener(this))
                // Forgets the saved state of an earlier map and exits.
                .setNeutralButton("Reset", new RetryClickListener(this))
                .setCancelable(false)
                .show();
    }

    private final void keepMapFile(String choice) {
        RecordStore store = new RecordStore(this, "mapfile");
        // Clearing first leaves the new choice as the only record in the store.
        store.deleteAll();
        byte[] data = choice.getBytes(StandardCharsets.UTF_8);
        store.addRecord(data, data.length);
        store.close();
    }

    /**
     * The start after the map choice: flags, the "data" record 1, the ad band, then InitThread.
     */
    private final void continueStart(String mapFile) {
        // demoMode is true only for the exact DEMO_MAP text; a zip path never equals it.
        this.demoMode = DEMO_MAP.equals(mapFile);
        this.initialized = true;
        this.setupDone = true;

        // MapView writes its default settings only when "data" holds exactly one record.
        RecordStore store = new RecordStore(this, "data");
        // A store that already holds records from an earlier run is left as it is.
        if (store.getRecordCount() == 0) {
            byte[] data = "1".getBytes();
            store.addRecord(data, data.length);
        }
        store.close();

        this.adView = new AdView(this);
        this.adLayout = new RelativeLayout(this);
        // Read before InitThread is started.
        this.adHeight = this.adView.getBandHeight();
        // Reached from onCreate or from the map choice click, both on the UI thread.
        new InitThread(this).start();
    }

    /**
     * Registers for GPS fixes and looks up the compass sensor. Called on the UI thread.
     */
    @SuppressWarnings("deprecation")
    public final void startGPS() {
        this.locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        this.locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                VGPS.this.takeFix(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                VGPS.this.gpsStatus = "enabled";
            }

            @Override
            public void onProviderDisabled(String provider) {
                VGPS.this.gpsStatus = "disabled";
            }
        };
        // A missing location permission gives "no permission" and any other failure "not
        // available"; in both cases the compass set-up below still runs.
        try {
            this.gpsStatus = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "enabled" : "disabled";
            // Asks for GPS fixes about once a second with a minimum distance of 0, so a device
            // standing still keeps getting updates.
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0F, this.locationListener);
        } catch (SecurityException e) {
            this.gpsStatus = "no permission";
            Log.e("vg2", "" + e.getMessage(), e);
        } catch (Exception e) {
            this.gpsStatus = "not available";
            Log.e("vg3", "" + e.getMessage(), e);
        }

        this.sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        // TYPE_ORIENTATION is the deprecated orientation sensor, hence the SuppressWarnings;
        // values[0] of its events is the azimuth.
        this.compassSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        this.hasCompass = this.compassSensor != null;
        // Only created here; the listener is registered by beginTracking and removed by
        // stopCompass.
        this.compassListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                VGPS.this.azimuth = event.values[0];
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    private final void takeFix(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.speed = location.getSpeed();
        this.hasBearing = location.hasBearing();
        // The bearing is stored even when hasBearing is false, so readers must check hasBearing
        // first.
        this.bearing = location.getBearing();
        // Five decimals with Locale.US, so the separator is always a dot: 48.1371234 becomes
        // "48.13712".
        this.latText = String.format(Locale.US, "%.5f", this.latitude);
        this.lonText = String.format(Locale.US, "%.5f", this.longitude);
        // Rounded to whole metres, so 7.6 gives "Acc 8 m"; the text is empty when the fix lacks
        // the value.
        this.accuracyText = location.hasAccuracy() ? "Acc " + Math.round(location.getAccuracy()) + " m" : "";
        this.altitudeText = location.hasAltitude() ? "Alt " + Math.round(location.getAltitude()) + " m" : "";
        this.fixReceived = true;
        // Set last, so a reader that sees it also sees the values above.
        this.positionValid = true;
    }

    public final void startTTS() {
        this.tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS) {
                    Log.e("vg4", "speech not available: " + status);
                }
            }
        });
    }

    /**
     * Speaks text, unless it is the text spoken last.
     */
    public final synchronized void speak(String text) {
        // synchronized, so two threads cannot both pass the repeat test with the same text; null
        // is ignored.
        if (text == null || text.equals(this.spokenText)) {
            return;
        }
        // Recorded even while tts is null, so this same text stays suppressed afterwards.
        this.spokenText = text;
        this.speechText = text;
        if (this.tts != null) {
            new SpeakThread(this).start();
        }
    }

    /**
     * Runs mapView.handleKeyPress() off the UI thread, for the route and tracking rows.
     */
    public final void startBackgroundTask() {
        // Each call makes a new UpdateThread; the field keeps only the latest one, which
        // pressCenter checks with isAlive.
        this.backgroundTask = new UpdateThread(this);
        this.backgroundTask.start();
    }

    /**
     * Start of GPS tracking (called on the background thread): the compass is needed from now on.
     */
    public final void beginTracking() {
        // Clearing first means only fixes that arrive after tracking begins count as new.
        this.positionValid = false;
        if (this.compassSensor != null && !this.compassRegistered) {
            // The result of registerListener is kept. A failed registration is tried again on the
            // next call, and stopCompass skips unregistering a listener that was never registered.
            this.compassRegistered = this.sensorManager.registerListener(this.compassListener, this.compassSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * End of GPS tracking: the compass is released.
     */
    public final void endTracking() {
        this.stopCompass();
        this.positionValid = false;
    }

    private final void stopCompass() {
        if (this.compassRegistered) {
            this.sensorManager.unregisterListener(this.compassListener);
            this.compassRegistered = false;
        }
    }

    /**
     * Finishes the activity. Saves nothing itself; the callers save first where needed.
     */
    public final void exitApp() {
        // Posted to the UI thread, so exitApp may be called from any thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VGPS.this.finish();
            }
        });
    }

    /**
     * Forgets the chosen map, so the next start asks again.
     */
    public final void clearMapFile() {
        this.deleteStore("mapfile");
    }

    /**
     * Forgets the saved state: settings ("data") and markers ("data0").
     */
    public final void clearMapStorage() {
        this.deleteStore("data");
        this.deleteStore("data0");
    }

    private final void deleteStore(String name) {
        RecordStore store = new RecordStore(this, name);
        store.deleteAll();
        store.close();
    }

    /**
     * Tamper response: forgets everything and exits.
     */
    public final void resetAndExit() {
        // Both stores are cleared before finishing, so the next start finds no map and shows the
        // map choice again.
        this.clearMapStorage();
        this.clearMapFile();
        this.exitApp();
    }

    // Tamper hooks, called only when debuggable.
    public final void logDebug() {
        // Only writes a debug log line.
        Log.d("VGPS", "debuggable build: command");
    }

    public final void resetTextResources() {
        Log.d("VGPS", "debuggable build: setup");
    }

    /**
     * Describes the current map file: the demo map or the zip's file name.
     */
    public final String getMapFileLabel() {
        // Read from the store on every call rather than cached.
        String mapFile = this.readMapFile();
        if (mapFile == null) {
            return "";
        }
        if (DEMO_MAP.equals(mapFile)) {
            return DEMO_MAP;
        }
        // Keeps only the last path segment: "/sdcard/renlavan.com/city.zip" gives "Map file:
        // city.zip".
        return "Map file: " + new File(mapFile).getName();
    }

    /**
     * A street result was picked: row is "name | distance". Shows the way menu of that street.
     */
    public final void selectResult(String row) {
        // resultIds is indexed by the result list's stored index, so the two must stay parallel;
        // row only titles the dialog and goes to the listener.
        this.mapView.buildMenu(MapSearchView.resultIds[MapSearchView.resultList.getSelectedIndex()]);
        String[] items = new String[this.mapView.menuItems.size()];
        // Fills the array in Vector order; it was sized from the same Vector just before.
        this.mapView.menuItems.copyInto(items);
        new AlertDialog.Builder(this)
                .setTitle(row)
                .setItems(items, new ItemSelectListener(this, row, items))
                .setNegativeButton(android.R.string.cancel, new CloseClickListener())
                .show();
    }

    /**
     * The commands on a chosen point: show, start, destination, marker (handleMenuItem 1 to 4).
     */
    public final void showOptionsDialog(String title) {
        String[] items = new String[4];
        for (int n = 1; n <= 4; n++) {
            // SHOW_ITEM + n - 1 walks ids 11 to 14, the show, start, destination and marker
            // holders; n = 3 gives 13, set destination.
            items[n - 1] = this.commandHolder(SHOW_ITEM + n - 1).getName();
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(items, new LevelClickListener(this))
                .setNegativeButton(android.R.string.cancel, new DismissDialogListener())
                .show();
    }

    /**
     * n = 1 show on map, 2 set as start, 3 set as destination, 4 add marker.
     */
    public final void handleMenuItem(int n) {
        // n = 5 and 6 reach the delete and reset holders, and n of 7 or more passes null to
        // handleCommand.
        this.mapView.handleCommand(this.commandHolder(SHOW_ITEM + n - 1));
    }

    /**
     * The holder behind a menu item id: 1 to 9 the on-screen menu rows, then the screenshot and
     * the commands on a point.
     */
    private final StringHolder commandHolder(int itemId) {
        MapView map = this.mapView;
        // Rebuilt from the map view's current holders on every call. Index 0 is null, so holder
        // positions equal menu item ids.
        StringHolder[] holders = {null, map.zoomInCommand, map.zoomOutCommand, map.streetSearchCommand, map.placeSearchCommand, map.wayListCommand,
            map.routeCommand, map.trackingCommand, map.settingsCommand, map.exitCommand, map.screenshotCommand, map.showCommand, map.setStartCommand, map.setDestinationCommand,
            map.addMarkerCommand, map.deleteCommand, map.resetCommand};
        // Ids past the end of the table give null; a negative id would throw.
        return itemId < holders.length ? holders[itemId] : null;
    }

    /**
     * Menu items for the commands, once the map view has made its holders with the first frame.
     */
    private final void addCommands(Menu menu, int[] itemIds) {
        // Cleared on every prepare, so the items always match the current screen.
        menu.clear();
        if (this.mapView == null || this.mapView.zoomInCommand == null) {
            return;
        }
        for (int itemId : itemIds) {
            menu.add(Menu.NONE, itemId, Menu.NONE, this.commandHolder(itemId).getName());
        }
    }

    private final boolean runCommand(MenuItem item) {
        if (item.getItemId() == SCREENSHOT_ITEM) {
            // Item 10 goes straight to saveScreenshot rather than through handleCommand.
            this.mapView.saveScreenshot();
        } else {
            this.mapView.handleCommand(this.commandHolder(item.getItemId()));
        }
        // Every item is reported as handled.
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        this.addCommands(menu, OPTION_ITEMS);
        // False while no items were added, so no options menu opens before the map view's commands
        // exist.
        return menu.size() > 0;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        return this.runCommand(item);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The search screens 1 and 2 get the result items; screen 3, settings, and any other state
        // get no items at all.
        this.addCommands(menu, this.screenState == 0 ? MAP_ITEMS : this.screenState == 4 ? WAY_LIST_ITEMS
                : this.screenState <= 2 ? RESULT_ITEMS : new int[0]);
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        return this.runCommand(item);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never reaches the default handler, so goBack alone decides between leaving a screen
        // and the exit dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.goBack();
            return true;
        }
        // MapView leaves the centre and enter keys to the activity.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && this.screenState == 0 && this.mapView != null) {
            this.pressCenter();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * From a search, settings or way-list screen back to the map; on the map the exit dialog.
     */
    private final void goBack() {
        // Every non-map screen, settings included, leaves through backCommand.
        if (this.screenState != 0) {
            this.mapView.handleCommand(this.mapView.backCommand);
        } else {
            this.showExitDialog();
        }
    }

    private final void showExitDialog() {
        new AlertDialog.Builder(this)
                .setTitle(this.getApplicationInfo().loadLabel(this.getPackageManager()))
                .setPositiveButton(MapFileLoader.lookupMessage(EXIT_KEY), new ClearClickListener(this))
                .setNeutralButton("Reset", new ResetClickListener(this))
                .setNegativeButton(android.R.string.cancel, new CancelDialogListener())
                .show();
    }

    /**
     * The centre key on the map: runs the selected row of the open on-screen menu (rows 5 and 6
     * on a background thread), or toggles the menu.
     */
    private final void pressCenter() {
        MapView map = this.mapView;
        // backgroundTask is null before the first start, and a finished thread is not alive, so
        // both cases fall through.
        if (this.backgroundTask != null && this.backgroundTask.isAlive()) {
            // Any key stops a running route or tracking loop.
            map.stopRequested = true;
            return;
        }
        // Stored before either branch, so the map view has the key code while handling the press.
        map.keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
        if (map.menuOpen && (map.selectedRow == 5 || map.selectedRow == 6)) {
            map.stopRequested = true;
            this.startBackgroundTask();
        } else {
            map.handleKeyPress();
        }
    }
}
