package renlavan.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

// Map view: the first-draw setup, which loads resources, builds the map state, reads the saved
// settings and sets up the sound players, plus the paint pass that draws the map, the scale,
// the cursor, the route text and the menu and zoom buttons.
public final class MapView extends View {

    public boolean showLabels;
    public boolean showGrid;
    public boolean nightMode;
    public boolean dataReady;
    public boolean showLabels2;
    public boolean compactLayout;
    public boolean showArrow;
    public boolean mediaReady;
    public boolean showIcons;
    public boolean markersEnabled;
    public boolean largeText;
    public int[] colors;
    public byte styleIndex;
    public int blockCount;
    public int pixelScale;
    public int[] levelScales;
    public byte[] readBuffer;
    public boolean found;
    public String statusText;
    private boolean redrawPending;
    private byte flagB;
    private byte cursorMin;
    private String basePath;
    private Bitmap mapBitmap;
    private MapCanvas canvas;
    private float textSize;
    private int hitLeft;
    private int centerX;
    private int centerY;
    private int dataSizeB;
    private int metersPerPixel;
    private int heightMeters;
    private int lonScale;
    private int scaleFactor;
    private int[] pathX;
    private int[] pathY;
    private int scrollX;
    private int scrollY;
    public int nameCountY;
    public Vector menuValues;
    public byte mapType;
    public byte maxLabelLength;
    private StringHolder btnZoomIn;
    private StringHolder btnZoomOut;
    private StringHolder btnPanLeft;
    private StringHolder btnPanRight;
    private String[] labels2;
    private byte scale;
    private boolean dirty;
    private Hashtable labelKeys;
    private MapHeader[] edgeList;
    private Hashtable edgeIndex;
    private MapHeader[] nodeList;
    private Hashtable nodeIndex;
    private byte[] bufferA;
    private byte[] bufferB;
    private byte[] bufferC;
    private byte[] bufferD;
    private int[] chunkIds;
    private byte nextChunkSlot;
    private int savedScale;
    private String infoText;
    private int targetX;
    private int targetY;
    int dragStartX;
    private MapBlock graph;
    private int cellWidth;
    private int cellHeight;
    private short boundsLeft;
    private short boundsTop;
    private short boundsRight;
    private short boundsBottom;
    private int startNode;
    private int startSegment;
    private byte[] byteBuffer;
    private Vector resultList;
    private Vector candidateIds;
    private Vector labelHits;
    private Vector areas;
    private Vector iconVec;
    private Vector menuItems;
    private MapHeader[] iconArray;
    private Matrix iconMatrix;
    private Bitmap compassBitmap;
    private String currentName;
    private Vector pendingItems;
    private short pathLength;
    private short boundB;
    private short boundC;
    private short boundD;
    private int endY;
    boolean hasTarget;
    private byte dataSlot;
    private int cursorX;
    private int cursorY;
    int dragStartY;
    private String titleText;
    private String labelB;
    private String labelC;
    private String labelD;
    private String infoTopText;
    private String footerText;
    private String offRouteText;
    private String textExit;
    private int cursorX2;
    private int cursorY2;
    private Bitmap arrowBitmap;
    private Bitmap placeBitmap;
    private int placeWidth;
    private Bitmap place2Bitmap;
    private Bitmap nodeBitmap;
    private Bitmap menuBitmap;
    private Bitmap zoomBitmap;
    private Bitmap arrowImage;
    private Bitmap arrowImageLeft;
    private Bitmap arrowImageRight;
    private MediaPlayer leftSound;
    private MediaPlayer effectPlayer;
    private MediaPlayer playerStraight;
    private int[] colC;
    private short[] edgeCost;
    private IndexEntry cursor;
    public boolean enabled2;
    public StringHolder hitListener;
    public StringHolder downButton;
    public StringHolder layerJ;
    public StringHolder centerKey;
    public StringHolder layerL;
    public StringHolder layerM;
    public StringHolder downKey;
    public StringHolder layerO;
    public StringHolder backKey;
    public StringHolder layerQ;
    public StringHolder layerR;
    public StringHolder layerS;
    public StringHolder homeButton;
    public StringHolder routeLabel;
    public StringHolder turnLabel;
    public StringHolder infoKey;
    public StringHolder arrivalLabel;
    /**
     * Setup runs on the first onDraw because the view size is only known after layout.
     */
    private boolean firstFrame = true;
    public int panX = 0;
    public int panY = 0;
    private byte menuCount = 0;
    public byte detailLevel = 0;
    private short lastKey = 0;
    private byte zoomLevel = 0;
    public boolean showHeader = true;
    private byte scaleStep = 1;
    boolean drawing = false;
    private boolean busy = false;
    private boolean allowLongRoute = false;
    public int endX = -1;
    public String[] labels = new String[25];
    public boolean cacheLoaded = false;
    private int[] cosTable = new int[91];
    private int[] gridCellB = new int[91];
    private int[] angleThresholds = new int[91];
    private int[] gridCellD = new int[18];
    public Context context;
    public VGPS gps;
    public ResourceLoader loader;
    private boolean hasMenu;
    private byte fontIndex;
    private byte margin;
    public short viewWidth;
    private short height;

    /**
     * Draws a frame. On the first call it also loads the map header, settings, images and sounds.
     * Any exception ends the frame after a printed message, and any drawing already done stays.
     */
    @Override
    protected final void onDraw(Canvas drawCanvas) {
        try {
            if (firstFrame) {
                int i;
                firstFrame = false;
                viewWidth = (short) this.getWidth();
                height = (short) (this.getHeight() - gps.digitThree);

                if (gps.signatureChecked) {
                    // The bitmap is three view widths by three view heights and its canvas is
                    // shifted by one view in each direction. The visible view is therefore its
                    // centre ninth, which leaves one screen of already drawn map on every side for
                    // dragging.
                    mapBitmap = Bitmap.createBitmap(viewWidth * 3, height * 3, Bitmap.Config.ARGB_8888);

                    canvas = new MapCanvas();
                    canvas.setBitmap(mapBitmap);
                    canvas.translate(viewWidth, height);

                    canvas.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                    textSize = canvas.textPaint.getTextSize();

                    // labelMode is fontIndex scaled by 3/2 in integer arithmetic, for example 16
                    // gives 24 and 15 gives 22.
                    canvas.lineMode = fontIndex;
                    canvas.labelMode = (byte)(fontIndex * 3 / 2);
                    if (largeText)
                        fontIndex = canvas.labelMode;

                    if (gps.initialized) {
                        StringBuffer sb = new StringBuffer();

                        String[] distanceLabels = {"360 m", "180 m", "120 m", "90 m", "72 m", "60 m", "50 m", "45 m", "40 m", "36 m"};

                        menuCount = 9;
                        labels2 = new String[menuCount + 1];
                        detailLevel = 0;

                        graph = new MapBlock();
                        byte levelCount = 0;

                        try {
                            DataInputStream constantIn = new DataInputStream(loader.openEntry("cm"));

                            hitListener = new StringHolder(constantIn.readUTF());
                            downButton = new StringHolder(constantIn.readUTF());
                            layerQ = new StringHolder(constantIn.readUTF());
                            layerJ = new StringHolder(constantIn.readUTF());
                            layerR = new StringHolder(constantIn.readUTF());
                            layerS = new StringHolder(constantIn.readUTF());
                            homeButton = new StringHolder(constantIn.readUTF());
                            infoKey = new StringHolder(constantIn.readUTF());

                            constantIn.close();

                            DataInputStream menuIn = new DataInputStream(loader.openEntry("mn"));

                            // menuCount + 1 labels are read, ten for menuCount 9. lastKey keeps
                            // the widest label plus margin, for example widths 40 and 55 with
                            // margin 6 give 61.
                            for (i = 0; i < menuCount + 1; i++) {
                                labels2[i] = menuIn.readUTF();
                                if (lastKey < TextMeasure.measureTextWidth(labels2[i]) + margin)
                                    lastKey = (short)(TextMeasure.measureTextWidth(labels2[i]) + margin);
                            }
                            // The last label read, index menuCount, replaces slot 6, so downKey
                            // gets that last entry and the sixth label read is dropped.
                            labels2[6] = labels2[menuCount];

                            menuIn.close();

                            btnZoomIn = new StringHolder(labels2[0]);
                            btnZoomOut = new StringHolder(labels2[1]);
                            centerKey = new StringHolder(downButton.getName());
                            btnPanLeft = new StringHolder(labels2[2]);
                            btnPanRight = new StringHolder(labels2[3]);
                            layerL = new StringHolder(labels2[4]);
                            layerM = new StringHolder(labels2[5]);
                            downKey = new StringHolder(labels2[6]);
                            layerO = new StringHolder(labels2[7]);
                            backKey = new StringHolder(labels2[8]);

                            DataInputStream mapIn = new DataInputStream(loader.openEntry("m"));
                            // The header string is reversed before slicing, so the offsets count
                            // from its end. Characters 53 to 55 choose the layout: exactly "7.6"
                            // gives 76 and anything else gives 68. A header shorter than 83
                            // characters throws here, and the catch then skips every read after
                            // it.
                            sb.append(mapIn.readUTF()).reverse();
                            currentName = sb.toString().substring(53, 56);
                            int MAP = currentName.compareTo("7.6") == 0 ? 76 : 68;
                            currentName = sb.toString().substring(59, 83);

                            cellWidth = mapIn.readShort();
                            cellHeight = mapIn.readShort();
                            boundsLeft = mapIn.readShort();
                            boundsTop = mapIn.readShort();
                            boundsRight = mapIn.readShort();
                            boundsBottom = mapIn.readShort();
                            boundB = mapIn.readShort();
                            boundC = mapIn.readShort();
                            if (boundB < boundC) {
                                boundD = boundC;
                            } else {
                                boundD = boundB;
                            }

                            graph.nodeX = new short[boundsLeft];
                            graph.nodeY = new short[boundsLeft];
                            graph.nodeId = new int[boundsLeft];
                            graph.nodeType = new byte[boundsLeft];

                            graph.lineX1 = new short[boundsTop];
                            graph.lineY1 = new short[boundsTop];
                            graph.lineX2 = new short[boundsTop];
                            graph.lineY2 = new short[boundsTop];
                            graph.lineId = new int[boundsTop];

                            graph.areaX1 = new short[boundsRight];
                            graph.areaY1 = new short[boundsRight];
                            graph.areaX2 = new short[boundsRight];
                            graph.areaY2 = new short[boundsRight];
                            graph.areaId = new int[boundsRight];

                            graph.vertexX = new short[boundsBottom];
                            graph.vertexY = new short[boundsBottom];

                            if (gps.debuggable)
                                gps.resetTextResources();

                            resultList = new Vector();
                            candidateIds = new Vector();

                            labelHits = new Vector();
                            areas = new Vector();
                            iconVec = new Vector();
                            menuItems = new Vector();
                            menuValues = new Vector();
                            pendingItems = new Vector();

                            savedScale = -877521940;

                            // Demo and normal map files store the same header fields in a
                            // different order. Each branch must read them in its own file's
                            // sequence, or every later value is shifted.
                            if (gps.demoMode) {

                                heightMeters = mapIn.readInt();
                                dataSizeB = mapIn.readInt();
                                blockCount = mapIn.readInt();

                                metersPerPixel = mapIn.readInt();
                                scaleFactor = mapIn.readInt();
                                cursorMin =  mapIn.readByte();

                                mapIn.readLong();
                                mapIn.readInt();
                                flagB = mapIn.readByte();

                                startNode = mapIn.readInt();
                                hitLeft = mapIn.readInt();

                                // busy is raised only for this exact pair of values. Otherwise
                                // demo mode clears the map file and exits just after the read
                                // block.
                                if (hitLeft == 0 && startNode == 23250)
                                    busy = true;
                            } else {

                                dataSizeB = mapIn.readInt();
                                scaleFactor = mapIn.readInt();
                                metersPerPixel = mapIn.readInt();

                                mapIn.readLong();
                                mapIn.readInt();

                                heightMeters = mapIn.readInt();
                                cursorMin = mapIn.readByte();

                                blockCount = mapIn.readInt();
                                hitLeft = mapIn.readInt();
                                startNode = mapIn.readInt();

                                flagB = mapIn.readByte();
                            }
                            levelScales = new int[25];
                            for (i = 0; i < 25; i++)
                                levelScales[i] = mapIn.readInt();

                            pixelScale = mapIn.readInt();

                            startSegment = mapIn.readInt();

                            centerX = mapIn.readInt();
                            centerY = mapIn.readInt();
                            levelCount = mapIn.readByte();
                            cursorX = mapIn.readInt();
                            cursorY = mapIn.readInt();

                            if (!gps.initialized)
                                mapIn.close();

                            // The buffer is the largest of the size stored in the file, eight
                            // bytes per vertex, and 73729. For example, 10000 vertices need 80000
                            // bytes, which beats a smaller stored size.
                            readBuffer = new byte[Math.max(Math.max(mapIn.readInt(), boundsBottom * 8), 73729)];

                            // The four chunk slots start with id -1 and 1-byte placeholder
                            // buffers, and nextChunkSlot is -1 before the first chunk is placed.
                            chunkIds = new int[4];
                            bufferA = new byte[1];
                            bufferB = new byte[1];
                            bufferC = new byte[1];
                            bufferD = new byte[1];
                            nextChunkSlot = -1;
                            for (i = 0; i < 4; i++)
                                chunkIds[i] = -1;

                            cursorX2 = currentName.hashCode();

                            // The three 91-entry tables are interleaved in the file, one int from
                            // each per step. Reading them as three separate runs would mix them
                            // up.
                            for (i = 0; i < 91; i++) {
                                cosTable[i] = mapIn.readInt();
                                gridCellB[i] = mapIn.readInt();
                                angleThresholds[i] = mapIn.readInt();
                            }
                            for (i = 0; i < 18; i++)
                                gridCellD[i] = mapIn.readInt();

                            // Only files of layout 76 or later carry lonScale. Older ones derive
                            // it as cos of the smaller absolute value of heightMeters /
                            // scaleFactor and (heightMeters + dataSizeB) / scaleFactor, taken as
                            // degrees, times scaleFactor. For example, 4500000, 200000 and 100000
                            // give 45 and 47, and cos 45° × 100000 = 70710.
                            if (MAP >= 76) {
                                lonScale = mapIn.readInt();
                            } else {
                                int tempX1 = heightMeters / scaleFactor;
                                int tempY1 = (heightMeters + dataSizeB) / scaleFactor;

                                tempX1 = Math.abs(tempX1);
                                tempY1 = Math.abs(tempY1);

                                lonScale = (int) ((Math.cos(Math.toRadians(Math.min(tempX1, tempY1)))) * scaleFactor);
                            }
                            mapIn.close();

                            routeLabel = new StringHolder(getMessage(68));
                            turnLabel = new StringHolder(getMessage(69));
                            arrivalLabel = new StringHolder(getMessage(86));

                        } catch (Exception ex) {
                            // Any failure here abandons the rest of the header. The counts keep
                            // their defaults, so the later arrays sized by levelCount, boundB or
                            // boundC end up empty.
                            Log.e("mc1", ex.getMessage(), ex);
                        }

                        if (gps.demoMode && !busy) {
                            gps.clearMapFile();
                            gps.exitApp();
                        }
                        // boundD is the larger of boundB and boundC, and it is never below 10,
                        // even when the header read failed.
                        if (boundD < 10) {
                            boundD = 10;
                        }

                        pathX = new int[2048];
                        pathY = new int[2048];
                        colC = new int[levelCount];
                        edgeCost = new short[levelCount];
                        colors = new int[12];
                        styleIndex = 0;

                        iconArray = new MapHeader[100];
                        labelKeys = new Hashtable();
                        for (i = 0; 100 - i > 0; i++) {
                            iconArray[i] = new MapHeader();
                            iconArray[i].version = -1;
                        }

                        // All slots are allocated up front with version -1 and boundB points each.
                        // An edge with more than boundB points cannot be held without resizing
                        // these arrays.
                        edgeList = new MapHeader[1024];
                        edgeIndex = new Hashtable();
                        for (i = 0; 1024 - i > 0; i++) {
                            edgeList[i] = new MapHeader();
                            edgeList[i].version = -1;

                            edgeList[i].indexX = new short[boundB];
                            edgeList[i].indexY = new short[boundB];
                        }

                        cursor = new IndexEntry();

                        cursor.id = 0;
                        cursor.kind = 0;
                        cursor.xs = new int[boundB];
                        cursor.ys = new int[boundB];

                        // Node slots hold boundC points each, the other header count, so they are
                        // sized independently of the edge slots.
                        nodeList = new MapHeader[125];
                        nodeIndex = new Hashtable();
                        for (i = 0; 125 - i > 0; i++) {
                            nodeList[i] = new MapHeader();
                            nodeList[i].version = -1;

                            nodeList[i].indexX = new short[boundC];
                            nodeList[i].indexY = new short[boundC];
                        }

                        if (gps.debuggable)
                            gps.resetTextResources();

                        try {
                            dirty = false;

                            String s = "data";
                            RecordStore recordStore = new RecordStore(context, s);

                            // keep only the first record and write the rest again
                            if (recordStore.getRecordCount() == 28) {

                                byteBuffer = recordStore.getRecord(1);

                                recordStore.deleteAll();

                                recordStore.addRecord(byteBuffer, byteBuffer.length);
                            }
                            // no saved settings yet: store the defaults
                            if (recordStore.getRecordCount() == 1) {
                                // On first run the cursor is the centre of the map area, for
                                // example (240, 360) for a 480 × 720 area.
                                cursorX2 = viewWidth >> 1;
                                cursorY2 = height >> 1;
                                scale = 1;

                                if (startSegment > 0) {
                                    readSegmentPoints(startSegment / 2);
                                } else {
                                    readPathPoints(startNode / 2);
                                }
                                // Puts the middle point of the starting path at the cursor. The X
                                // term subtracts the cursor and the Y term adds it, and flipping
                                // either sign moves the opening view.
                                scrollX = mapXToScreen(pathX[pathLength / 2]) - cursorX2;
                                scrollY = mapYToScreen(pathY[pathLength / 2]) + cursorY2;

                                byteBuffer = Integer.toString(cursorX2).getBytes();
                                recordStore.addRecord(byteBuffer, byteBuffer.length);
                                byteBuffer = Integer.toString(cursorY2).getBytes();
                                recordStore.addRecord(byteBuffer, byteBuffer.length);
                                byteBuffer = Integer.toString(scrollX).getBytes();
                                recordStore.addRecord(byteBuffer, byteBuffer.length);
                                byteBuffer = Integer.toString(scrollY).getBytes();
                                recordStore.addRecord(byteBuffer, byteBuffer.length);
                                // Thirteen flag bytes, one per setting, stored as one record and
                                // read back from record 6 by index. A byte equal to 49 means the
                                // setting is on, so the byte order must match the field order in
                                // the reads below.
                                byteBuffer = new byte[]{ 48, 48, 48, 49, 49, 49, 49, 48, 48, 49, 49, 48, 48};

                                recordStore.addRecord(byteBuffer, byteBuffer.length);

                                dirty = true;

                                byteBuffer = Integer.toString(0).getBytes();
                                recordStore.addRecord(byteBuffer, byteBuffer.length);

                                byteBuffer = Integer.toString(1).getBytes();
                                recordStore.addRecord(byteBuffer, byteBuffer.length);

                                byteBuffer = Integer.toString(10).getBytes();
                                recordStore.addRecord(byteBuffer, byteBuffer.length);

                                byteBuffer = Integer.toString(scale).getBytes();
                                recordStore.addRecord(byteBuffer, byteBuffer.length);

                                byteBuffer = Integer.toString(styleIndex).getBytes();
                                recordStore.addRecord(byteBuffer, byteBuffer.length);

                                colors[0] = 15855336;
                                colors[1] = 10079334;
                                colors[2] = 6737100;
                                colors[3] = 16711422;
                                colors[4] = 16577155;
                                colors[5] = 16688417;
                                colors[6] = 6710886;
                                colors[7] = 255;
                                colors[8] = 219397;

                                colors[9] = 16744512;
                                colors[10] = 16711731;
                                colors[11] = 3355443;

                                for (i = 0; i < 12; i++) {
                                    byteBuffer = Integer.toString(colors[i]).getBytes();
                                    recordStore.addRecord(byteBuffer, byteBuffer.length);
                                }

                                for (i = 0; i < 5; i++) {
                                    // The default labels are message 4 followed by a number from 1
                                    // to 5. They are stored as UTF-8 and must be decoded as UTF-8
                                    // when read, unlike the numeric records, which hold only ASCII
                                    // digits.
                                    labels[i + 20] = getMessage(4) + Integer.toString(i + 1);
                                    byteBuffer = labels[i + 20].getBytes("UTF-8");
                                    recordStore.addRecord(byteBuffer, byteBuffer.length);
                                }
                                currentName = "recordStore 6.5";

                                byteBuffer = currentName.getBytes("UTF-8");
                                recordStore.addRecord(byteBuffer, byteBuffer.length);
                            }
                            // Records are read by fixed number and must stay in the order the
                            // block above writes them. 2 to 5 hold the cursor and scroll, 6 the
                            // flag bytes, 7 to 11 the single values, 12 to 23 the twelve colours,
                            // 24 to 28 labels 20 to 24, and 29 the name.
                            byteBuffer = recordStore.getRecord(2);
                            cursorX2 = Integer.parseInt(new String(byteBuffer));
                            byteBuffer = recordStore.getRecord(3);
                            cursorY2 = Integer.parseInt(new String(byteBuffer));
                            byteBuffer = recordStore.getRecord(4);
                            scrollX = Integer.parseInt(new String(byteBuffer));
                            byteBuffer = recordStore.getRecord(5);
                            scrollY = Integer.parseInt(new String(byteBuffer));
                            byteBuffer = recordStore.getRecord(6);
                            // Flag byte 0 chooses both the text size and fontIndex. fontIndex then
                            // sets the scale bar position, the status band height and the text
                            // line positions during drawing.
                            largeText = byteBuffer[0] == 49;
                            if (largeText) {
                                textSize = canvas.doubleTextSize;
                                fontIndex = canvas.labelMode;
                            } else {
                                textSize = canvas.textSize;
                                fontIndex = canvas.lineMode;
                            }
                            canvas.textPaint.setTextSize(textSize);

                            showHeader = byteBuffer[1] == 49;
                            showLabels = byteBuffer[2] == 49;
                            showGrid = byteBuffer[3] == 49;
                            nightMode = byteBuffer[4] == 49;
                            dataReady = byteBuffer[5] == 49;
                            showLabels2 = byteBuffer[6] == 49;
                            markersEnabled = byteBuffer[7] == 49;
                            compactLayout = byteBuffer[8] == 49;
                            showArrow = byteBuffer[9] == 49;
                            showIcons = byteBuffer[10] == 49;
                            mediaReady = byteBuffer[11] == 49;
                            cacheLoaded = byteBuffer[12] == 49;

                            byteBuffer = recordStore.getRecord(7);
                            dataSlot = (byte) Integer.parseInt(new String(byteBuffer));
                            byteBuffer = recordStore.getRecord(8);
                            mapType = (byte) Integer.parseInt(new String(byteBuffer));
                            byteBuffer = recordStore.getRecord(9);
                            maxLabelLength = (byte) Integer.parseInt(new String(byteBuffer));
                            // A stored length above 15 falls back to 10, the default written into
                            // record 9. Parsing through a byte also wraps values above 127 to
                            // negatives, and those pass this check.
                            if (maxLabelLength > 15)
                                maxLabelLength = 10;
                            byteBuffer = recordStore.getRecord(10);

                            // If the settings read fails before this point, savedScale keeps its
                            // initial value, and the scale set after loadData truncates that value
                            // to a byte.
                            savedScale = Integer.parseInt(new String(byteBuffer));
                            scale = (byte) savedScale;

                            byteBuffer = recordStore.getRecord(11);
                            styleIndex = (byte) Integer.parseInt(new String(byteBuffer));
                            for (i = 0; i < 12; i++) {
                                byteBuffer = recordStore.getRecord(i + 12);

                                String col = new String(byteBuffer);

                                colors[i] = Integer.parseInt(col);
                            }
                            for (i = 0; i < 5; i++) {
                                byteBuffer = recordStore.getRecord(i + 24);
                                currentName = new String(byteBuffer, "UTF-8");

                                labels[i + 20] = currentName;
                            }
                            recordStore.close();

                        } catch (Exception ex) {
                            Log.e("mc2", ex.getMessage(), ex);
                        }
                        basePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "renlavan.com" + File.separator + "res" + File.separator;

                        // copy the bundled images and sounds to storage once
                        try {
                            File file2 = new File(basePath);
                            if (!file2.exists()) {
                                file2.mkdirs();
                            }

                            String s;

                            s = basePath + "place.png";

                            if (!new File(s).exists()){
                                InputStream inputStream = getResources().openRawResource(R.raw.place);
                                byte[] data = new byte[inputStream.available()];
                                inputStream.read(data);
                                inputStream.close();
                                FileOutputStream fileOut = new FileOutputStream(s);
                                fileOut.write(data);
                                fileOut.flush();
                                fileOut.close();
                            }

                            s = basePath + "place2.png";

                            if (!new File(s).exists()){
                                InputStream inputStream = getResources().openRawResource(R.raw.place2);
                                byte[] data = new byte[inputStream.available()];
                                inputStream.read(data);
                                inputStream.close();
                                FileOutputStream fileOut = new FileOutputStream(s);
                                fileOut.write(data);
                                fileOut.flush();
                                fileOut.close();
                            }

                            s = basePath + "gostraight.ogg";

                            if (!new File(s).exists()){
                                InputStream inputStream = getResources().openRawResource(R.raw.straight);
                                byte[] data = new byte[inputStream.available()];
                                inputStream.read(data);
                                inputStream.close();
                                FileOutputStream fileOut = new FileOutputStream(s);
                                fileOut.write(data);
                                fileOut.flush();
                                fileOut.close();
                            }
                            s = basePath + "turnleft.ogg";

                            if (!new File(s).exists()){
                                InputStream inputStream = getResources().openRawResource(R.raw.turnleft);
                                byte[] data = new byte[inputStream.available()];
                                inputStream.read(data);
                                inputStream.close();
                                FileOutputStream fileOut = new FileOutputStream(s);
                                fileOut.write(data);
                                fileOut.flush();
                                fileOut.close();
                            }

                            s = basePath + "turnright.ogg";

                            if (!new File(s).exists()){
                                InputStream inputStream = getResources().openRawResource(R.raw.turnright);
                                byte[] data = new byte[inputStream.available()];
                                inputStream.read(data);
                                inputStream.close();
                                FileOutputStream fileOut = new FileOutputStream(s);
                                fileOut.write(data);
                                fileOut.flush();
                                fileOut.close();
                            }

                        } catch (Exception ex) {
                            Log.e("mc29", ex.getMessage(), ex);
                        }
                        // The copy in storage is preferred, and the packaged resource is used only
                        // when decoding the file returns null.
                        placeBitmap = BitmapFactory.decodeFile(basePath + "place.png");
                        if (placeBitmap == null)
                            placeBitmap = BitmapFactory.decodeResource(getResources(),R.raw.place);

                        placeWidth = placeBitmap.getWidth();
                        place2Bitmap = BitmapFactory.decodeFile(basePath + "place2.png");
                        if (place2Bitmap == null)
                            place2Bitmap = BitmapFactory.decodeResource(getResources(),R.raw.place2);

                        arrowBitmap = BitmapFactory.decodeResource(getResources(),R.raw.arrow);
                        nodeBitmap = BitmapFactory.decodeResource(getResources(),R.raw.node);
                        arrowImage = BitmapFactory.decodeResource(getResources(),R.raw.straight);
                        arrowImageLeft = BitmapFactory.decodeResource(getResources(),R.raw.left);
                        arrowImageRight = BitmapFactory.decodeResource(getResources(),R.raw.right);
                        compassBitmap = BitmapFactory.decodeResource(getResources(),R.raw.compass);

                        iconMatrix = new Matrix();

                        if (hasMenu) {
                            menuBitmap = BitmapFactory.decodeResource(getResources(),R.raw.menu);
                            zoomBitmap = BitmapFactory.decodeResource(getResources(),R.raw.zoom);

                        }
                        allowLongRoute = true;
                        try {
                            leftSound = MediaPlayer.create(context, Uri.parse(basePath + "turnleft.ogg"));
                            if (leftSound == null)
                                leftSound = MediaPlayer.create(context,R.raw.turnleft);

                            effectPlayer = MediaPlayer.create(context, Uri.parse(basePath + "turnright.ogg"));
                            if (effectPlayer == null)
                                effectPlayer = MediaPlayer.create(context,R.raw.turnright);

                            playerStraight = MediaPlayer.create(context, Uri.parse(basePath + "gostraight.ogg"));
                            if (playerStraight == null)
                                playerStraight = MediaPlayer.create(context,R.raw.gostraight);

                        } catch (Exception ex1) {
                            Log.e("mc3", ex1.getMessage(), ex1);
                        }
                        if (cacheLoaded)
                            loadChunks();

                        // mediaReady is only ever raised here. If a player is missing, the value
                        // read from the flag bytes stays as it was.
                        if (leftSound != null && effectPlayer != null && playerStraight != null) {
                            mediaReady = true;
                        }
                    }
                    loadData();

                    scale = (byte) savedScale;
                    loadTile();

                    dirty = false;

                    titleText = getMessage(21);
                    labelB = getMessage(70);
                    labelC = getMessage(71);
                    labelD = getMessage(72);
                    infoTopText = getMessage(73);
                    footerText = getMessage(74);
                    offRouteText = getMessage(80);
                    textExit = getMessage(81);
                    statusText = getMessage(0);

                    if (!allowLongRoute)
                        infoText = getMessage(1);

                    redrawPending = true;
                    if (gps.setupDone)
                        drawMap();

                    postInvalidate();
                }
            }
            // renderFrame is skipped while dirty is set. dirty and found are both cleared at the
            // end of every frame, so each takes effect for one frame only.
            if (!dirty)
                renderFrame();

            boolean valid = true;

            // An endX of -1 means there is no destination, so no remaining-distance text is built.
            if (scaleStep != 0 && endX != -1) {

                if (hasTarget) {
                    // While a target is shown, infoText is replaced unless it already contains
                    // "Travel".
                    if ((infoText.indexOf("Travel") == -1)) {
                        infoText = new StringBuffer(32).append(footerText).append(formatRemaining(endX, endY)).toString();
                    }
                } else if (!dirty) {
                    // When the target is not found, the distance goes to the status line instead
                    // and valid is cleared. That stops loadMapByName from being called with this
                    // text below.
                    if (!found) {
                        dirty = true;
                        statusText = new StringBuffer(32).append(footerText).append(formatRemaining(endX, endY)).toString();
                        infoText = "";
                        valid = false;
                    } else {
                        infoText = new StringBuffer(32).append(footerText).append(formatRemaining(endX, endY)).toString();
                    }
                }
            }
            if (drawing) {
                {
                    int w;
                    int h;

                    // Adding -16777216 to a 24-bit RGB value sets the alpha byte to opaque. This
                    // fills the area uncovered by the drag.
                    drawCanvas.drawColor(-16777216 + colors[0]);
                    w = cursorX2 - dragStartX;
                    h = cursorY2 - dragStartY;
                    drawCanvas.drawBitmap(mapBitmap, w + (-viewWidth), h + (-height), null);
                }
            } else {

                // Drawing at minus one view in each direction shows exactly the centre ninth of
                // mapBitmap. During a drag the offset shifts by the cursor movement, so a pan of
                // up to one view width or height still shows drawn map.
                drawCanvas.drawBitmap(mapBitmap, 0 + (-viewWidth), 0 + (-height), null);
            }
            int SCALE_X, SCALE_Y;

            // The scale bar sits at x = 2 × fontIndex and y = 5 × fontIndex, for example (32, 80)
            // for fontIndex 16, and it is 45 pixels tall.
            SCALE_X = fontIndex << 1;
            SCALE_Y = fontIndex * 5;
            // scale rendering
            canvas.textPaint.setColor(colors[7] - 16777216);
            drawCanvas.drawLine(SCALE_X - 4, SCALE_Y, SCALE_X + 4, SCALE_Y, canvas.textPaint);
            drawCanvas.drawLine(SCALE_X, SCALE_Y, SCALE_X, SCALE_Y + 45, canvas.textPaint);
            drawCanvas.drawLine(SCALE_X - 4, SCALE_Y + 45, SCALE_X + 4, SCALE_Y + 45, canvas.textPaint);

            canvas.textPaint.setTextAlign(Paint.Align.CENTER);

            // At zoom level 0 the label is 360 / scale metres, for example scale 4 gives "90 m",
            // which matches the distance label list. Scale must not be 0 here.
            if (zoomLevel == 0)
                drawCanvas.drawText(Integer.toString(360 / scale) + " m", SCALE_X, SCALE_Y + 45 + fontIndex, canvas.textPaint);
            else if (zoomLevel == -1)
                drawCanvas.drawText("720 m", SCALE_X, SCALE_Y + 45 + fontIndex, canvas.textPaint);
            else
                drawCanvas.drawText("1.5 km", SCALE_X, SCALE_Y + 45 + fontIndex, canvas.textPaint);

            // The marker rises 5 pixels per step from the bottom tick. Scale 1 sits at the bottom
            // and scale 10 sits 45 pixels up on the top tick. Larger scales leave it at the top.
            if (scale <= 10) {
                SCALE_Y = SCALE_Y + 45 - (scale - 1) * 5;
            }
            canvas.textPaint.setColor(colors[10] - 16777216);
            drawCanvas.drawRect(SCALE_X - 3, SCALE_Y - 3, SCALE_X + 3, SCALE_Y + 3, canvas.textPaint);

            if (hasTarget) {
                if (showArrow) {
                    // Centres the arrow on the cursor: ((2x − w) >> 1) equals x − w/2, for example
                    // x 240 and width 32 give 224.
                    drawCanvas.drawBitmap(arrowBitmap, ((cursorX2 << 1) - arrowBitmap.getWidth()) >> 1, ((cursorY2 << 1) - arrowBitmap.getHeight()) >> 1, null);
                } else {
                    canvas.textPaint.setColor(colors[11] - 16777216);
                    canvas.textPaint.setStrokeWidth(2f);
                    drawCanvas.drawLine(cursorX2, cursorY2 - 7, cursorX2, cursorY2 - 16, canvas.textPaint);
                    drawCanvas.drawLine(cursorX2, cursorY2 + 7, cursorX2, cursorY2 + 16, canvas.textPaint);
                    drawCanvas.drawLine(cursorX2 - 16, cursorY2, cursorX2 - 7, cursorY2, canvas.textPaint);
                    drawCanvas.drawLine(cursorX2 + 16, cursorY2, cursorX2 + 7, cursorY2, canvas.textPaint);
                    canvas.textPaint.setStyle(Paint.Style.STROKE);
                    drawCanvas.drawCircle(cursorX2, cursorY2, 12, canvas.textPaint);
                    canvas.textPaint.setStyle(Paint.Style.FILL);
                    canvas.textPaint.setStrokeWidth(1);
                }
            } else {
                drawCanvas.drawBitmap(menuBitmap, margin, height - margin - menuBitmap.getHeight(), null);
                drawCanvas.drawBitmap(zoomBitmap, viewWidth - margin - zoomBitmap.getWidth(), height - margin - zoomBitmap.getHeight(), null);

                canvas.textPaint.setTextAlign(Paint.Align.CENTER);
                {
                    if (largeText)
                        canvas.textPaint.setTextSize(canvas.doubleTextSize);
                    else
                        canvas.textPaint.setTextSize(16f);
                }
                // The band is two text lines tall when infoText is present and one and a half
                // otherwise. For example, fontIndex 16 gives 48 or 24 pixels.
                if ((dirty || found) && statusText.length() > 0) {
                    canvas.textPaint.setColor(-889192448);
                    if (infoText.length() > 0) {
                        drawCanvas.drawRect(0, 0, viewWidth, fontIndex * 3, canvas.textPaint);
                    } else {
                        drawCanvas.drawRect(0, 0, viewWidth, (fontIndex * 3) >> 1, canvas.textPaint);
                    }
                    canvas.textPaint.setColor(-256);
                    canvas.textPaint.setTextAlign(Paint.Align.LEFT);
                    drawCanvas.drawText(statusText, 0, fontIndex, canvas.textPaint);
                    if (infoText.length() > 0) {
                        drawCanvas.drawText(infoText, 0, (fontIndex << 1) + 5, canvas.textPaint);

                    }
                    if (valid)
                        gps.loadMapByName(statusText);
                }
                // Restores the text size after the 16 or double-size status text, so later drawing
                // uses the chosen size.
                canvas.textPaint.setTextSize(textSize);

                // A found target moves the cursor for this frame only, since found is cleared
                // below.
                if (found) {
                    cursorX2 = targetX;
                    cursorY2 = targetY;
                }
                canvas.textPaint.setColor(colors[11] - 16777216);
                canvas.textPaint.setStrokeWidth(2f);
                drawCanvas.drawLine(cursorX2, cursorY2 - 7, cursorX2, cursorY2 - 16, canvas.textPaint);
                drawCanvas.drawLine(cursorX2, cursorY2 + 7, cursorX2, cursorY2 + 16, canvas.textPaint);
                drawCanvas.drawLine(cursorX2 - 16, cursorY2, cursorX2 - 7, cursorY2, canvas.textPaint);
                drawCanvas.drawLine(cursorX2 + 16, cursorY2, cursorX2 + 7, cursorY2, canvas.textPaint);
                // The circle is drawn in STROKE style and the paint is reset to FILL with width 1
                // afterwards, because later frames use this shared paint for text and filled
                // shapes.
                canvas.textPaint.setStyle(Paint.Style.STROKE);
                drawCanvas.drawCircle(cursorX2, cursorY2, 12, canvas.textPaint);
                canvas.textPaint.setStyle(Paint.Style.FILL);
                canvas.textPaint.setStrokeWidth(1);
            }
            dirty = false;
            found = false;
        } catch (Exception ex) {
            System.out.println("on draw "+ex.getMessage());
        }
    }
}
