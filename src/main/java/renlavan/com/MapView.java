/*
 * Renders an offline vector map from packed map entries onto an off-screen bitmap and drives it
 * from keys, touches, GPS fixes and a route search. Geometry is decoded through the shared
 * readBuffer and readPos into ring caches keyed by id, and helpers return results through shared
 * fields such as pointsX, pointsY, pointCount, nodeX, nodeY, targetX, targetY, distance and
 * currentName. onDraw runs a one-time setup on the first frame, then copies the bitmap that
 * drawMap last filled and draws the scale bar, cursor, status band and menu over it. The route
 * search expands nodes with a heap stored in pointsX/pointsY, then turns the node path into a
 * polyline in route.xs/route.ys that drawRoute and animateRoute use. Screen conversion depends on
 * scale, zoomLevel, scrollX and scrollY, so any change to them must be followed by loadTile and
 * then drawMap.
 */
package renlavan.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Map view: reads map features from the map files, holds the map state and draws each frame onto a
 * MapCanvas, moves the cursor or scrolls on D-pad keys and drags, looks up the feature under the
 * cursor, and keeps the point list. In labels, itemX and itemY, slot 0 is the start, slot 1 the end
 * and slots 2 to 19 the markers. Slots 20 and 21 of itemX and itemY hold the bounding box.
 */
// The first-draw setup loads resources, builds the map state, reads the saved settings and sets up
// the sound players; the paint pass draws the map, the scale, the cursor, the route text and the
// menu and zoom buttons.
public final class MapView extends View {
	/**
	 * These flags are set from the thirteen flag bytes of settings record 6 on the first frame and
	 * from the settings dialog in handleCommand. saveState writes them back in the same byte
	 * order, so adding a flag means changing all three places and the default flag bytes written
	 * for a fresh store.
	 */
	public boolean showLabels;
	public boolean showStreetNames;
	public boolean nightMode;
	public boolean showAreas;
	public boolean showMainLines;
	public boolean useMiles;
	public boolean headingUp;
	public boolean turnSounds;
	public boolean snapToRoads;
	public boolean showNodes;
	public boolean largeText;
	// Colour palette; index 8 is the label text colour
	public int[] colors;
	/**
	 * Palette slot chosen in the settings dialog. Values 12 and 13 load complete fixed palettes;
	 * any other value selects one entry of colors to replace with the hex colour typed into the
	 * search field.
	 */
	public byte colorIndex;
	/**
	 * Number of name records across the p/<bank> entries; getLabel uses it to work out how many
	 * 8-byte records the last bank holds.
	 */
	public int poiCount;
	public int streetCount;
	/**
	 * Twenty-five ints read from the map header right after the layout-dependent fields; the
	 * header read depends on them being consumed in this position.
	 */
	public int[] typeEnds;
	/**
	 * Shared scratch buffer for file reads, sized on the first frame to at least 73729 bytes,
	 * maxPlaces * 8 and a size read from the header. readShort, readInt and readString decode it
	 * at readPos, and every loader overwrites it, so nothing left in it survives another load.
	 */
	public byte[] readBuffer;
	/**
	 * Set when a lookup picks a target. onDraw then moves the cursor to targetX/targetY and shows
	 * the status band, and clears the flag at the end of the frame.
	 */
	public boolean found;
	/**
	 * Text of the first line of the top status band; when that band is shown, onDraw also passes
	 * it to gps.speak unless the frame turned it into a distance line.
	 */
	public String statusText;
	/**
	 * While set, findTouchTarget does nothing, so a frame drawn after scrolling or zooming keeps
	 * the cursor where it is. drawMap clears it only when drawing finishes without an exception.
	 */
	private boolean redrawPending;
	/**
	 * Both bytes are read from the map header. handleKeyPress compares selectedRow with them for
	 * the zoom in and zoom out actions, the menu wrap treats firstRow as the lowest row, and
	 * confirmSelection needs more than firstRow results.
	 */
	private byte secondRow;
	private byte firstRow;
	/** The resource path prefix. */
	private String basePath;
	/**
	 * Back buffer three screens wide and three screens tall. The canvas is translated by one
	 * screen, so drawing at screen coordinates lands in its middle and the margin around it can
	 * show while dragging.
	 */
	private Bitmap mapBitmap;
	private MapCanvas canvas;
	/**
	 * Text size in use for labels; drawMap and onDraw set other sizes for the info panel and
	 * status band and restore this value afterwards.
	 */
	private float textSize;
	/**
	 * Left x bound of the map in world units. With mapMinY, mapMaxX and mapMaxY it forms the box
	 * that clamps scrolling, tests GPS fixes and seeds the marker bounds in recomputeBounds.
	 */
	private int hitLeft;
	private int mapMinY;
	private int mapMaxX;
	private int mapMaxY;
	/**
	 * Linear mapping from degrees to world units: x = lonScale * longitude - lonOffset and y =
	 * latScale * latitude - latOffset, used by runTracking, containsPoint, lonToWorldX and
	 * latToWorldY.
	 */
	private int lonOffset;
	private int latOffset;
	private int lonScale;
	private int latScale;
	/**
	 * Working point buffers of 2048 slots each. loadWay and loadArea fill them, rotation and
	 * screen conversion overwrite them while drawing, and findRoute uses them as its heap, so
	 * their contents are only valid right after the call that filled them.
	 */
	private int[] pointsX;
	private int[] pointsY;
	/**
	 * Scroll offsets in screen pixels: screen x is the scaled world x minus scrollX, and screen y
	 * is scrollY minus the scaled world y, so world y grows upward on screen.
	 */
	private int scrollX;
	private int scrollY;
	/**
	 * Number of entries buildMenu put into menuItems and menuValues: three fixed point entries
	 * plus one per crossing.
	 */
	public int itemCount;
	public int selectedMenuItem;
	/**
	 * Labels built by buildMenu; menuValues holds the point index for each label at the same
	 * position.
	 */
	public Vector menuItems;
	/**
	 * Number of used entries in labels, itemX and itemY, counting the start and end slots;
	 * applyMenuCommand refuses to add past 20.
	 */
	public byte markerCount;
	/**
	 * Route cost mode chosen from the type spinner. Mode 1 divides edge lengths, adds edgePenalty
	 * per edge, divides the estimates by 10 and reports the result as hours and minutes; other
	 * modes report a distance.
	 */
	public byte routeType;
	/**
	 * Per-edge penalty used in cost mode 1, set to the spinner position times 5; a stored value
	 * above 15 is replaced by 10 when the settings are read.
	 */
	public byte edgePenalty;
	/**
	 * Search, list or settings dialog shown in place of the map; set to null whenever the map view
	 * is restored.
	 */
	private MapSearchView activeDialog;
	/**
	 * Command holders named after the menu labels on the first frame; handleCommand opens the
	 * on-screen menu on the row that matches the command received.
	 */
	StringHolder zoomInCommand;
	StringHolder zoomOutCommand;
	StringHolder streetSearchCommand;
	StringHolder placeSearchCommand;
	/**
	 * Ten labels read from the 'mn' entry; the first menuCount of them are drawn as menu rows in
	 * onDraw.
	 */
	private String[] menuLabels;
	/**
	 * Zoom step from 1 to 30 that multiplies world coordinates in every conversion. It must never
	 * be 0, since toWorldX, toWorldY and the unscale helpers divide by it; below 1 zooming
	 * continues through zoomLevel.
	 */
	private byte scale;
	/**
	 * While set, onDraw shows the status band and skips findTouchTarget for that frame; it is
	 * cleared at the end of every frame.
	 */
	private boolean dirty;
	/**
	 * Maps a line id to its index in lineCache.
	 */
	private Hashtable lineCacheIndex;
	/**
	 * 1024 slots of decoded line headers and point deltas; loadWay fills them in ring order and
	 * addLine stores the label range on them.
	 */
	private MapHeader[] lineCache;
	/**
	 * Maps an area id to its index in areaCache.
	 */
	private Hashtable areaCacheIndex;
	/**
	 * 125 slots of decoded area headers and point deltas; loadArea fills them in ring order and
	 * drawMap stores the label position and size on them.
	 */
	private MapHeader[] areaCache;
	/**
	 * Maps a name id to its slot in nameCache; getLabel removes the key of a slot before reusing
	 * it.
	 */
	private Hashtable nameCacheIndex;
	/**
	 * Node ids of the last cell read by getEstimate, with the matching biased estimates in
	 * cellEstimates. binarySearch looks nodes up here, so the ids must come from the file in
	 * ascending order.
	 */
	private int[] cellNodeIds;
	private short[] cellEstimates;
	// Chunk buffers of the edge cache; reset to byte[1] after a route search.
	private byte[] bufferA;
	private byte[] bufferB;
	private byte[] bufferC;
	private byte[] bufferD;
	/**
	 * Which of bufferA to bufferD readChunkShort and loadNodeEdges read from, 0 to 3, or -1 while
	 * no chunk has been chosen.
	 */
	private byte activeChunk;
	/**
	 * Block number held by each of the four chunk buffers, -1 when the slot is empty or its read
	 * failed.
	 */
	private int[] chunkIds;
	/**
	 * Last chunk slot filled; -1 means the first miss fills slot 0, and runRouteSearch sets it
	 * back to -1 after each search.
	 */
	private byte nextChunkSlot;
	/**
	 * Shared result of the distance and cost helpers; it is also used as a temporary for parsed
	 * integers, such as the stored scale and a typed colour.
	 */
	private int distance;
	/**
	 * Second line of the top status band; an empty text makes the band shorter.
	 */
	private String infoText;
	/**
	 * Point picked by the last lookup. It is in screen pixels after the touch lookups, in world
	 * units during tracking and animation, and holds point indexes after findWayBetween succeeds.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Touch position where a drag began, set by onPointerDown; onPointerUp and onDraw measure the
	 * drag from here.
	 */
	int dragStartX;
	int touchY;
	int dragOffset;
	int touchX;
	/**
	 * Features of the tile loadTile last read; their coordinates are offsets from tileOriginX and
	 * tileOriginY.
	 */
	private MapBlock tile;
	/**
	 * Size of one tile cell in world units, read from the map header; loadTile and getEstimate
	 * divide world positions by it to find rows and columns.
	 */
	private int cellWidth;
	private int cellHeight;
	private int tileOriginX;
	private int tileOriginY;
	/**
	 * Per-tile capacities read from the map header; they size the arrays of tile, so a tile with
	 * more features than these would not fit.
	 */
	private short maxSpots;
	private short maxAreas;
	private short maxLines;
	private short maxPlaces;
	/**
	 * World-space box that drawMap culls features against, recomputed at the start of each frame.
	 */
	private int viewMinX;
	private int viewMinY;
	private int viewMaxX;
	private int viewMaxY;
	/**
	 * Ids read from the header; on a fresh settings store the first view is centred on the middle
	 * point of line startLine / 2, or of area startNode / 2 when startLine is not positive.
	 */
	private int startNode;
	private int startLine;
	/**
	 * Scratch bytes for record store reads and writes; each settings and marker value is written
	 * as its decimal text.
	 */
	private byte[] byteBuffer;
	/**
	 * Indexes into the current tile gathered by the last detailed drawMap pass, or by
	 * collectVisibleLines for visibleLines. Touch lookup and route tracing read them, so they
	 * describe the last drawn frame, not the current scroll.
	 */
	private Vector visibleSpots;
	private Vector visibleLines;
	private Vector labeledLines;
	private Vector visiblePlaces;
	private Vector visibleAreas;
	private Vector labeledAreas;
	/** Slot last filled by loadWay or loadArea. */
	private int currentCacheSlot;
	/**
	 * 100 slots of cached names, filled in ring order by getLabel.
	 */
	private MapHeader[] nameCache;
	private Matrix compassMatrix;
	private Bitmap compassBitmap;
	private int currentFeatureId;
	/**
	 * Id of the line matched by findBestLink or findWayBetween, or -1 when none matched.
	 */
	private int bestLink;
	/**
	 * Last bestLink passed to gps.speak; a line is only spoken again after another line has been
	 * matched in between. It is set to -1 before tracking and animation.
	 */
	private int announcedId;
	/**
	 * Type of the feature decoded by the last loader or loop step; many helpers overwrite it, so
	 * it is only valid right after the call that set it.
	 */
	private byte featureType;
	/**
	 * Icon kind of the spot being drawn, taken from tile.spotKinds; -1 selects row 23 of
	 * placeBitmap.
	 */
	private byte icon;
	/**
	 * Name of the last loaded feature, upper-cased when upperCaseNames is set; also used as
	 * scratch for other strings.
	 */
	private String currentName;
	/**
	 * Id of the line's crossing list entry, or a negative value for none; buildMenu reads the
	 * crossings from it.
	 */
	private int crossingListId;
	private Vector menuValues;
	/**
	 * Number of valid points in pointsX/pointsY, or the edge count after loadNodeEdges.
	 */
	private short pointCount;
	/**
	 * Largest point counts of lines and areas from the header; they size the cache delta arrays
	 * and the initial route arrays.
	 */
	private short maxLinePoints;
	private short maxAreaPoints;
	private short maxPoints;
	/**
	 * 1 when the line last loaded is one-way, which findWayBetween and drawMap's arrow use.
	 */
	private byte oneWay;
	/**
	 * World y of the start and end, set together with startX and endX.
	 */
	private int startY;
	private int endY;
	/**
	 * Set while a route search, animation or tracking runs. Touch handling, touch lookup and key
	 * handling do nothing while it is set, and onDraw shows the position marker instead of the
	 * menu buttons.
	 */
	boolean taskRunning;
	/**
	 * Suffix of the record store name that holds the markers, so each slot value keeps a separate
	 * marker list.
	 */
	private byte dataSlot;
	/**
	 * Node and edge totals from the header; nodeCount 0 means the map has no routing data.
	 */
	private int nodeCount;
	private int edgeCount;
	int dragStartY;
	/**
	 * World position written by loadNode, findNearestPoint and loadNodePosition.
	 */
	private int nodeX;
	private int nodeY;
	/**
	 * Message texts loaded on the first frame for the time suffix and the info panel lines.
	 */
	private String timeSuffix;
	private String leftTopText;
	private String leftBottomText;
	private String centerTopText;
	private String infoTopText;
	private String infoBottomText;
	private String footerText;
	private String outsideMapText;
	private String noRoadText;
	/**
	 * Cursor position in screen pixels, measured from the top-left of the map area.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * Images decoded on the first frame from storage copies or bundled resources.
	 */
	private Bitmap arrowBitmap;
	private Bitmap placeBitmap;
	/**
	 * Width of placeBitmap, used as the side of each square icon cell in the icon strips.
	 */
	private int placeWidth;
	private Bitmap place2Bitmap;
	private Bitmap nodeBitmap;
	private Bitmap menuBitmap;
	private Bitmap zoomBitmap;
	private Bitmap arrowImageStraight;
	private Bitmap arrowImageLeft;
	private Bitmap arrowImageRight;
	/**
	 * Key handled by handleKeyPress; onKeyDown sets it, and the command handlers force it to
	 * DPAD_CENTER to run the selected menu row.
	 */
	public int keyCode;
	private int prevY;
	/**
	 * Map rotation in degrees used by rotatePoint while following; it also turns the compass.
	 */
	private int angle;
	/**
	 * Turn sounds created on the first frame; any of them may stay null if creation failed.
	 */
	private MediaPlayer turnLeftSound;
	private MediaPlayer turnRightSound;
	private MediaPlayer straightSound;
	/**
	 * Preloaded edge data filled by loadEdgeCache while cacheLoaded is set; the edges of node n
	 * start at blockEdgeStarts[n >> 11] + nodeEdgeOffsets[n]. nodeEstimates holds one biased
	 * estimate per node for the current destination.
	 */
	private short[] nodeEstimates;
	private int[] blockEdgeStarts;
	private short[] nodeEdgeOffsets;
	private int[] edgeTargets;
	private short[] edgeCosts;
	/**
	 * Edges of the node last passed to loadNodeEdges, pointCount of them. They are sized by the
	 * header's levelCount, which must be at least the largest number of edges of any node.
	 */
	private int[] neighborIds;
	private short[] neighborCosts;
	/**
	 * World position of the destination node, set by findNearestNode in mode 1 and used for every
	 * estimate.
	 */
	private int endNodeX;
	private int endNodeY;
	/**
	 * Route polyline: xs and ys hold the points, pointCount how many are valid, and resumeIndex
	 * the point where animateRoute continues.
	 */
	private IndexEntry route;
	/**
	 * Bounding box of the route points, kept by computeRouteBounds for culling and turn detection.
	 */
	private int routeMinX;
	private int routeMinY;
	private int routeMaxX;
	private int routeMaxY;
	/**
	 * Output of rotatePoint.
	 */
	private int rotatedX;
	private int rotatedY;
	/** Stops the route animation when set. */
	public boolean stopRequested;
	/**
	 * Command holders compared by identity in handleCommand; most get their names from the 'cm'
	 * entry or from messages.
	 */
	public StringHolder backCommand;
	public StringHolder searchCommand;
	public StringHolder applySettingsCommand;
	public StringHolder searchCommandCopy;
	public StringHolder wayListCommand;
	public StringHolder routeCommand;
	public StringHolder trackingCommand;
	public StringHolder settingsCommand;
	public StringHolder exitCommand;
	public StringHolder showCommand;
	public StringHolder setStartCommand;
	public StringHolder setDestinationCommand;
	public StringHolder swapCommand;
	public StringHolder addMarkerCommand;
	public StringHolder deleteCommand;
	public StringHolder resetCommand;
	public StringHolder screenshotCommand;
	/**
	 * While set, the D-pad moves the selection instead of the cursor, and onDraw draws the menu
	 * rows.
	 */
	public boolean menuOpen;
	/**
	 * Cleared by onDraw on its first call, which then runs all setup.
	 */
	private boolean firstFrame = true;
	public int settingsTab = 0;
	public int searchTab = 0;
	/**
	 * Number of menu rows drawn and selectable; onDraw sets it to 9.
	 */
	private byte menuCount = 0;
	/**
	 * Highlighted menu row; handleKeyPress runs it on DPAD_CENTER.
	 */
	public byte selectedRow = 0;
	/**
	 * Width of the menu boxes: the widest label plus charWidth.
	 */
	private short menuWidth = 0;
	/**
	 * 0, -1 or -2. Each step below 0 halves the world-to-screen factor from scale/8 to scale/16
	 * and scale/32, and is only reached while scale is 1.
	 */
	private byte zoomLevel = 0;
	/**
	 * When set, every name shown is upper-cased at the point of use; the caches keep names as
	 * read.
	 */
	public boolean upperCaseNames = true;
	/**
	 * Only compared with 0 in onDraw, where a value of 0 suppresses the remaining distance texts.
	 */
	private byte scaleStep = 1;
	/**
	 * Set by the touch listeners; onDraw then shifts the back buffer by the drag and
	 * findTouchTarget does nothing.
	 */
	boolean dragging = false;
	public boolean autoCenter = false;
	public boolean buttonTapped = false;
	long lastTime = 0L;
	int timeout = 300;
	/**
	 * Set only during the demo-mode header read; when it stays false in demo mode, onDraw clears
	 * the map file and exits.
	 */
	private boolean busy = false;
	/**
	 * While false, searches whose start and end are more than 5000 units apart are refused and a
	 * found route is cleared; the first frame sets it to true.
	 */
	private boolean allowLongRoute = false;
	public boolean showCursor = true;
	/**
	 * Reusable path for one line, area or label run; drawMap and addLine rewind it before use and
	 * copy it into the canvas paths.
	 */
	private Path linePath = new Path();
	/**
	 * Key of the loaded tile. The initial value matches no key loadTile builds, since those start
	 * with 'z' or 's', so the first call always reads a tile.
	 */
	private String tileKey = "_._";
	/** Slot last filled in the name cache. */
	private int nameCacheSlot = 0;
	/** Slot last filled in the line cache. */
	private int lineCacheSlot = 0;
	/** Slot last filled in the area cache. */
	private int areaCacheSlot = 0;
	/**
	 * Read position in readBuffer or the active chunk buffer, advanced by every read helper.
	 */
	public int readPos = 0;
	/**
	 * Number of valid entries in cellNodeIds and cellEstimates; 0 makes binarySearch return -1
	 * without touching the arrays.
	 */
	private short cellNodeCount = 0;
	/**
	 * Percentage applied to estimateDistance; the settings bar sets 100 plus 10 per step.
	 */
	public short estimateWeight = 150;
	boolean touchMoved = false;
	/**
	 * Speed shown in the GPS panel; the initial '0.0 ' counts as standing still.
	 */
	private String speedText = "0.0 ";
	/**
	 * Becomes true the first time a speed other than '0.0 ' is drawn and switches the panel's left
	 * column to GPS texts.
	 */
	private boolean speedShown = false;
	/**
	 * Reused to build entry keys and name markers without new buffers.
	 */
	private StringBuffer builder = new StringBuffer(10);
	/**
	 * Up to three lines of a split label.
	 */
	private String[] labelLines = new String[3];
	/**
	 * Names already drawn in this frame as '|name|' entries, used only with largeText.
	 */
	private StringBuffer drawnLabels = new StringBuffer();
	/**
	 * World x of the start and end, -1 when unset; updateStartAndEnd copies them from itemX[0] and
	 * itemX[1].
	 */
	public int startX = -1;
	public int endX = -1;
	/**
	 * 25 slots: 0 to 19 as in the class comment, and 20 to 24 five names saved with the settings
	 * records.
	 */
	public String[] labels = new String[25];
	private int[] itemX = new int[22];
	private int[] itemY = new int[22];
	/**
	 * Whether the edge cache arrays are loaded; it selects the path taken by loadNodeEdges and
	 * getEstimate.
	 */
	public boolean cacheLoaded = false;
	/**
	 * Number of node ids in routeNodes; 0 means no route is held, so runRouteSearch searches
	 * again.
	 */
	private short routeNodeCount = 0;
	/**
	 * Number of entries in the heap kept in pointsX/pointsY, 1-based.
	 */
	private short heapSize = 0;
	/**
	 * Graph node ids of the snapped start and end; loadNodePosition answers the end node from
	 * endNodeX/endNodeY without reading a file.
	 */
	private int startNodeId = -1;
	private int endNodeId = -1;
	/**
	 * Node ids of the found path. While the polyline is built, each is replaced by the index of
	 * its point in route.xs, which drawRoute matches against.
	 */
	private int[] routeNodes = new int[1025];
	/**
	 * Name of the way found for each leg, filled while the polyline is built.
	 */
	private String[] legNames = new String[1025];
	/**
	 * Quarter-wave tables and tangent bounds read from the map header. rotatePoint divides their
	 * products by 10000, and angleThresholds must be ascending for the bracket search in drawRoute
	 * and animateRoute.
	 */
	private int[] sinTable = new int[91];
	private int[] cosTable = new int[91];
	private int[] angleThresholds = new int[91];
	private int[] gridCellD = new int[18];
	/**
	 * Last position used for the heading in animateRoute; -1 means the next frame only records it.
	 */
	private int prevX = -1;
	/**
	 * While set, drawing rotates every feature around the cursor by angle, and the turn arrow and
	 * compass are shown.
	 */
	private boolean following = false;
	/**
	 * Panel flags: routeInfoVisible during route animation and gpsInfoVisible during tracking;
	 * either one makes drawMap draw the bottom info panel.
	 */
	private boolean routeInfoVisible = false;
	private boolean gpsInfoVisible = false;
	// Next turn: -3 none, 0 straight, 1/2 right, -1/-2 left.
	private byte arrowState = -3;
	/**
	 * Set by drawRoute when the cursor is within 20 units of the next turn point in both axes;
	 * drawTurnIcons then plays the matching sound.
	 */
	private boolean nearTurn = false;
	public Context context;
	/**
	 * The owning activity; the constructor casts the context to it, so the view only works inside
	 * that activity.
	 */
	public VGPS gps;
	/**
	 * Opens map entries by key and reports the length of the last entry opened in loader.length.
	 */
	public MapFileLoader loader;
	/**
	 * When set, the menu and zoom button images are loaded on the first frame; onDraw and the
	 * touch hit zones assume they exist.
	 */
	private boolean hasMenu;
	/**
	 * Text metrics: lineHeight is the font's top-to-bottom span and charWidth the width of 'W',
	 * both stored as bytes and used for most layout offsets.
	 */
	private byte lineHeight;
	private byte charWidth;
	// Screen dimensions.
	public short viewWidth;
	/** Height of the visible area in pixels. */
	private short height;

	/**
	 * Sets up the view's identity, metrics and listeners only; maps, caches, images and settings
	 * are created on the first onDraw call, which must run before any other method here.
	 */
	public MapView(Context theContext) {
		super(theContext);
		setId(new Random().nextInt());
		context = theContext;
		// The context must be the VGPS activity, since this cast fails otherwise.
		gps = (VGPS) theContext;
		setFocusable(true);
		setFocusableInTouchMode(true);

		loader = new MapFileLoader(context);
		hasMenu = true;

		// the instance is created only for its side effects
		new TextMeasure();

		// The TextMeasure instance created above sets up the paint measured here; lineHeight and
		// charWidth then drive row heights and button hit zones.
		lineHeight = (byte) (TextMeasure.paint.getFontMetricsInt().bottom - TextMeasure.paint.getFontMetricsInt().top);
		charWidth = (byte) TextMeasure.measureTextWidth("W");
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		// Display size is a first estimate; onDraw replaces both values with the view's own size
		// on the first frame.
		viewWidth = (short) windowManager.getDefaultDisplay().getWidth();
		// The usable height excludes gps.adHeight pixels.
		height = (short) (windowManager.getDefaultDisplay().getHeight() - gps.adHeight);
		if (gps.debuggable) {
			gps.resetAndExit();
		}

		// The long-click and touch listeners receive this view and call back into its pointer
		// methods.
		gps.registerForContextMenu(this);
		setOnLongClickListener(new MapLongClickListener(this));
		setOnTouchListener(new MapTouchListener(this));
	}

	/**
	 * Drops both end points and any route, and sets markerCount to 2. Markers from index 2 up
	 * vanish by count alone; their slots keep their old data until overwritten.
	 */
	private final void resetData() {
		dirty = true;
		markerCount = 2;
		labels[0] = getMessage(28);
		itemX[0] = -1;
		itemY[0] = -1;
		labels[1] = getMessage(29);
		itemX[1] = -1;
		itemY[1] = -1;
		startX = -1;
		endX = -1;
		routeNodeCount = 0;
		// route must already exist here; the reset keeps the object and clears its fields.
		route.resumeIndex = 0;
		route.pointCount = 0;
		statusText = getMessage(49);
	}

	/**
	 * Reads the marker list from store 'data<dataSlot>'. Record 1 holds the count as decimal text,
	 * then each marker k has three records: name in UTF-8, x and y as decimal text, at records 3k
	 * + 2, 3k + 3 and 3k + 4, so marker 1 uses records 5, 6 and 7.
	 */
	private final void loadData() {
		try {
			RecordStore recordStore = new RecordStore(context, "data" + Integer.toString(dataSlot));
			// A store with fewer than two records is given count 2 and the two unset start and end
			// entries, in the layout read below.
			if (recordStore.getRecordCount() < 2) {
				byteBuffer = Integer.toString(2).getBytes();
				recordStore.addRecord(byteBuffer, byteBuffer.length);
				labels[0] = getMessage(28);
				itemX[0] = -1;
				itemY[0] = -1;
				labels[1] = getMessage(29);
				itemX[1] = -1;
				itemY[1] = -1;
				for (int placeIdx = 0; placeIdx < 2; placeIdx++) {
					byteBuffer = labels[placeIdx].getBytes("UTF-8");
					recordStore.addRecord(byteBuffer, byteBuffer.length);
					byteBuffer = Integer.toString(itemX[placeIdx]).getBytes();
					recordStore.addRecord(byteBuffer, byteBuffer.length);
					byteBuffer = Integer.toString(itemY[placeIdx]).getBytes();
					recordStore.addRecord(byteBuffer, byteBuffer.length);
				}
			}
			byteBuffer = recordStore.getRecord(1);
			// Each byte is turned into a char on its own, which works for the ASCII digits and
			// minus sign Integer.toString writes.
			StringBuffer countBuffer = new StringBuffer();
			for (int byteIdx = 0; byteIdx < byteBuffer.length; byteIdx++) {
				countBuffer.append((char) byteBuffer[byteIdx]);
			}
			markerCount = (byte) Integer.parseInt(countBuffer.toString());
			if (markerCount > 0) {
				for (int placeIdx = 0; placeIdx < markerCount; placeIdx++) {
					byteBuffer = recordStore.getRecord((placeIdx * 3) + 2 + 0);

					currentName = new String(byteBuffer, "UTF-8");
					labels[placeIdx] = currentName;
					byteBuffer = recordStore.getRecord((placeIdx * 3) + 2 + 1);
					StringBuffer lonBuffer = new StringBuffer();
					for (int byteIdx = 0; byteIdx < byteBuffer.length; byteIdx++) {
						lonBuffer.append((char) byteBuffer[byteIdx]);
					}
					itemX[placeIdx] = Integer.parseInt(lonBuffer.toString());
					byteBuffer = recordStore.getRecord((placeIdx * 3) + 2 + 2);
					StringBuffer latBuffer = new StringBuffer();
					for (int byteIdx = 0; byteIdx < byteBuffer.length; byteIdx++) {
						latBuffer.append((char) byteBuffer[byteIdx]);
					}
					itemY[placeIdx] = Integer.parseInt(latBuffer.toString());
				}
			}
			recordStore.close();

		} catch (Exception exception) {
			// A failure keeps whatever labels and positions were read before it; the steps after
			// the catch still run.
			Log.e("mc25", exception.getMessage(), exception);
		}
		// Bounds and start/end fields are refreshed even after a failed read, and any old route is
		// dropped by updateStartAndEnd.
		recomputeBounds();
		updateStartAndEnd();
		dirty = true;
		statusText = getMessage(51);
		infoText = "";
	}

	/**
	 * Writes the markers in the layout loadData reads: the store is emptied, then the count and
	 * three records per marker are added. With no markers nothing is written and message 55 is
	 * shown instead.
	 */
	private final void saveData() {
		dirty = true;
		if (markerCount == 0) {
			statusText = getMessage(55);
		} else {
			try {
				RecordStore recordStore = new RecordStore(context, "data" + Integer.toString(dataSlot));
				recordStore.deleteAll();
				byteBuffer = Integer.toString(markerCount).getBytes();
				recordStore.addRecord(byteBuffer, byteBuffer.length);
				for (int placeIdx = 0; placeIdx < markerCount; placeIdx++) {
					byteBuffer = labels[placeIdx].getBytes("UTF-8");
					recordStore.addRecord(byteBuffer, byteBuffer.length);
					byteBuffer = Integer.toString(itemX[placeIdx]).getBytes();
					recordStore.addRecord(byteBuffer, byteBuffer.length);
					byteBuffer = Integer.toString(itemY[placeIdx]).getBytes();
					recordStore.addRecord(byteBuffer, byteBuffer.length);
				}
				recordStore.close();

			} catch (Exception e) {
				Log.e("mc26", e.getMessage(), e);
			}
			statusText = getMessage(56);
		}
	}

	/**
	 * Blocks until stopRequested is set, moving the view to each GPS fix. It is started from
	 * handleKeyPress between gps.beginTracking and gps.endTracking, and relies on another thread
	 * setting gps.positionValid and stopRequested.
	 */
	private final void runTracking() {
		// Starts from the world point under the cursor, so the first frame shows the same place
		// before any fix arrives.
		targetX = toWorldX(cursorX);
		targetY = toWorldY(cursorY);
		centerOn(targetX, targetY);
		dirty = true;
		statusText = "GPS status: " + gps.gpsStatus;
		drawMap();
		postInvalidate();
		// Rotation follows the heading only when heading-up is chosen; following makes drawing
		// rotate the map by angle.
		following = headingUp;
		// Tracking polls until stopRequested turns true. Each valid fix is handled once, because
		// positionValid is cleared afterwards.
		while (!stopRequested) {
			if (gps.positionValid) {
				double latitude = gps.latitude;
				double longitude = gps.longitude;
				// dirty is reused here as 'move the view for this fix'; the branches below set it.
				dirty = false;
				try {
					// speed is converted from m/s
					if (useMiles) {
						// The factor 22369/10000 turns m/s into mph and 36/10 into km/h, and one
						// decimal is kept by cutting the text after the point: 10 m/s gives
						// 22.369, shown as '22.3 mph'.
						String reading = Float.toString(gps.speed * 22369.0F / 10000.0F);
						speedText = reading.substring(0, reading.indexOf(".") + 2) + " mph";
					} else {
						String reading = Float.toString(gps.speed * 36.0F / 10.0F);
						speedText = reading.substring(0, reading.indexOf(".") + 2) + " kmh";
					}
					statusText = new StringBuffer(32).append(gps.latText).append(" ").append(gps.lonText).toString();
					// Same mapping as lonToWorldX and latToWorldY.
					int lonX = (int) (longitude * lonScale - lonOffset);
					int latY = (int) (latitude * latScale - latOffset);

					// Only a fix inside the map bounds moves the view; otherwise outsideMapText is
					// appended to the status.
					if (lonX - hitLeft >= 0 && latY - mapMinY >= 0 && mapMaxX - lonX >= 0 && mapMaxY - latY >= 0) {
						if (snapToRoads) {
							int xs = toScreenX(lonX);
							int ys = toScreenY(latY);
							// With snapToRoads, a fix on screen is snapped to the best link within
							// 100. A fix off screen moves the view to the raw position.
							if (xs >= 0 && xs <= viewWidth && ys >= 0 && ys <= height) {
								found = false;
								findBestLink(xs, ys, 100);
								dirty = found;

								if (dirty) {
									// findBestLink left the matched point in screen pixels, so it
									// is converted back to world units before centring.
									targetX = toWorldX(targetX);
									targetY = toWorldY(targetY);
									// A newly matched line is announced once, then stays quiet
									// until another line is matched.
									if (bestLink >= 0 && announcedId != bestLink) {
										announcedId = bestLink;
										gps.speak(statusText);
									}
								} else {
									statusText = new StringBuffer(64).append(statusText).append(" ").append(noRoadText).toString();
								}
							} else {
								targetX = lonX;
								targetY = latY;
								dirty = true;
							}
						} else {
							targetX = lonX;
							targetY = latY;
							dirty = true;
						}
					} else {
						statusText = new StringBuffer(64).append(statusText).append(" ").append(outsideMapText).toString();
					}
				} catch (StringIndexOutOfBoundsException stringIndexOutOfBoundsException) {
					statusText = new StringBuffer(64).append(statusText).append(" mc29 ").append(stringIndexOutOfBoundsException.getMessage()).toString();
					Log.e("mc29", stringIndexOutOfBoundsException.getMessage(), stringIndexOutOfBoundsException);
				} catch (Exception exception) {
					statusText = new StringBuffer(64).append(statusText).append(" mc30 ").append(exception.getMessage()).toString();
					Log.e("mc30", exception.getMessage(), exception);
				}

				if (dirty) {
					centerOn(targetX, targetY);
					// The GPS bearing turns the map only while moving and when a bearing exists;
					// changes of one degree or less keep the old angle.
					if (following && gps.speed > 0.0F && gps.hasBearing) {
						int nextAngle = (int) gps.bearing;
						if (Math.abs(angle - nextAngle) > 1) {
							angle = nextAngle;
						}
					}

					redrawPending = true;
					drawMap();
					postInvalidate();
				} else if (following) {
					// A fix that did not move the view still lets the compass turn the map, with a
					// two-degree threshold.
					int nextAngle = (int) gps.azimuth;
					if (gps.hasCompass && Math.abs(angle - nextAngle) > 2) {
						angle = nextAngle;
						dirty = true;
						drawMap();
						postInvalidate();
					} else {
						dirty = true;
						postInvalidate();
					}
				} else {
					dirty = true;
					postInvalidate();
				}
				gps.positionValid = false;
				continue;
			}
			// Between fixes, while following and before a speed has been shown, compass changes
			// turn the map, with a 32 ms pause after each such redraw.
			if (following && !speedShown) {
				int nextAngle = (int) gps.azimuth;
				if (gps.hasCompass && Math.abs(angle - nextAngle) > 2) {
					angle = nextAngle;
					dirty = true;
					drawMap();
					postInvalidate();
					try {
						Thread.sleep(32L);
					} catch (Exception e) {}
				}
			}
		}
		// Leaving resets the follow state and prevX, so animateRoute and drawing start unrotated.
		following = false;
		prevX = -1;
	}

	// returns the index of key among the first count sorted values, or -1
	private static int binarySearch(int[] values, int count, int key) {
		int notFound = -1;
		int high = count - 1;
		// A count of 0 returns -1 without reading values, so getEstimate may pass a null cell
		// array while its count is 0.
		if (count != 0) {
			int low = 0;
			while (low <= high) {
				// For five values with the key at index 3: middle 2, low becomes 3, middle 3
				// matches.
				int middle = (low + high) / 2;
				if (values[middle] == key) {
					return middle;
				}
				if (values[middle] > key) {
					high = middle - 1;
					continue;
				}
				low = middle + 1;
			}
			return notFound;
		}
		return notFound;
	}

	/**
	 * Leaves the nearest sampled point in targetX/targetY and its approxDistance in distance. Only
	 * sampled points are tested, so the result can be off by up to half a sample step.
	 */
	private final void findNearestAlongLine(final int fromX, final int fromY, final int lineX1, final int lineY1, final int lineX2,
			final int lineY2) {
		final int dX = lineX2 - lineX1;
		final int dY = lineY2 - lineY1;
		// 1000000 is the starting minimum; if every sample is at least that far, targetX/targetY
		// become 0,0 with distance 1000000.
		int minDistance = 1000000;
		int nearestX = 0;
		int nearestY = 0;
		if (dX == 0 && dY == 0) {
			targetX = lineX1;
			targetY = lineY1;
			distance = approxDistance(lineX1, lineY1, fromX, fromY);
		} else {
			// The segment is sampled at half its larger extent, at least once, end points
			// included. For dX 10 and dY 4 that is 6 samples, spaced 2 apart in x.
			int sampleCount = Math.max(Math.abs(dX), Math.abs(dY));
			sampleCount = Math.max(sampleCount >> 1, 1);
			for (int sampleIdx = 0; sampleIdx <= sampleCount; sampleIdx++) {
				// Each sample is computed from the start instead of accumulated, so rounding does
				// not build up and the last sample lands exactly on the end point.
				final int currentX = (lineX1 * sampleCount + dX * sampleIdx) / sampleCount;
				final int currentY = (lineY1 * sampleCount + dY * sampleIdx) / sampleCount;
				distance = approxDistance(currentX, currentY, fromX, fromY);
				if (minDistance > distance) {
					minDistance = distance;
					nearestX = currentX;
					nearestY = currentY;
				}
			}
			targetX = nearestX;
			targetY = nearestY;
			distance = minDistance;
		}
	}

	// draws currentName split into at most three lines, if every line fits into maxWidth
	private final void drawLabel(int x, int y, int maxWidth) {
		int screenX;
		int screenY;
		// While following, the anchor is rotated around the cursor first, like every other drawn
		// point.
		if (following) {
			rotatePoint(x, y);
			screenX = toScreenX(rotatedX);
			screenY = toScreenY(rotatedY);
		} else {
			screenX = toScreenX(x);
			screenY = toScreenY(y);
		}
		int length = currentName.length();
		int lineCount = 0;
		int start = 0;
		// Each space starts a new line, a space within the last two characters does not split, and
		// the third line takes all remaining text: 'NEW YORK CITY HALL' gives NEW, YORK and CITY
		// HALL.
		while (start < length && lineCount < 3) {
			lineCount++;
			int end = currentName.indexOf(32, start);
			if (end == -1) {
				end = length;
			}
			if (lineCount == 3) {
				labelLines[lineCount - 1] = currentName.substring(start);
			} else {
				labelLines[lineCount - 1] = currentName.substring(start, end);
			}
			if (end + 2 < length) {
				start = end + 1;
			} else {
				start = length;
			}
		}
		canvas.textPaint.setColor(canvas.areaLabelPaint.getColor());
		// Nothing is drawn when any line is wider than maxWidth. The last branch is reached only
		// for an empty name, where lineCount stays 0.
		if (lineCount == 1) {
			if (canvas.textPaint.measureText(labelLines[0]) <= maxWidth) {
				canvas.drawString(labelLines[0], screenX, screenY, 65);
			}
		} else if (lineCount == 2) {
			if (canvas.textPaint.measureText(labelLines[0]) <= maxWidth && canvas.textPaint.measureText(labelLines[1]) <= maxWidth) {
				canvas.drawString(labelLines[0], screenX, screenY, 65);
				canvas.drawString(labelLines[1], screenX, screenY + lineHeight, 65);
			}
		} else if (lineCount == 3) {
			if (canvas.textPaint.measureText(labelLines[0]) <= maxWidth && canvas.textPaint.measureText(labelLines[1]) <= maxWidth
					&& canvas.textPaint.measureText(labelLines[2]) <= maxWidth) {
				canvas.drawString(labelLines[0], screenX, screenY, 65);
				canvas.drawString(labelLines[1], screenX, lineHeight + screenY, 65);
				canvas.drawString(labelLines[2], screenX, screenY + lineHeight * 2, 65);
			}
		} else if (canvas.textPaint.measureText(currentName) <= maxWidth) {
			canvas.drawString(currentName, screenX, screenY, 65);
		}
	}

	// looks for a way that contains both points, preferring adjacent points
	private final boolean findWayBetween(int fromX, int fromY, int toX, int toY) {
		int pointIdx = 0;
		boolean result = true;
		// angle is set to 0 for the search and restored on every return path.
		int savedAngle = angle;
		angle = 0;
		distance = maxLinePoints;
		Enumeration enumeration = visibleLines.elements();
		short bestWay = 0;
		while (enumeration.hasMoreElements()) {
			short wayIndex = (Short) enumeration.nextElement();
			currentFeatureId = tile.lineCodes[wayIndex] % 200000000;
			loadWay(currentFeatureId);
			// Types 0, 1 and 5 are skipped here and in findNearestPoint, so only the other types
			// can carry a route leg.
			if (featureType == 0 || featureType == 1 || featureType == 5) {
				continue;
			}
			int foundTo = 0;
			int foundFrom = 0;
			// targetX and targetY hold the indexes of the from and to points; if a point appears
			// twice, the later index wins.
			for (int idx = 0; pointCount - idx > 0; idx++) {
				if (pointsX[idx] == fromX && pointsY[idx] == fromY) {
					targetX = idx;
					foundFrom = 1;
				}
				if (pointsX[idx] == toX && pointsY[idx] == toY) {
					targetY = idx;
					foundTo = 1;
				}
			}
			// a one-way way can only be followed forwards
			if (foundFrom == 0 || foundTo == 0 || oneWay == 1 && targetX > targetY) {
				continue;
			}
			// A way where the two points are neighbours is taken at once. Any other way only
			// becomes the fallback if its index gap is smaller than every gap seen so far, and it
			// must be below maxLinePoints, because distance starts at that value.
			if (Math.abs(targetX - targetY) != 1) {
				if (Math.abs(targetX - targetY) < distance) {
					distance = Math.abs(targetX - targetY);
					bestWay = wayIndex;
				}
				continue;
			}
			// A neighbour match copies the way's name into statusText and its id into bestLink,
			// while targetX/targetY stay point indexes for runRouteSearch to copy from.
			dirty = true;
			statusText = currentName;
			angle = savedAngle;
			bestLink = currentFeatureId;
			return result;
		}
		// bestWay is read only when a gap below maxLinePoints was recorded, so its initial 0 is
		// never used as a real candidate.
		if (distance < maxLinePoints) {
			// The fallback way is loaded again because later candidates overwrote pointsX/pointsY,
			// and the indexes are found again for it.
			currentFeatureId = tile.lineCodes[bestWay] % 200000000;
			loadWay(currentFeatureId);
			for (; pointCount - pointIdx > 0; pointIdx++) {
				if (pointsX[pointIdx] == fromX && pointsY[pointIdx] == fromY) {
					targetX = pointIdx;
				}
				if (pointsX[pointIdx] == toX && pointsY[pointIdx] == toY) {
					targetY = pointIdx;
				}
			}
			dirty = true;
			statusText = currentName;
			angle = savedAngle;
			bestLink = currentFeatureId;
		} else {
			angle = savedAngle;
			bestLink = -1;
			result = false;
		}
		return result;
	}

	/**
	 * Picks the visible place nearest to (x, y) by Manhattan distance and returns the int at the
	 * start of its 8-byte record in the current tile entry, which getEstimate's cell lists use as
	 * a node id. Returns -1 when no places are visible; a read error is only logged and also gives
	 * -1. Mode 1 also stores the place as endNodeX/endNodeY.
	 */
	private final int findNearestNode(int mode, int x, int y) {
		int linkId;
		if (visiblePlaces.size() == 0) {
			linkId = -1;
		} else {
			int minDistance = mapMaxX + mapMaxY;
			Enumeration enumeration = visiblePlaces.elements();
			int bestX = 0;
			short bestNode = 0;
			int bestY = 0;
			while (enumeration.hasMoreElements()) {
				short nodeIdx = (Short) enumeration.nextElement();
				loadNode(nodeIdx);
				int dx = Math.abs(nodeX - x);
				int nodeDistance = Math.abs(nodeY - y) + dx;
				if (minDistance > nodeDistance) {
					bestX = nodeX;
					bestY = nodeY;
					minDistance = nodeDistance;
					bestNode = nodeIdx;
				}
			}
			if (mode == 1) {
				endNodeX = bestX;
				endNodeY = bestY;
			}
			linkId = -1;
			try {
				DataInputStream stream = new DataInputStream(loader.openEntry(tileKey));
				// skip the 2-byte header and the 8-byte records before the node
				stream.readFully(readBuffer, 0, (bestNode << 3) + 2);
				linkId = stream.readInt();
				stream.close();
			} catch (Exception exception) {
				Log.e("mc11", exception.getMessage(), exception);
			}
		}
		return linkId;
	}

	// approximate distance (longer side plus half the shorter), scaled by estimateWeight percent
	private final int estimateDistance(int x1, int y1, int x2, int y2) {
		int dx = Math.abs(x1 - x2);
		int dy = Math.abs(y1 - y2);
		int halfShorter = Math.min(dx, dy) >> 1;
		// With dx 30, dy 10 and estimateWeight 150: (30 + 5) * 150 / 100 = 52.
		return (Math.max(dx, dy) + halfShorter) * estimateWeight / 100;
	}

    /**
     * Draws one spot at nodeX/nodeY from its code: code / 1024000 is the type and code % 1024000
     * the name id. At zoomLevel -2 only type 23 is drawn; below scale 2 only the name is drawn,
     * with a halo pass under it; otherwise an icon and, from scale 4 with showLabels, the name
     * below it.
     */
    private final void drawPointSymbol(int code) {
        featureType = (byte) (code / 1024000);
        if (zoomLevel != -2 || featureType == 23) {
            int x, y;
            if (following) {
                rotatePoint(nodeX, nodeY);
                x = toScreenX(rotatedX);
                y = toScreenY(rotatedY);
            } else {
                x = toScreenX(nodeX);
                y = toScreenY(nodeY);
            }
            if (scale < 2) {
                currentName = getLabel(code % 1024000);
                // Subtracting 0x1000000 from a colour between 0 and 0xFFFFFF gives the same int as
                // setting its top byte to 0xFF, so the text is drawn opaque.
                canvas.textPaint.setColor(colors[8] - 0x1000000);
                canvas.textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.haloPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(currentName, x, y, canvas.haloPaint);
                canvas.drawText(currentName, x, y, canvas.textPaint);
            } else {
                Rect rectIcon = new Rect(x - placeWidth / 2, y - placeWidth / 2, x + placeWidth / 2, y + placeWidth / 2);
                // Types below 23 pick a row of placeBitmap by type; higher types use the spot's
                // icon kind as the row of place2Bitmap, with -1 falling back to row 23 of
                // placeBitmap.
                if (featureType < 23) {
                    // Icons sit in a vertical strip of placeWidth-sized cells, and the feature type
                    // picks the row.
                    Rect rect2Icon = new Rect(0, placeWidth * featureType, placeWidth, placeWidth * (featureType + 1));
                    canvas.drawBitmap(placeBitmap, rect2Icon, rectIcon, null);
                } else if (icon == -1) {
                    Rect rect2Icon = new Rect(0, placeWidth * 23, placeWidth, placeWidth * 24);
                    canvas.drawBitmap(placeBitmap, rect2Icon, rectIcon, null);
                } else {
                    Rect rect2Icon = new Rect(0, placeWidth * icon, placeWidth, placeWidth * (icon + 1));
                    canvas.drawBitmap(place2Bitmap, rect2Icon, rectIcon, null);
                }
                // The label starts one text line below the icon's lower edge.
                y += placeWidth / 2 + lineHeight;
                if (showLabels && scale >= 4) {
                    currentName = getLabel(code % 1024000);
                    if (currentName.length() == 0) return;
                    int linesCount = 0;
                    int nameLength = currentName.length();
                    int start = 0;
                    // Split the label at spaces into at most three lines
                    while (start < nameLength && linesCount < 3) {
                        ++linesCount;
                        int end = currentName.indexOf(32, start);
                        if (end == -1) {
                            end = nameLength;
                        }
                        if (linesCount == 3) {
                            labelLines[linesCount - 1] = currentName.substring(start);
                        } else {
                            labelLines[linesCount - 1] = currentName.substring(start, end);
                        }
                        if (end + 2 < nameLength) {
                            start = end + 1;
                            continue;
                        }
                        start = nameLength;
                    }
                    canvas.textPaint.setColor(colors[8] - 0x1000000);
                    if (linesCount == 1) {
                        canvas.drawString(labelLines[0], x, y, 65);
                    } else if (linesCount == 2) {
                        canvas.drawString(labelLines[0], x, y, 65);
                        canvas.drawString(labelLines[1], x, y + lineHeight, 65);
                    } else if (linesCount == 3) {
                        canvas.drawString(labelLines[0], x, y, 65);
                        canvas.drawString(labelLines[1], x, y + lineHeight, 65);
                        canvas.drawString(labelLines[2], x, y + lineHeight * 2, 65);
                    } else {
                        canvas.drawString(currentName, x, y, 65);
                    }
                }

            }
        }
    }

    /**
     * Distance without square roots: the longer side plus half the shorter, so dx 30 and dy 40
     * give 40 + 15 = 55, against a true 50. Results are never below the true distance.
     */
    static int approxDistance(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        int halfShorter = Math.min(dx, dy) >> 1;
        int longer = Math.max(dx, dy);
        return halfShorter + longer;
    }

    private final void loadNode(int pointIndex) {
        // lengths packs type * 2900 + x, so 5805 gives type 2 and x 5.
        nodeX = tileOriginX + tile.placeTypeX[pointIndex] % 2900;
        nodeY = tileOriginY + tile.placeY[pointIndex];
        featureType = (byte) (tile.placeTypeX[pointIndex] / 2900);
    }

    /**
     * Puts world point (x, y) at the screen centre and moves the cursor there: sx - scrollX is
     * viewWidth / 2 and scrollY - sy is height / 2. The tile is reloaded because the scroll
     * changed.
     */
    public final void centerOn(int x, int y) {
        int sx = scaleDistance(x);
        int sy = scaleDistanceY(y);
        int left = sx - (viewWidth >> 1);
        int top = (height >> 1) + sy;
        scrollX = left;
        scrollY = top;
        cursorX = sx - scrollX;
        cursorY = scrollY - sy;
        loadTile();
    }

    /**
     * Searches visible lines for the segment closest to screen point (cx, cy), accepting only
     * distances below maxDist. On success found is set, targetX/targetY hold the nearest point in
     * screen pixels, distance its distance, and statusText and bestLink the line.
     */
    private final void findBestLink(int cx, int cy, int maxDist) {
        short lineIndex;

        found = false;
        bestLink = -1;
        Enumeration lines = visibleLines.elements();
        int bestX = 0;
        int bestY = 0;
        while (lines.hasMoreElements()) {
            lineIndex = (Short) lines.nextElement();
            int x1 = toScreenX(tileOriginX + tile.lineMinX[lineIndex]);
            int y1 = toScreenY(tileOriginY + tile.lineMinY[lineIndex]);
            int x2 = toScreenX(tileOriginX + tile.lineMaxX[lineIndex]);
            int y2 = toScreenY(tileOriginY + tile.lineMaxY[lineIndex]);
            // Only lines whose bounding box is near the point
            if (cx - 25 - x2 < 0 && x1 - cx - 25 < 0 && y2 - cy - 25 < 0 && cy - 25 - y1 < 0) {
                // The line code modulo 200000000 is the path id passed to loadWay.
                currentFeatureId = tile.lineCodes[lineIndex] % 200000000;
                loadWay(currentFeatureId);
                // Each segment whose ends are not both far off one side of the point is sampled;
                // the others are skipped.
                for (int seg = 0; pointCount - 1 - seg > 0; seg++) {
                    int sx1 = toScreenX(pointsX[seg]);
                    int sy1 = toScreenY(pointsY[seg]);
                    int sx2 = toScreenX(pointsX[seg + 1]);
                    int sy2 = toScreenY(pointsY[seg + 1]);
                    if ((cx - 25 - sx1 < 0 || cx - 25 - sx2 < 0) && (sx1 - cx - 25 < 0 || sx2 - cx - 25 < 0)
                            && (sy1 - cy - 25 < 0 || sy2 - cy - 20 < 0) && (cy - 25 - sy1 < 0 || cy - 25 - sy2 < 0)) {
                        findNearestAlongLine(cx, cy, sx1, sy1, sx2, sy2);
                        // maxDist shrinks to each better distance, so a later segment has to beat
                        // the best so far.
                        if (maxDist - distance > 0) {
                            maxDist = distance;
                            found = true;
                            statusText = currentName;
                            bestLink = currentFeatureId;
                            bestX = targetX;
                            bestY = targetY;
                        }
                    }
                }
            }
        }

        if (found) {
            targetX = bestX;
            targetY = bestY;
            distance = maxDist;
            // With a destination set, infoText is cleared so onDraw fills it with the remaining
            // distance on this frame.
            if (endX != -1) {
                infoText = "";
            }
        }
    }

    /**
     * Sine lookup for an angle in degrees, using the quarter-wave table.
     */
    private final int sinOf(int degrees) {
        // Folds an angle from -360 to 360 into the first quadrant: 150 reads sinTable[30], 200
        // gives -sinTable[20], and -30 becomes 330 and gives -sinTable[30]. Angles outside that
        // range are not folded.
        int deg = degrees;
        if (deg < 0) deg += 360;
        return 90 < deg && deg <= 180 ? sinTable[180 - deg] : (180 < deg && deg <= 270 ? -sinTable[deg - 180] : (270 < deg && deg <= 360 ? -sinTable[360 - deg] : sinTable[deg]));
    }

    /**
     * Rotates a world point around the world point under the cursor by angle degrees into
     * rotatedX/rotatedY, dividing the table products by 10000. Angles 0 and 360 copy the point
     * unchanged.
     */
    private final void rotatePoint(int x, int y) {
        if (angle == 0 || angle == 360) {
            rotatedX = x;
            rotatedY = y;
            return;
        }
        int pivotX = toWorldX(cursorX);
        int pivotY = toWorldY(cursorY);
        int dx = x - pivotX;
        int dy = y - pivotY;
        int x2 = (cosOf(angle) * dx - sinOf(angle) * dy) / 10000;
        int y2 = (dx * sinOf(angle) + dy * cosOf(angle)) / 10000;
        rotatedX = pivotX + x2;
        rotatedY = pivotY + y2;
    }

    /**
     * Reads every r/<block> entry into flat edge arrays so loadNodeEdges can skip the chunk
     * buffers. Returns false when there are no nodes, when a map bound is 4192000 or more, or when
     * memory runs out, in which case the arrays are released again.
     */
    private final boolean loadEdgeCache() {
        boolean loaded;
        if (nodeCount <= 0) {
            loaded = false;
        } else if (mapMaxX < 4192000 && mapMaxY < 4192000) {
            try {
                nodeEstimates = new short[nodeCount];
                blockEdgeStarts = new int[nodeCount / 2048 + 1];
                nodeEdgeOffsets = new short[nodeCount];
                edgeTargets = new int[edgeCount];
                edgeCosts = new short[edgeCount];
                try {
                    int blockCount = nodeCount / 2048;
                    int edge = 0;
                    // Full blocks of 2048 nodes each
                    for (int block = 0; block < blockCount; block++) {
                        blockEdgeStarts[block] = edge;
                        // Each entry starts with a length stored biased by 32767 and skipped over;
                        // the node records follow, one count byte and then the edges.
                        DataInputStream stream = new DataInputStream(loader.openEntry("r/" + Integer.toString(block)));
                        // Skip the length-prefixed leading section
                        stream.readFully(readBuffer, 0, stream.readShort() + 32767);
                        for (int node = block * 2048; node < (block + 1) * 2048; node++) {
                            // Edge offsets are kept relative to the block start in a short, so the
                            // edges of one 2048-node block must fit in 32767; a node's first edge
                            // is blockEdgeStarts[node / 2048] + nodeEdgeOffsets[node].
                            nodeEdgeOffsets[node] = (short) (edge - blockEdgeStarts[block]);
                            pointCount = stream.readByte();
                            if (pointCount < 0) {
                                // Negative count: targets stored as absolute ints
                                pointCount = (byte) -pointCount;
                                for (int n = 0; n < pointCount; n++) {
                                    edgeTargets[edge] = stream.readInt();
                                    edgeCosts[edge] = stream.readShort();
                                    edge++;
                                }
                            } else {
                                // Targets stored as short offsets from the node
                                for (int n = 0; n < pointCount; n++) {
                                    edgeTargets[edge] = stream.readShort() + node;
                                    edgeCosts[edge] = stream.readShort();
                                    edge++;
                                }
                            }
                        }
                        stream.close();
                    }
                    // Last, partial block
                    blockEdgeStarts[blockCount] = edge;
                    DataInputStream stream = new DataInputStream(loader.openEntry("r/" + Integer.toString(blockCount)));
                    stream.readFully(readBuffer, 0, stream.readShort() + 32767);
                    for (int node = blockCount * 2048; node < nodeCount; node++) {
                        nodeEdgeOffsets[node] = (short) (edge - blockEdgeStarts[blockCount]);
                        pointCount = stream.readByte();
                        if (pointCount < 0) {
                            pointCount = (byte) -pointCount;
                            for (int n = 0; n < pointCount; n++) {
                                edgeTargets[edge] = stream.readInt();
                                edgeCosts[edge] = stream.readShort();
                                edge++;
                            }
                        } else {
                            for (int n = 0; n < pointCount; n++) {
                                edgeTargets[edge] = stream.readShort() + node;
                                edgeCosts[edge] = stream.readShort();
                                edge++;
                            }
                        }
                    }
                    stream.close();
                } catch (Exception ex) {
                    Log.e("mc4", ex.getMessage(), ex);
                }
                loaded = true;
            } catch (OutOfMemoryError outOfMemory) {
                nodeEstimates = null;
                blockEdgeStarts = null;
                nodeEdgeOffsets = null;
                edgeTargets = null;
                edgeCosts = null;
                System.gc();
                loaded = false;
            }
        } else {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Cosine lookup for an angle in degrees, using the quarter-wave table.
     */
    private final int cosOf(int degrees) {
        // Same folding as sinOf with the cosine signs: 120 gives -cosTable[60] and 300 gives
        // cosTable[60].
        int deg = degrees;
        if (deg < 0) deg += 360;
        return 90 < deg && deg <= 180 ? -cosTable[180 - deg] : (180 < deg && deg <= 270 ? -cosTable[deg - 180] : (270 < deg && deg <= 360 ? cosTable[360 - deg] : cosTable[deg]));
    }

    /**
     * Finds the tile holding the world point at the top-left of the screen and, when its key
     * differs from tileKey, reads that tile entry and empties the visible lists. Keys read letter,
     * row % 10, '/', row, '.', column, so row 23 and column 7 give 's3/23.7'. Features are drawn
     * only from this one tile.
     */
    private final void loadTile() {
        int mapX = unscaleDistance(scrollX);
        int mapY = unscaleDistanceY(scrollY);
        String key;
        if (scale < 2) {
            // Below scale 2, tiles span ten times the grid and use "z" keys; otherwise "s" keys,
            // so cellWidth 100 and mapX 2345 give column 23.
            int col = mapX / (cellWidth * 10);
            int row = mapY / (cellHeight * 10);
            key = new StringBuffer().append("z").append(row % 10).append("/").append(row).append(".").append(col).toString();
            tileOriginX = col * cellWidth * 10;
            tileOriginY = row * cellHeight * 10;
        } else {
            int col = mapX / cellWidth;
            int row = mapY / cellHeight;
            key = new StringBuffer().append("s").append(row % 10).append("/").append(row).append(".").append(col).toString();
            tileOriginX = col * cellWidth;
            tileOriginY = row * cellHeight;
        }
        if (!tileKey.equalsIgnoreCase(key)) {
            tileKey = key;
            // Counts are zeroed before reading, so a missing entry leaves an empty tile instead of
            // the previous one.
            tile.placeCount = 0;
            tile.spotCount = 0;
            tile.lineCount = 0;
            tile.areaCount = 0;
            try {
                DataInputStream stream = new DataInputStream(loader.openEntry(tileKey));
                tile.placeCount = stream.readShort();
                short places = tile.placeCount;
                for (int i = 0; i < places; i++) {
                    // The int of each place record is skipped here; findNearestNode and
                    // getEstimate read it from the same entry when needed.
                    stream.readInt();
                    tile.placeTypeX[i] = stream.readShort();
                    tile.placeY[i] = stream.readShort();
                }
                tile.spotCount = stream.readShort();
                tile.lineCount = stream.readShort();
                tile.areaCount = stream.readShort();
                // Records are 9 bytes per spot and 12 bytes per line or area: a box of four
                // shorts, or x and y, then an int code, plus a kind byte for spots.
                short spots = tile.spotCount;
                for (int i = 0; i < spots; i++) {
                    tile.spotX[i] = stream.readShort();
                    tile.spotY[i] = stream.readShort();
                    tile.spotCodes[i] = stream.readInt();
                    tile.spotKinds[i] = stream.readByte();
                }
                short lines = tile.lineCount;
                for (int i = 0; i < lines; i++) {
                    tile.lineMinX[i] = stream.readShort();
                    tile.lineMinY[i] = stream.readShort();
                    tile.lineMaxX[i] = stream.readShort();
                    tile.lineMaxY[i] = stream.readShort();
                    tile.lineCodes[i] = stream.readInt();
                }
                short polygons = tile.areaCount;
                for (int i = 0; i < polygons; i++) {
                    tile.areaMinX[i] = stream.readShort();
                    tile.areaMinY[i] = stream.readShort();
                    tile.areaMaxX[i] = stream.readShort();
                    tile.areaMaxY[i] = stream.readShort();
                    tile.areaCodes[i] = stream.readInt();
                }
                stream.close();
            } catch (Exception ex) {
                Log.e("mc17", ex.getMessage(), ex);
            }
            // The visible lists hold indexes into the old tile, so they are emptied together with
            // it.
            visibleSpots.removeAllElements();
            visiblePlaces.removeAllElements();
            visibleLines.removeAllElements();
            labeledLines.removeAllElements();
            visibleAreas.removeAllElements();
            labeledAreas.removeAllElements();
        }
    }

    /**
     * Finds, among the points of visible lines of types other than 0, 1 and 5, the one nearest (x,
     * y) by Manhattan distance and leaves it in nodeX/nodeY. runRouteSearch uses it in world units
     * to snap the start and end to a line point.
     */
    private final void findNearestPoint(int x, int y) {
        int pointX, pointY;
        // This starts above any Manhattan distance inside the map, and nodeX/nodeY stay -1 if no
        // point qualifies.
        int bestDistance = mapMaxX + mapMaxY;
        nodeX = -1;
        nodeY = -1;
        Enumeration lines = visibleLines.elements();

        while (lines.hasMoreElements()) {
            short lineIndex = (Short) lines.nextElement();
            currentFeatureId = tile.lineCodes[lineIndex] % 200000000;
            loadWay(currentFeatureId);

            if (featureType == 0 || featureType == 1 || featureType == 5) continue;

            for (int k = 0; pointCount - k > 0; k++) {
                pointX = pointsX[k];
                pointY = pointsY[k];
                if (bestDistance <= Math.abs(pointX - x) + Math.abs(pointY - y)) continue;
                bestDistance = Math.abs(pointX - x) + Math.abs(pointY - y);
                nodeX = pointX;
                nodeY = pointY;
            }
        }
    }

    private final int toScreenX(int worldX) {
        // The world-to-screen factor is scale/8, scale/16 or scale/32 by zoomLevel 0, -1 or other,
        // and scrollX is in screen pixels; scale 4, worldX 1000 and scrollX 100 give (4000 - 800) / 8
        // = 400.
        return zoomLevel == 0 ? (scale * worldX - scrollX * 8) / 8 : (zoomLevel == -1 ? (scale * worldX - scrollX * 16) / 16 : (scale * worldX - scrollX * 32) / 32);
    }

    /**
     * Rotates the first pointCount points in place; the unrotated values are lost, so the caller
     * must reload them to use them again.
     */
    private final void rotatePoints() {
        if (angle != 0) {
            for (short k = 0; pointCount - k > 0; k++) {
                rotatePoint(pointsX[k], pointsY[k]);
                pointsX[k] = rotatedX;
                pointsY[k] = rotatedY;
            }
        }
    }

    /**
     * Pushes an entry onto the binary min-heap kept in pointsX/pointsY, ordered by pointsY.
     */
    private final void heapPush(int key, int cost) {
        int t;

        // The heap shares pointsX/pointsY with path data and overwrites it, so heapSize must stay
        // below their length.
        this.heapSize++;
        pointsX[this.heapSize] = key;
        pointsY[this.heapSize] = cost;

        // Sift up: an equal key also moves above its parent.
        for (int k = this.heapSize; k != 1 && pointsY[k] <= pointsY[k >> 1]; k >>= 1) {
            t = pointsX[k >> 1];
            pointsX[k >> 1] = pointsX[k];
            pointsX[k] = t;
            t = pointsY[k >> 1];
            pointsY[k >> 1] = pointsY[k];
            pointsY[k] = t;
        }
    }

    /**
     * Mirror of toScreenX with y flipped, so a larger world y is higher on screen: scale 4, y 1000
     * and scrollY 600 at zoomLevel 0 give (4800 - 4000) / 8 = 100.
     */
    private final int toScreenY(int x) {
        return zoomLevel == 0 ? (scrollY * 8 - scale * x) / 8 : (zoomLevel == -1 ? (scrollY * 16 - scale * x) / 16 : (scrollY * 32 - scale * x) / 32);
    }

	// Draws the route, works out the next turn while following it, and draws the via-point markers.
	private final void drawRoute() {
		// route.pointCount is the point count of the current line; when it is 0 no route line is drawn.
		if (this.route.pointCount > 0) {
			int screenMinX = this.toScreenX(this.routeMinX);
			int screenMinY = this.toScreenY(this.routeMinY);
			int screenMaxX = this.toScreenX(this.routeMaxX);
			int screenMaxY = this.toScreenY(this.routeMaxY);
			// The whole route is skipped unless its screen box overlaps the view.
			if (screenMaxX > 0 && screenMinX - this.viewWidth < 0 && screenMaxY - this.height < 0 && screenMinY > 0) {
				this.pointCount = this.route.pointCount;
				// The route is copied into the work buffers, so rotation and turn detection never
				// change route.xs and route.ys.
				System.arraycopy(this.route.xs, 0, this.pointsX, 0, this.pointCount);
				System.arraycopy(this.route.ys, 0, this.pointsY, 0, this.pointCount);
				if (this.following) {
					this.rotatePoints();
					if (this.pointCount == 0) {
						this.arrowState = -3;
					} else {
						// Turn detection looks for a segment whose two points bracket the cursor
						// in both axes, in stored order, and that passes within 3 units of it.
						int worldX = this.toWorldX(this.cursorX);
						int worldY = this.toWorldY(this.cursorY);
						this.arrowState = -3;
						if (this.routeMinX <= worldX && worldX <= this.routeMaxX && this.routeMinY <= worldY && worldY <= this.routeMaxY) {
							int segment;
							for (segment = 0; this.pointCount - 1 - segment > 0; segment++) {
								if (this.pointsX[segment] <= worldX && worldX <= this.pointsX[segment + 1]
										&& this.pointsY[segment] <= worldY && worldY <= this.pointsY[segment + 1]) {
									this.findNearestAlongLine(worldX, worldY, this.pointsX[segment], this.pointsY[segment],
											this.pointsX[segment + 1], this.pointsY[segment + 1]);
									if (this.distance <= 3) {
										this.arrowState = 0;
										break;
									}
								}
							}
							if (this.arrowState != -3) {
								this.arrowState = -3;
								// Find where the current route leg ends.
								int segmentEnd = segment + 1;
								int routeIndex = 0;
								while (routeIndex < this.routeNodeCount) {
									// routeNodes is searched for segment + 1. The entry after it
									// ends the leg, or the last point if it is the last. With no
									// match no arrow is shown.
									if (segment + 1 != this.routeNodes[routeIndex]) {
										routeIndex++;
										continue;
									}
									if (routeIndex + 1 < this.routeNodeCount) {
										routeIndex++;
										segmentEnd = this.routeNodes[routeIndex];
									} else {
										segmentEnd = this.pointCount - 1;
									}
									this.arrowState = 0;
									break;
								}
								if (this.arrowState != -3) {
									// No arrow is shown unless the cursor is within 50 units of
									// the segment's far point, compared squared against 2500.
									int toNextX = worldX - this.pointsX[segment + 1];
									int toNextY = worldY - this.pointsY[segment + 1];
									if (toNextX * toNextX + toNextY * toNextY > 2500) {
										this.arrowState = -3;
									} else {
										// The look-ahead point that judges the turn lies two or
										// three points past the segment end and not past the leg
										// end; when the next point ends the leg and is within 20
										// units (400 squared), it looks one or two points further.
										int lookAhead = segment + 2;
										if (segment + 2 == segmentEnd) {
											int legX = this.pointsX[segment + 1] - this.pointsX[segment + 2];
											int legY = this.pointsY[segment + 1] - this.pointsY[segment + 2];
											if (legX * legX + legY * legY > 400) {
												lookAhead = segment + 2;
											} else if (segment + 4 < this.pointCount) {
												lookAhead = segment + 4;
											} else {
												lookAhead = segment + 3;
											}
										} else if (segment + 4 < this.pointCount) {
											for (; lookAhead < segmentEnd && lookAhead < segment + 4; lookAhead++) {}
										} else {
											for (; lookAhead < segmentEnd && lookAhead < segment + 3; lookAhead++) {}
										}
										// Near the end of the line there may be no point that far
										// ahead; the last point is looked at instead.
										lookAhead = Math.min(lookAhead, this.pointCount - 1);
										// A look-ahead point not above the turn point means a
										// sharp turn, whose side gives -2 or 2; an equal x keeps
										// the 0 set above.
										if (this.pointsY[lookAhead] <= this.pointsY[segment + 1]) {
											if (this.pointsX[lookAhead] < this.pointsX[segment + 1]) {
												this.arrowState = -2;
											} else if (this.pointsX[lookAhead] > this.pointsX[segment + 1]) {
												this.arrowState = 2;
											}
										} else {
											int dx = this.pointsX[lookAhead] - this.pointsX[segment + 1];
											int dy = this.pointsY[lookAhead] - this.pointsY[segment + 1];
											// Otherwise |dx| / dy times 10000 is matched against
											// angleThresholds to get an angle index from 0 to 90.
											// Up to 20 counts as straight, 21 to 55 as a turn (1
											// or -1) and above 55 as a sharp turn (2 or -2), the
											// sign taken from dx.
											int slope = Math.abs(dx) * 10000 / dy;
											int angleIndex;
											for (angleIndex = 0; angleIndex < 90
													&& (this.angleThresholds[angleIndex] > slope || slope > this.angleThresholds[angleIndex + 1]); angleIndex++) {}
											if (dx != 0 && angleIndex > 20) {
												if (angleIndex <= 55) {
													if (dx > 0) {
														this.arrowState = 1;
													} else if (dx < 0) {
														this.arrowState = -1;
													}
												} else if (angleIndex > 55) {
													if (dx > 0) {
														this.arrowState = 2;
													} else if (dx < 0) {
														this.arrowState = -2;
													}
												}
											} else {
												this.arrowState = 0;
											}
										}
										// nearTurn asks drawTurnIcons to play the sound for the
										// arrow shown.
										this.nearTurn = Math.abs(worldX - this.pointsX[segment + 1]) <= 20
												&& Math.abs(worldY - this.pointsY[segment + 1]) <= 20;
									}
								}
							}
						}
					}
				}
				// Subtracting 16777216 from a colour between 0 and 0xFFFFFF sets its top byte to
				// 0xFF, so the route is drawn opaque; every colors entry must stay in that range.
				this.canvas.textPaint.setColor(this.colors[10] - 16777216);
				for (int index = 0; this.pointCount - 1 - index > 0; index++) {
					int fromX = this.toScreenX(this.pointsX[index]);
					int fromY = this.toScreenY(this.pointsY[index]);
					int toX = this.toScreenX(this.pointsX[index + 1]);
					int toY = this.toScreenY(this.pointsY[index + 1]);
					if ((fromX > 0 || toX > 0) && (fromX - this.viewWidth < 0 || toX - this.viewWidth < 0)
							&& (fromY - this.height < 0 || toY - this.height < 0) && (fromY > 0 || toY > 0)) {
						// The route is drawn thick, up to 16 px, while following a searched route,
						// and 2 px otherwise.
						if (this.routeNodeCount > 0 && this.following) {
							this.canvas.textPaint.setStrokeWidth(Math.min(this.scale + 2, 16));
						} else {
							this.canvas.textPaint.setStrokeWidth(2.0F);
						}
						this.canvas.drawLine(fromX, fromY, toX, toY);
					}
				}
			}
		}
		this.canvas.textPaint.setStrokeWidth(1.0F);
		// Via markers start at slot 2; slots 0 and 1 are the start and end flags.
		if (this.markerCount > 2) {
			// The marker bitmap is decoded on every call.
			Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.raw.ic_menu_myplaces);
			for (int marker = 2; marker < this.markerCount; marker++) {
				int markerX = this.itemX[marker];
				int markerY = this.itemY[marker];
				// Markers lying on the start or end are left to the flags drawn by drawTurnIcons.
				if ((markerX != this.startX || markerY != this.startY) && (markerX != this.endX || markerY != this.endY)) {
					int screenX;
					int screenY;
					if (this.following) {
						this.rotatePoint(markerX, markerY);
						screenX = this.toScreenX(this.rotatedX);
						screenY = this.toScreenY(this.rotatedY);
					} else {
						screenX = this.toScreenX(this.itemX[marker]);
						screenY = this.toScreenY(this.itemY[marker]);
					}
					if (screenX >= 0 && screenX - this.viewWidth <= 0 && screenY - this.height <= 0 && screenY >= 0) {
						this.canvas.drawImage(bitmap, screenX - 5, screenY - 15, 3);
					}
				}
			}
		}
	}

	// Lowers the heap key of a node and moves it up the heap.
	private final void decreaseKey(int key, int cost) {
		// The heap lives in pointsX (node keys) and pointsY (priorities), 1-based, with the parent of
		// p at p >> 1, so a route search overwrites the route point buffers. If key is absent the
		// scan stops at heapSize + 1.
		int position;
		for (position = 1; position <= this.heapSize && this.pointsX[position] != key; position++) {}
		// The new cost is written first, then the entry moves up while it is not larger than its
		// parent.
		this.pointsY[position] = cost;
		// Sift up as in heapPush, swapping keys and costs together.
		for (; position != 1 && this.pointsY[position] <= this.pointsY[position >> 1]; position >>= 1) {
			int swapKey = this.pointsX[position >> 1];
			this.pointsX[position >> 1] = this.pointsX[position];
			this.pointsX[position] = swapKey;
			int swapCost = this.pointsY[position >> 1];
			this.pointsY[position >> 1] = this.pointsY[position];
			this.pointsY[position] = swapCost;
		}
	}

	private final int scaleDistance(int value) {
		return this.zoomLevel == 0 ? this.scale * value / 8
				: this.zoomLevel == -1 ? this.scale * value / 16 : this.scale * value / 32;
	}

	private final void drawCompass() {
		// The compass sits at the top right, inset by lineHeight * 2. A new rotated bitmap is built
		// on every call.
		int x = this.viewWidth - this.compassBitmap.getWidth() / 2 - this.lineHeight * 2;
		int y = this.compassBitmap.getHeight() / 2 + this.lineHeight * 2;
		// Rotating by -angle turns the compass against the map rotation.
		this.compassMatrix.setRotate(-this.angle);
		Bitmap bitmap = Bitmap.createBitmap(this.compassBitmap, 0, 0, this.compassBitmap.getWidth(),
				this.compassBitmap.getHeight(), this.compassMatrix, true);
		this.canvas.drawImage(bitmap, x, y, 3);
	}

	// Best-first route search; each open entry holds {cost, cost + estimate, node path...}.
	private final boolean findRoute(int startNode, int endNode) {
		// Entry layout: [0] cost so far, [1] cost plus the getEstimate value, [2..] nodes
		// from startNode on. open is keyed by node; the heap orders by [1], so its top pointsX[1] is
		// expanded next.
		Hashtable open = new Hashtable();
		Hashtable closed = new Hashtable();
		// Returns true when endNode is taken off the heap, with routeNodes holding the path from
		// startNode. Returns false when cancelled, when no open node is left (message 24) or when
		// the path reaches 1023 nodes.
		this.routeNodeCount = 0;
		this.heapSize = 0;
		int[] startEntry = new int[3];
		int length = startEntry.length;
		startEntry[0] = 0;
		startEntry[1] = startEntry[0] + this.getEstimate(startNode);
		startEntry[length - 1] = startNode;
		open.put(new Integer(startNode), startEntry);
		this.heapPush(startNode, startEntry[1]);
		while (!open.isEmpty()) {
			// stopRequested is checked once per expansion, so setting it cancels the search between
			// nodes.
			if (!this.stopRequested) {
				int node = this.pointsX[1];
				Integer nodeKey = new Integer(node);
				int[] entry = (int[]) open.get(nodeKey);
				int entryLength = entry.length;
				int estimate = entry[1];
				// The goal is tested when a node is taken off the heap, not when it is first
				// reached.
				if (node - endNode == 0) {
					this.routeNodeCount = 0;
					// The cell estimates are freed on success and on cancellation, so the next
					// search reads its cells again.
					this.cellNodeIds = null;
					this.cellEstimates = null;
					this.cellNodeCount = 0;
					for (int index = 2; index < entryLength; index++) {
						this.routeNodes[this.routeNodeCount] = entry[index];
						this.routeNodeCount++;
						// routeNodes has 1025 slots; a path reaching 1023 nodes aborts with message
						// 18 and no route.
						if (1023 - this.routeNodeCount == 0) {
							this.routeNodeCount = 0;
							this.route.resumeIndex = 0;
							this.statusText = this.getMessage(18);
							this.distance = 0;
							return false;
						}
					}
					this.distance = approxDistance(this.startX, this.startY, this.endX, this.endY);
					// Unless allowLongRoute, a straight-line span over 5000 leaves routeNodeCount at
					// 0, while the method still returns true.
					if (!this.allowLongRoute && this.distance > 5000) {
						this.routeNodeCount = 0;
						this.route.resumeIndex = 0;
					}
					// In mode 1 the cost is shown as estimate / 3600 and estimate / 60 % 60 with a
					// colon, so 4320 gives 1:12.
					if (this.routeType == 1) {
						this.statusText = this.getMessage(19);
						this.infoText = this.getMessage(20) + Integer.toString(estimate / 3600) + ":"
								+ Integer.toString(estimate / 60 % 60) + this.getMessage(21);
					} else {
						this.statusText = this.getMessage(22);
						this.infoText = this.getMessage(23) + this.formatDistance(estimate);
					}
					this.distance = estimate;
					return true;
				}
				open.remove(nodeKey);
				this.heapPop();
				// closed only needs presence; the stored value is never read back.
				closed.put(nodeKey, new Integer(estimate));
				this.loadNodeEdges(node);
				for (int edge = 0; this.pointCount - edge > 0; edge++) {
					int neighbor = this.neighborIds[edge];
					// A neighbour equal to the node before this one on the path is skipped, as is
					// any closed node.
					if ((entryLength <= 3 || entry[entryLength - 2] - neighbor != 0)
							&& closed.get(new Integer(neighbor)) == null) {
						int baseCost = entry[0];
						short rawCost = this.neighborCosts[edge];
						int edgeLength;
						int divisor;
						// A negative stored cost marks divisor 20 instead of 10, and lengths above
						// 20000 count each unit past 20000 eight times: 20100 becomes 20800.
						if (rawCost < 0) {
							edgeLength = -rawCost;
							divisor = 20;
						} else {
							edgeLength = rawCost;
							divisor = 10;
						}
						if (edgeLength > 20000) {
							edgeLength -= 20000;
							edgeLength = (edgeLength << 3) + 20000;
						}
						if (this.routeType == 1) {
							// In mode 1 this is length / divisor plus edgePenalty per edge:
							// (300 + 5 * 10) / 10 = 35.
							edgeLength = (edgeLength + this.edgePenalty * divisor) / divisor;
						}
						int newCost = baseCost + edgeLength;
						int[] existing = (int[]) open.get(new Integer(neighbor));
						if (existing == null) {
							// Each open entry carries its own copy of the whole path, so memory
							// grows with path length times the number of open nodes.
							int[] newEntry = new int[entryLength + 1];
							System.arraycopy(entry, 0, newEntry, 0, entryLength);
							newEntry[entryLength] = neighbor;
							newEntry[0] = newCost;
							newEntry[1] = newCost + this.getEstimate(neighbor);
							open.put(new Integer(neighbor), newEntry);
							this.heapPush(neighbor, newEntry[1]);
						} else if (newCost < existing[0]) {
							// A cheaper path replaces the entry and moves the node up the heap; a
							// path that is not cheaper is ignored.
							int[] newEntry = new int[entryLength + 1];
							System.arraycopy(entry, 0, newEntry, 0, entryLength);
							newEntry[entryLength] = neighbor;
							newEntry[0] = newCost;
							newEntry[1] = newCost + this.getEstimate(neighbor);
							open.remove(new Integer(neighbor));
							open.put(new Integer(neighbor), newEntry);
							this.decreaseKey(neighbor, newEntry[1]);
						}
					}
				}
				continue;
			}
			// Search was cancelled.
			this.cellNodeIds = null;
			this.cellEstimates = null;
			this.cellNodeCount = 0;
			return false;
		}
		this.statusText = this.getMessage(24);
		this.distance = 0;
		return false;
	}

	private final int scaleDistanceY(int value) {
		return this.zoomLevel == 0 ? this.scale * value / 8
				: this.zoomLevel == -1 ? this.scale * value / 16 : this.scale * value / 32;
	}

	/**
	 * Distance from the cursor's world point to the destination, formatted by formatDistance. It
	 * also sets infoBottomText to distance / 36000 and distance / 600 % 60 with a colon, so 90000
	 * gives 2:30.
	 */
	private final String formatRemaining(int destX, int destY) {
		this.distance = approxDistance(this.toWorldX(this.cursorX), this.toWorldY(this.cursorY), destX, destY);
		this.infoBottomText = Integer.toString(this.distance / 36000) + ":" + Integer.toString(this.distance / 600 % 60)
				+ this.timeSuffix;
		return this.formatDistance(this.distance);
	}

	// Draws the turn arrow, the start and end flags, and a pointer toward an off-screen destination.
	private final void drawTurnIcons() {
		// The arrow is drawn 48 px above the cursor. The sound starts on every redraw while
		// nearTurn and turnSounds hold.
		if (this.following) {
			int arrowX = this.viewWidth >> 1;
			int arrowY = this.cursorY - 48;
			if (this.arrowState == 0) {
				if (this.nearTurn && this.turnSounds) {
					this.straightSound.start();
				}
				this.canvas.drawImage(this.arrowImageStraight, arrowX, arrowY, 3);
			} else if (this.arrowState == -1 || this.arrowState == -2) {
				if (this.nearTurn && this.turnSounds) {
					this.turnLeftSound.start();
				}
				arrowX += 5;
				// The shift binds looser than the subtraction, so x is (arrowX * 2 - width) / 2,
				// which moves the left arrow half its width to the left.
				this.canvas.drawImage(this.arrowImageLeft, arrowX * 2 - this.arrowImageLeft.getWidth() >> 1, arrowY, 3);
			} else if (this.arrowState == 1 || this.arrowState == 2) {
				if (this.nearTurn && this.turnSounds) {
					this.turnRightSound.start();
				}
				arrowX -= 5;
				this.canvas.drawImage(this.arrowImageRight, arrowX * 2 + this.arrowImageRight.getWidth() >> 1, arrowY, 3);
			}
		}
		// The start and end flags are decoded from resources on each draw and placed 2 px left of
		// and below the point.
		if (this.startX != -1) {
			int screenX;
			int screenY;
			if (this.following) {
				this.rotatePoint(this.startX, this.startY);
				screenX = this.toScreenX(this.rotatedX);
				screenY = this.toScreenY(this.rotatedY);
			} else {
				screenX = this.toScreenX(this.startX);
				screenY = this.toScreenY(this.startY);
			}
			if (screenX >= 0 && screenX - this.viewWidth <= 0 && screenY - this.height <= 0 && screenY >= 0) {
				Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.raw.flagstart);
				this.canvas.drawImage(bitmap, screenX - 2, screenY + 2, 36);
			}
		}
		if (this.endX != -1) {
			int screenX;
			int screenY;
			if (this.following) {
				this.rotatePoint(this.endX, this.endY);
				screenX = this.toScreenX(this.rotatedX);
				screenY = this.toScreenY(this.rotatedY);
			} else {
				screenX = this.toScreenX(this.endX);
				screenY = this.toScreenY(this.endY);
			}
			if (screenX >= 0 && screenX - this.viewWidth <= 0 && screenY - this.height <= 0 && screenY >= 0) {
				Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.raw.flagend);
				this.canvas.drawImage(bitmap, screenX - 2, screenY + 2, 36);
			} else if (!this.following) {
				// An off-screen destination is shown only when not following, as a triangle at the
				// matching edge or corner, with bottom positions raised 30 px above the panel
				// area.
				this.canvas.textPaint.setColor(this.colors[7] - 16777216);
				// Left when scrollX is at or past the destination's scaled x, right when the
				// destination lies beyond the right edge, otherwise centred; the y tests then
				// choose top, bottom or middle.
				if (this.scrollX - this.scaleDistance(this.endX) >= 0) {
					if (this.scaleDistanceY(this.endY) - this.scrollY >= 0) {
						this.canvas.fillTriangle(this.lineHeight + 10, this.lineHeight * 3 + 10, this.lineHeight + 22,
								this.lineHeight * 3 + 10, this.lineHeight + 10, this.lineHeight * 3 + 22);
					} else if (this.scrollY - this.height - this.scaleDistanceY(this.endY) >= 0) {
						this.canvas.fillTriangle(this.lineHeight + 10, this.height - this.lineHeight - 10 - 30, this.lineHeight + 22,
								this.height - this.lineHeight - 10 - 30, this.lineHeight + 10, this.height - this.lineHeight - 22 - 30);
					} else {
						this.canvas.fillTriangle(this.lineHeight + 10, this.height >> 1, this.lineHeight + 18,
								(this.height >> 1) - 8, this.lineHeight + 18, (this.height >> 1) + 8);
					}
				} else if (this.scaleDistance(this.endX) - this.scrollX - this.viewWidth >= 0) {
					if (this.scaleDistanceY(this.endY) - this.scrollY >= 0) {
						this.canvas.fillTriangle(this.viewWidth - this.lineHeight - 10, this.lineHeight * 3 + 10,
								this.viewWidth - this.lineHeight - 22, this.lineHeight * 3 + 10,
								this.viewWidth - this.lineHeight - 10, this.lineHeight * 3 + 22);
					} else if (this.scrollY - this.height - this.scaleDistanceY(this.endY) >= 0) {
						this.canvas.fillTriangle(this.viewWidth - this.lineHeight - 10, this.height - this.lineHeight - 10 - 30,
								this.viewWidth - this.lineHeight - 22, this.height - this.lineHeight - 10 - 30,
								this.viewWidth - this.lineHeight - 10, this.height - this.lineHeight - 22 - 30);
					} else {
						this.canvas.fillTriangle(this.viewWidth - this.lineHeight - 10, this.height >> 1,
								this.viewWidth - this.lineHeight - 18, (this.height >> 1) - 8,
								this.viewWidth - this.lineHeight - 18, (this.height >> 1) + 8);
					}
				} else if (this.scaleDistanceY(this.endY) - this.scrollY >= 0) {
					this.canvas.fillTriangle(this.viewWidth >> 1, this.lineHeight * 3 + 10, (this.viewWidth >> 1) - 8,
							this.lineHeight * 3 + 18, (this.viewWidth >> 1) + 8, this.lineHeight * 3 + 18);
				} else if (this.scrollY - this.height - this.scaleDistanceY(this.endY) >= 0) {
					this.canvas.fillTriangle(this.viewWidth >> 1, this.height - this.lineHeight - 10 - 30,
							(this.viewWidth >> 1) - 8, this.height - this.lineHeight - 18 - 30,
							(this.viewWidth >> 1) + 8, this.height - this.lineHeight - 18 - 30);
				}
			}
		}
	}

	/**
	 * Inverse of toScreenX: (scrollX + screen x) * f / scale, with f 8, 16 or 32. From the
	 * toScreenX example, (100 + 400) * 8 / 4 = 1000.
	 */
	private final int toWorldX(int value) {
		return this.zoomLevel == 0 ? (this.scrollX + value) * 8 / this.scale
				: this.zoomLevel == -1 ? (this.scrollX + value) * 16 / this.scale : (this.scrollX + value) * 32 / this.scale;
	}

    //-----------------------------------------------------------------------
    //  Animated route navigation
    //-----------------------------------------------------------------------

    /**
     * Moves the view along the route node by node, one step per 8 map units,
     * updating the heading and redrawing after each step.
     */
    private final void animateRoute()
    {
        // pointCount is the number of route points and resumeIndex is the node to resume from.
        short count = route.pointCount;
        if (routeNodeCount <= 0 || count <= 0)
            return;
        statusText = "";
        infoText = "";
        following = headingUp;
        int i = route.resumeIndex;
        while (count - i > 0)
        {
            // Stopping stores the current node in route.resumeIndex, so the next call resumes here. It
            // also resets the follow and heading state.
            if (stopRequested)
            {
                route.resumeIndex = i;
                following = false;
                prevX = -1;
                arrowState = -3;
                infoText = "";
                return;
            }

            // findWayBetween names the leg between each pair of points for the status line,
            // skipping the first point and the last three.
            if (i > 0 && i < count - 3)
                dirty = findWayBetween(
                    route.xs[i], route.ys[i],
                    route.xs[i+1], route.ys[i+1]);

            // On the final node message 17 is shown and passed to speak.
            if (count - 1 - i == 0)
            {
                dirty = true;
                statusText = getMessage(17);
                gps.speak(statusText);
                infoText = "";
            }

            if (i < count - 1)
            {
                // Steps are 8 units along the larger axis, so a segment 100 by 30 units long takes
                // 12 frames; a segment shorter than 8 gives no frames.
                int steps = Math.max(
                    Math.abs(route.xs[i] - route.xs[i+1]),
                    Math.abs(route.ys[i] - route.ys[i+1])) >> 3;

                for (int j = 0; j < steps; j++)
                {
                    if (stopRequested)
                    {
                        route.resumeIndex = i;
                        following = false;
                        prevX = -1;
                        arrowState = -3;
                        infoText = "";
                        return;
                    }

                    // Each frame interpolates from the segment start, and j stops at steps - 1, so
                    // the next point is reached by the next segment's first frame.
                    targetX = (route.xs[i] * steps + (route.xs[i+1] - route.xs[i]) * j) / steps;
                    targetY = (route.ys[i] * steps + (route.ys[i+1] - route.ys[i]) * j) / steps;

                    centerOn(targetX, targetY);

                    // speak is called once per change of bestLink after centering, not on
                    // every frame.
                    if (bestLink >= 0 && announcedId != bestLink)
                    {
                        announcedId = bestLink;
                        gps.speak(statusText);
                    }

                    if (i < count - 3)
                    {
                        int ax = route.xs[i], ay = route.ys[i];
                        int bx = route.xs[i+1], by = route.ys[i+1];

                        // The first frame only records the position and resets angle to 0.
                        if (prevX == -1)
                        {
                            prevX = toWorldX(cursorX);
                            prevY = toWorldY(cursorY);
                            angle = 0;
                        }
                        else
                        {
                            // prevX and prevY are overwritten from the route itself, so the
                            // heading is simply node i+1 minus node i. Afterwards they hold node
                            // i+1.
                            prevX = ax;
                            prevY = ay;
                            int cdx = bx - prevX, cdy = by - prevY;
                            prevX = bx;
                            prevY = by;

                            // Heading in degrees, looked up from the tangent table per quadrant
                            int deg = 0;
                            if (cdx != 0 || cdy != 0)
                            {
                                if (cdx == 0 && cdy > 0) deg = 0;
                                else if (cdx == 0 && cdy < 0) deg = 180;
                                else if (cdx > 0 && cdy == 0) deg = 90;
                                else if (cdx < 0 && cdy == 0) deg = -90;
                                else
                                {
                                    int quad = 0;
                                    if (cdx >= 0 && cdy >= 0) { quad = 1; }
                                    else if (cdx < 0 && cdy >= 0) { quad = 2; cdx = -cdx; }
                                    else if (cdx < 0 && cdy < 0) { quad = 3; cdx = -cdx; cdy = -cdy; }
                                    else { int t = cdx; cdx = -cdy; cdy = t; quad = 4; }

                                    // ratio is the tangent of the angle from the y axis times
                                    // 10000, and the index of the threshold bracket that holds it
                                    // is the angle in degrees.
                                    int ratio = cdx * 10000 / cdy;
                                    int idx = 0;
                                    while (idx < 90 && (
                                        angleThresholds[idx] > ratio ||
                                        ratio > angleThresholds[idx + 1]))
                                    {
                                        idx++;
                                    }
                                    // Quadrant 2 gives -idx, quadrant 3 idx - 180 and quadrant 4
                                    // idx + 90, so headings run from -180 to 180.
                                    deg = quad == 2 ? -idx :
                                          quad == 3 ? idx - 180 :
                                          quad == 4 ? idx + 90 : idx;
                                }
                            }
                            angle = deg;
                        }
                    }

                    redrawPending = true;
                    drawMap();
                    postInvalidate();
                    // The pause is 4 ms per scale step, 32 ms at scale 8.
                    try { Thread.sleep(scale * 4); } catch (Exception e) {}
                }
            }
            else
            {
                // The last point is shown as a single frame.
                targetX = route.xs[i];
                targetY = route.ys[i];
                centerOn(targetX, targetY);
                redrawPending = true;
                drawMap();
                postInvalidate();
            }

            i++;
        }
        // A finished run starts again from the first point next time.
        route.resumeIndex = 0;
        following = false;
        prevX = -1;
        arrowState = -3;
    }

    //-----------------------------------------------------------------------
    //  Scale helpers
    //-----------------------------------------------------------------------

    /** Converts a screen Y coordinate to a map Y. */
    private final int toWorldY(int screenY)
    {
        // Inverse of toScreenY: with the toScreenY example, (600 - 100) * 8 / 4 = 1000.
        if (zoomLevel == 0) return (scrollY - screenY) * 8 / scale;
        if (zoomLevel == -1) return (scrollY - screenY) * 16 / scale;
        return (scrollY - screenY) * 32 / scale;
    }

    /** Computes the bounding box of the route points. */
    private final void computeRouteBounds()
    {
        // An empty route leaves routeMinX and routeMinY at MAX_VALUE. Because routeMaxX and routeMaxY start at 0, they
        // never go below 0.
        routeMinX = routeMinY = Integer.MAX_VALUE;
        routeMaxX = routeMaxY = 0;
        short i = 0;
        while (route.pointCount - i > 0)
        {
            if (route.xs[i] < routeMinX) routeMinX = route.xs[i];
            if (route.ys[i] < routeMinY) routeMinY = route.ys[i];
            if (route.xs[i] > routeMaxX) routeMaxX = route.xs[i];
            if (route.ys[i] > routeMaxY) routeMaxY = route.ys[i];
            i++;
        }
    }

    //-----------------------------------------------------------------------
    //  Coordinate conversion
    //-----------------------------------------------------------------------

    /** Scales a screen distance to map units for the current zoom level. */
    private final int unscaleDistance(int x)
    {
        // This uses the same zoom factors as toWorldY, with scale again nonzero.
        if (zoomLevel == 0) return x * 8 / scale;
        if (zoomLevel == -1) return x * 16 / scale;
        return x * 32 / scale;
    }

    /** Reads a signed 16-bit value from the read buffer. */
    private short readShort()
    {
        // Big-endian with a signed high byte: 0x01, 0x02 give 258, and 0xFF, 0xFE give -2.
        int v = readBuffer[readPos] << 8 | readBuffer[readPos + 1] & 0xFF;
        readPos += 2;
        return (short) v;
    }

    /** Converts a screen coordinate delta to a map delta. */
    private final int unscaleDistanceY(int dy)
    {
        // Same factors as unscaleDistance; onPointerUp uses it to check a drag against the map
        // bounds.
        if (zoomLevel == 0) return dy * 8 / scale;
        if (zoomLevel == -1) return dy * 16 / scale;
        return dy * 32 / scale;
    }

    /** Reads a length-prefixed UTF-8 string from the read buffer. */
    private String readString()
    {
        String s = "";
        try
        {
            // The length is an unsigned big-endian 16-bit value of up to 65535 bytes. On a
            // decoding error the method returns "" with readPos already moved past the length.
            int len = (readBuffer[readPos] & 0xFF) << 8 | readBuffer[readPos + 1] & 0xFF;
            readPos += 2;
            s = new String(readBuffer, readPos, len, "UTF-8");
            readPos += len;
        }
        catch (Exception e)
        {
            Log.e("mc13", e.getMessage(), e);
        }
        return s;
    }

    /** Returns the place name with the given id, reading it from the name files when not cached. */
    private final String getLabel(int nameId)
    {
        Integer idx = (Integer) nameCacheIndex.get(new Integer(nameId));
        String name = "";

        // Names are cached as read and upper-cased on each hit when upperCaseNames is set.
        if (idx != null)
        {
            int i = idx.intValue();
            if (upperCaseNames) name = nameCache[i].name.toUpperCase();
            else name = nameCache[i].name;
        }
        else
        {
            // This is a ring of 100 slots in nameCache. The slot is advanced before use, so the
            // first fill goes to slot 1, and the old key of the reused slot is dropped from
            // nameCacheIndex.
            nameCacheSlot++;
            if (nameCacheSlot == 100) nameCacheSlot = 0;

            nameCacheIndex.remove(new Integer(nameCache[nameCacheSlot].id));
            name = "";

            try
            {
                // Every name file p/<bank> starts with 1024 records of 8 bytes, except the last,
                // which holds the remainder. For example, poiCount 2500 and nameId 2100 gives
                // bank 2, pos 52 and 452 records, so 3616 bytes are skipped before the UTF text.
                int lastBank = poiCount / 1024;
                int bank = nameId >> 10;
                int pos = nameId % 1024;
                int recordCount;

                if (bank < lastBank) recordCount = 1024;
                else recordCount = poiCount - lastBank * 1024;

                InputStream is = loader.openEntry(
                    builder.delete(0, builder.length()).append("p/").append(bank).toString());

                DataInputStream dis = new DataInputStream(is);
                String data;
                try
                {
                    dis.readFully(readBuffer, 0, recordCount * 8);
                    data = dis.readUTF();
                }
                finally
                {
                    dis.close();
                }

                // Names are separated by (char) 179 and followed by their number
                int nameEnd = data.indexOf(
                    builder.delete(0, builder.length()).append((char) 179).append(pos)
                        .append((char) 179).toString(), 0);
                // The name runs back from the marker to the previous separator. If the marker is
                // missing or no separator precedes it, charAt throws, the catch leaves the name
                // empty and nothing is cached, though the reused slot's old key is already gone.
                int nameStart = nameEnd - 1;
                while (data.charAt(nameStart) != (char) 179) nameStart--;
                nameStart++;

                name = data.substring(nameStart, nameEnd);
                // Only a name that was found is entered in the cache.
                nameCacheIndex.put(new Integer(nameId), new Integer(nameCacheSlot));

                nameCache[nameCacheSlot].id = nameId;
                nameCache[nameCacheSlot].name = name;

                if (upperCaseNames) name = name.toUpperCase();
            }
            catch (Exception e)
            {
                Log.e("mc6", e.getMessage(), e);
            }
        }
        return name;
    }

    /** Reads a signed 16-bit value from the active chunk buffer. */
    private short readChunkShort()
    {
        // Same decoding as readShort on the chunk buffer chosen by activeChunk; an activeChunk
        // outside 0 to 3 gives 0 but still advances readPos.
        int v = 0;
        if (activeChunk == 0) v = bufferA[readPos] << 8 | bufferA[readPos + 1] & 0xFF;
        else if (activeChunk == 1) v = bufferB[readPos] << 8 | bufferB[readPos + 1] & 0xFF;
        else if (activeChunk == 2) v = bufferC[readPos] << 8 | bufferC[readPos + 1] & 0xFF;
        else if (activeChunk == 3) v = bufferD[readPos] << 8 | bufferD[readPos + 1] & 0xFF;
        readPos += 2;
        return (short) v;
    }

    /** Removes the top of the min-heap kept in pointsX/pointsY and restores heap order. */
    private final void heapPop()
    {
        // This is a 1-based min-heap keyed on pointsY with pointsX carried along, so children of i are
        // 2i and 2i + 1. heapSize must be at least 1 on entry, and the last element is moved to
        // the root before sifting.
        int i = 1;
        pointsX[1] = pointsX[heapSize];
        pointsY[1] = pointsY[heapSize--];

        while (true)
        {
            int j;
            if ((i << 1) + 1 <= heapSize)
            {
                // With two children, j ends as the smaller child or stays i; on equal keys the
                // right child is taken.
                j = pointsY[i] >= pointsY[i << 1] ? i << 1 : i;
                if (pointsY[j] >= pointsY[(i << 1) + 1]) j = (i << 1) + 1;
            }
            else if (i << 1 <= heapSize && pointsY[i] >= pointsY[i << 1])
            {
                j = i << 1;
            }
            else j = i;

            if (i == j) return;

            int tx = pointsX[i]; pointsX[i] = pointsX[j]; pointsX[j] = tx;
            int ty = pointsY[i]; pointsY[i] = pointsY[j]; pointsY[j] = ty;
            i = j;
        }
    }

    //=======================================================================
    //  Drawing methods
    //=======================================================================

    /**
     * Loads the line feature with the given id into pointsX/pointsY, using the
     * cache when possible.
     */
    private final void loadWay(int id)
    {
        int cnt = 0;
        Integer idx = (Integer) lineCacheIndex.get(new Integer(id));

        // A cache hit rebuilds the points from the first point and the stored deltas, so the cache
        // holds only one absolute point per line.
        if (idx != null)
        {
            int i = idx.intValue();
            currentCacheSlot = i;
            currentName = lineCache[i].name;
            if (upperCaseNames) currentName = currentName.toUpperCase();

            featureType = lineCache[i].featureType;
            oneWay = lineCache[i].oneWay;
            pointCount = lineCache[i].pointCount;

            pointsX[0] = lineCache[i].firstX;
            pointsY[0] = lineCache[i].firstY;

            for (cnt = 1; cnt < pointCount; cnt++)
            {
                pointsX[cnt] = pointsX[cnt - 1] + lineCache[i].deltaX[cnt];
                pointsY[cnt] = pointsY[cnt - 1] + lineCache[i].deltaY[cnt];
            }

            crossingListId = lineCache[i].crossingListId;
        }
        else
        {
            // This is a ring of 1024 slots in lineCache. Evicting the previous owner first keeps
            // lineCacheIndex from pointing at a slot that now holds another line.
            lineCacheSlot++;
            if (lineCacheSlot == 1024) lineCacheSlot = 0;
            lineCacheIndex.remove(new Integer(lineCache[lineCacheSlot].id));

            try
            {
                // Lines are grouped 256 per entry 'l<group % 10>/<group>' with group = id >> 8, so
                // id 1000 reads 'l3/3'.
                InputStream is = loader.openEntry(
                    builder.delete(0, builder.length()).append("l").append((id >> 8) % 10)
                        .append("/").append(id >> 8).toString());
                new DataInputStream(is).readFully(readBuffer, 0, loader.length);
                is.close();
            }
            catch (Exception e)
            {
                Log.e("mc7", e.getMessage(), e);
                // Nothing is parsed or cached from a file that could not be read.
                pointCount = 0;
                currentName = "";
                return;
            }

            // The entry starts with a table of 4-byte offsets; the record for id % 256 starts at
            // its table slot plus the offset stored there. For id 1000 the slot is at 232 * 4 =
            // 928.
            readPos = id % 256 << 2;
            readPos = readInt() + readPos;

            currentName = readString();
            pointCount = readShort();
            oneWay = 0;
            // A negative count marks oneWay 1. The value then packs type * 5000 + points, so
            // -10012 gives oneWay 1, type 2 and 12 points.
            if (pointCount < 0)
            {
                oneWay = 1;
                pointCount = (short) (-pointCount);
            }
            featureType = (byte) (pointCount / 5000);
            pointCount = (short) (pointCount % 5000);

            // The first point is absolute and each later point is a signed 16-bit delta from the
            // one before.
            pointsX[0] = readInt();
            pointsY[0] = readInt();
            lineCache[lineCacheSlot].firstX = pointsX[0];
            lineCache[lineCacheSlot].firstY = pointsY[0];

            for (cnt = 1; cnt < pointCount; cnt++)
            {
                short x = readShort();
                short y = readShort();
                pointsX[cnt] = pointsX[cnt - 1] + x;
                pointsY[cnt] = pointsY[cnt - 1] + y;
                lineCache[lineCacheSlot].deltaX[cnt] = x;
                lineCache[lineCacheSlot].deltaY[cnt] = y;
            }

            // The crossing list id follows the points and is cached with them for buildMenu.
            crossingListId = readInt();
            currentCacheSlot = lineCacheSlot;

            lineCacheIndex.put(new Integer(id), new Integer(lineCacheSlot));
            lineCache[lineCacheSlot].id = id;
            lineCache[lineCacheSlot].name = currentName;
            lineCache[lineCacheSlot].featureType = featureType;
            lineCache[lineCacheSlot].oneWay = oneWay;
            lineCache[lineCacheSlot].pointCount = pointCount;
            lineCache[lineCacheSlot].crossingListId = crossingListId;

            // The cache keeps the name as read; only currentName is upper-cased.
            currentName = upperCaseNames ? currentName.toUpperCase() : currentName;
        }
    }

    /**
     * Finds the feature nearest to the cursor within 25 pixels: markers,
     * extra points and nodes first, then links, then the area under the cursor.
     */
    final void findTouchTarget()
    {
        // Touch lookup is skipped while dragging, while a redraw is pending, while the menu is
        // open, or when a target is already held.
        if (scale < 3 || taskRunning || dragging ||
            redrawPending || dirty || menuOpen) return;

        // Markers, nodes when showNodes, and spots share one best distance within 25 px, so a
        // later kind only wins if it is closer than every earlier match.
        found = false;
        if (scale >= 4)
        {
            int best = 25;
            int i = 0;
            while (i < markerCount)
            {
                int tx = toScreenX(itemX[i]);
                int ty = toScreenY(itemY[i]);
                if (tx >= cursorX - 25 && cursorX + 25 >= tx &&
                    ty >= cursorY - 25 && cursorY + 25 >= ty)
                {
                    distance = approxDistance(tx, ty, cursorX, cursorY);
                    if (best - distance > 0)
                    {
                        best = distance;
                        found = true;
                        statusText = labels[i];
                        // targetX/targetY are screen pixels here; onDraw copies them into the
                        // cursor when found is set.
                        targetX = tx;
                        targetY = ty;
                    }
                }
                i++;
            }

            if (showNodes)
            {
                Enumeration en = visiblePlaces.elements();
                while (en.hasMoreElements())
                {
                    loadNode(((Short) en.nextElement()).shortValue());
                    int tx = toScreenX(nodeX);
                    int ty = toScreenY(nodeY);
                    if (tx >= cursorX - 25 && cursorX + 25 >= tx &&
                        ty >= cursorY - 25 && cursorY + 25 >= ty)
                    {
                        distance = approxDistance(tx, ty, cursorX, cursorY);
                        if (best - distance > 0)
                        {
                            best = distance;
                            found = true;
                            // A node match shows its type between messages 25 and 26.
                            statusText = getMessage(25) + Integer.toString(featureType) + getMessage(26);
                            targetX = tx;
                            targetY = ty;
                        }
                    }
                }
            }

            Enumeration en = visibleSpots.elements();
            int bestNode = -1;
            while (en.hasMoreElements())
            {
                short idx = ((Short) en.nextElement()).shortValue();
                nodeX = tileOriginX + tile.spotX[idx];
                nodeY = tileOriginY + tile.spotY[idx];

                int tx = toScreenX(nodeX);
                int ty = toScreenY(nodeY);
                if (tx >= cursorX - 25 && cursorX + 25 >= tx &&
                    ty >= cursorY - 25 && cursorY + 25 >= ty)
                {
                    distance = approxDistance(tx, ty, cursorX, cursorY);
                    if (best - distance > 0)
                    {
                        best = distance;
                        bestNode = tile.spotCodes[idx];
                        found = true;
                        targetX = tx;
                        targetY = ty;
                    }
                }
            }

            // The name is looked up only once, for the winning spot.
            if (bestNode != -1)
            {
                statusText = getLabel(bestNode % 1024000);
            }

            if (found && endX != -1)
                infoText = "";
        }

        // Below scale 4, or when nothing was close enough, lines are tried and then areas.
        if (!found)
        {
            findBestLink(cursorX, cursorY, 25);
            if (!found)
                findAreaAtTouch();
        }
    }

    /**
     * Adds the line feature with the given id to the matching paths of the
     * canvas and queues its label when part of it is on screen.
     */
    private final void addLine(int id)
    {
        int visibleLength = 0;
        int firstVisible = -1;
        int lastVisible = 0;

        loadWay(id);
        // Points are rotated before conversion, so the path is built in rotated screen space.
        if (following) rotatePoints();

        // The path starts at the first point even when that point is off screen.
        linePath.rewind();
        int sx0 = toScreenX(pointsX[0]);
        int sy0 = toScreenY(pointsY[0]);
        linePath.moveTo(sx0, sy0);

        for (int i = 0; pointCount - 1 - i > 0; i++)
        {
            int x0 = toScreenX(pointsX[i]);
            int y0 = toScreenY(pointsY[i]);
            int x1 = toScreenX(pointsX[i + 1]);
            int y1 = toScreenY(pointsY[i + 1]);
            linePath.lineTo(x1, y1);

            // Track the visible segments and their screen length for the label
            if ((x0 > 0 || x1 > 0) && (x0 - viewWidth < 0 || x1 - viewWidth < 0) &&
                (y0 - height < 0 || y1 - height < 0) && (y0 > 0 || y1 > 0))
            {
                if (firstVisible == -1) firstVisible = i;
                lastVisible = i + 1;
                // The label length adds the larger axis of each visible segment.
                visibleLength += Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
            }
        }

        // Types 2 to 4 go into casingPath and also into a second path. Types above 5 add nothing to
        // the canvas.
        if (featureType == 0)
            canvas.lowerLinePath.addPath(linePath);
        else if (featureType == 1)
            canvas.paleLinePath.addPath(linePath);
        else if (featureType == 2)
        {
            canvas.casingPath.addPath(linePath);
            canvas.middleLinePath.addPath(linePath);
        }
        else if (featureType == 3)
        {
            canvas.casingPath.addPath(linePath);
            canvas.upperLinePath.addPath(linePath);
        }
        else if (featureType == 4)
        {
            canvas.casingPath.addPath(linePath);
            canvas.topLinePath.addPath(linePath);
        }
        else if (featureType == 5)
            canvas.mainLinePath.addPath(linePath);

        // Only lines with a name or oneWay set are queued for labels, and types 1 and 5 never
        // are.
        if (visibleLength != 0 && featureType != 1 && featureType != 5 &&
            (currentName.length() != 0 || oneWay != 0) &&
            scale >= 3)
        {
            // The visible range is stored on the cache slot loadWay just filled, so nothing may
            // reload a line between loadWay and this point.
            lineCache[currentCacheSlot].labelStart = (short) firstVisible;
            lineCache[currentCacheSlot].labelEnd = (short) lastVisible;
            labeledLines.addElement(new Integer(id));
        }
    }

    /**
     * Finds the area whose polygon contains the cursor (ray casting) and
     * takes its name.
     */
    private final void findAreaAtTouch()
    {
        found = false;
        Enumeration en = visibleAreas.elements();
        while (en.hasMoreElements())
        {
            short idx = ((Short) en.nextElement()).shortValue();
            int x0 = toScreenX(tileOriginX + tile.areaMinX[idx]);
            int y0 = toScreenY(tileOriginY + tile.areaMinY[idx]);
            int x1 = toScreenX(tileOriginX + tile.areaMaxX[idx]);
            int y1 = toScreenY(tileOriginY + tile.areaMaxY[idx]);

            // Screen y grows downward, so the box's minimum y maps to y0 below the cursor and its
            // maximum to y1 above it.
            if (x0 >= cursorX || cursorX >= x1 || y0 <= cursorY || cursorY <= y1)
                continue;

            currentFeatureId = tile.areaCodes[idx] % 200000000;
            int tx = toWorldX(cursorX);
            int ty = toWorldY(cursorY);
            // The cursor is converted to world units before loadArea, to compare with the stored
            // polygon.
            loadArea(currentFeatureId);

            short k = pointCount;
            // The loop uses points 0 to k - 2, and the first edge joins point k - 2 back to point
            // 0.
            int prev = k - 2;
            int inside = 0;
            for (int i = 0; i < k - 1; prev = i++)
            {
                // Ray casting on the edge from point xk to point i. The half-open test on ty
                // counts a shared vertex only once and guarantees pointsY[xk] != pointsY[i] before the
                // division.
                if (pointsY[i] <= ty && ty < pointsY[prev] || pointsY[prev] <= ty && ty < pointsY[i])
                {
                    if (tx < (pointsX[prev] - pointsX[i]) * (ty - pointsY[i]) / (pointsY[prev] - pointsY[i]) + pointsX[i])
                    {
                        if (inside == 0) inside = 1; else inside = 0;
                    }
                }
            }

            // A named area sets found; an unnamed one still ends the search, leaving found false.
            if (inside == 0) continue;
            if (currentName.length() > 0)
            {
                found = true;
                statusText = currentName;
            }
            break;
        }

        // targetX/targetY are set to the cursor even when nothing matched.
        targetX = cursorX;
        targetY = cursorY;
        if (found && endX != -1) infoText = "";
    }

    /**
     * Loads the area polygon with the given id into pointsX/pointsY, using the
     * cache when possible.
     */
    private final void loadArea(int id)
    {
        int cnt = 0;
        Integer idx = (Integer) areaCacheIndex.get(new Integer(id));

        if (idx != null)
        {
            int i = idx.intValue();
            currentCacheSlot = i;
            currentName = areaCache[i].name;
            if (upperCaseNames) currentName = currentName.toUpperCase();

            featureType = areaCache[i].featureType;
            pointCount = areaCache[i].pointCount;

            pointsX[0] = areaCache[i].firstX;
            pointsY[0] = areaCache[i].firstY;

            for (cnt = 1; cnt < pointCount; cnt++)
            {
                pointsX[cnt] = pointsX[cnt - 1] + areaCache[i].deltaX[cnt];
                pointsY[cnt] = pointsY[cnt - 1] + areaCache[i].deltaY[cnt];
            }
        }
        else
        {
            // This is a ring of 125 slots in areaCache, used the same way as the line cache. Area
            // counts carry no sign flag and no crossingListId.
            areaCacheSlot++;
            if (areaCacheSlot == 125) areaCacheSlot = 0;
            areaCacheIndex.remove(new Integer(areaCache[areaCacheSlot].id));

            try
            {
                // Areas are grouped 128 per entry 'g<group % 10>/<group>' with group = id >> 7, so
                // id 300 reads 'g2/2' with its table slot at 44 * 4 = 176.
                InputStream is = loader.openEntry(
                    builder.delete(0, builder.length()).append("g").append((id >> 7) % 10)
                        .append("/").append(id >> 7).toString());
                new DataInputStream(is).readFully(readBuffer, 0, loader.length);
                is.close();
            }
            catch (Exception e)
            {
                Log.e("mc8", e.getMessage(), e);
                // Nothing is parsed or cached from a file that could not be read.
                pointCount = 0;
                currentName = "";
                return;
            }

            readPos = id % 128 << 2;
            readPos = readInt() + readPos;
            currentName = readString();

            pointCount = readShort();
            // The count packs type * 5000 + points as in loadWay, so 10012 gives type 2 and 12
            // points.
            featureType = (byte) (pointCount / 5000);
            pointCount = (short) (pointCount % 5000);

            pointsX[0] = readInt();
            pointsY[0] = readInt();
            areaCache[areaCacheSlot].firstX = pointsX[0];
            areaCache[areaCacheSlot].firstY = pointsY[0];

            for (cnt = 1; cnt < pointCount; cnt++)
            {
                short x = readShort();
                short y = readShort();
                pointsX[cnt] = pointsX[cnt - 1] + x;
                pointsY[cnt] = pointsY[cnt - 1] + y;
                areaCache[areaCacheSlot].deltaX[cnt] = x;
                areaCache[areaCacheSlot].deltaY[cnt] = y;
            }

            currentCacheSlot = areaCacheSlot;
            areaCacheIndex.put(new Integer(id), new Integer(areaCacheSlot));
            areaCache[areaCacheSlot].id = id;
            areaCache[areaCacheSlot].name = currentName;
            areaCache[areaCacheSlot].featureType = featureType;
            areaCache[areaCacheSlot].pointCount = pointCount;

            currentName = upperCaseNames ? currentName.toUpperCase() : currentName;
        }
    }

    /**
     * Renders one frame onto the back canvas: areas and their labels, lines with
     * street names and one-way arrows, points, markers and the info panel at the
     * bottom. At low detail only the lines and points are drawn. The step counter
     * is logged when drawing fails.
     */
    private final void drawMap() {
        // Fills the back buffer with the opaque background colour; because the canvas is
        // translated by one screen, coordinates below are screen pixels.
        this.canvas.drawColor(-16777216 + colors[0]);
        int step = 0;
        try {
            // Above detail level 4 the visible area is widened by half a screen on each side.
            if (scale >= 4 && !taskRunning) {
                // Half a screen beyond each side is included; world y is flipped, so viewMinY
                // comes from the bottom of the screen.
                viewMinX = toWorldX(-viewWidth / 2);
                viewMinY = toWorldY(height * 3 / 2);
                viewMaxX = toWorldX(viewWidth * 3 / 2);
                this.viewMaxY = toWorldY(-height / 2);
            } else {
                viewMinX = toWorldX(0);
                viewMinY = toWorldY(height);
                viewMaxX = toWorldX(viewWidth);
                this.viewMaxY = toWorldY(0);
            }
            if (showAreas) {
                this.canvas.areaPath1.rewind();
                this.canvas.areaPath0.rewind();
                this.canvas.areaPath2.rewind();
                // The area lists are rebuilt each frame for findAreaAtTouch.
                visibleAreas.removeAllElements();
                labeledAreas.removeAllElements();
                for (int area = 0; area < tile.areaCount; area++) {
                    step = 1;
                    // Ids carry the area type in their upper part.
                    this.currentFeatureId = tile.areaCodes[area] % 200000000;
                    featureType = (byte) (tile.areaCodes[area] / 200000000);
                    // Type 2 areas are only drawn from scale 6.
                    if (featureType != 2 || scale >= 6) {
                        int minX = tile.areaMinX[area] + this.tileOriginX;
                        int minY = tile.areaMinY[area] + this.tileOriginY;
                        int maxX = tile.areaMaxX[area] + this.tileOriginX;
                        int maxY = tile.areaMaxY[area] + this.tileOriginY;
                        // Culling uses the box stored in the tile, so an area is decoded only when
                        // its box overlaps the view.
                        if (maxX > viewMinX && minX < viewMaxX && maxY > viewMinY && minY < this.viewMaxY) {
                            step = 2;
                            try {
                                loadArea(this.currentFeatureId);
                                if (following) {
                                    rotatePoints();
                                }
                                linePath.rewind();
                                // The first point is converted in place so the closing lineTo can
                                // reuse it.
                                pointsX[0] = toScreenX(pointsX[0]);
                                pointsY[0] = toScreenY(pointsY[0]);
                                linePath.moveTo(pointsX[0], pointsY[0]);
                                for (int index = 1; index < pointCount; index++) {
                                    int x = toScreenX(pointsX[index]);
                                    int y = toScreenY(pointsY[index]);
                                    linePath.lineTo(x, y);
                                }
                                linePath.lineTo(pointsX[0], pointsY[0]);
                                if (featureType == 0) {
                                    this.canvas.areaPath0.addPath(linePath);
                                } else if (featureType == 1) {
                                    this.canvas.areaPath1.addPath(linePath);
                                } else if (featureType == 2) {
                                    this.canvas.areaPath2.addPath(linePath);
                                }
                            } catch (Exception e) {
                                Log.e("mc9", e.getMessage(), e);
                            }
                            // The area index is kept even when loading threw.
                            visibleAreas.addElement(new Short((short) area));
                            // Only named type 2 areas at least 41 units on their smaller side are
                            // labelled, and the label may be as wide as that size plus 10.
                            if (featureType == 2 && currentName.length() > 0) {
                                int size = Math.min(Math.abs(maxX - minX), Math.abs(maxY - minY)) + 10;
                                if (size > 50) {
                                    // Shift binds looser than addition, so the whole sum is
                                    // halved. With tileOriginX 100, min 10 and max 50 this gives
                                    // (100+10+100+50)>>1 = 130, which is the box centre 100+30 in
                                    // offset world units.
                                    areaCache[currentCacheSlot].labelX = this.tileOriginX + tile.areaMinX[area] + this.tileOriginX + tile.areaMaxX[area] >> 1;
                                    areaCache[currentCacheSlot].labelY = this.tileOriginY + tile.areaMinY[area] + this.tileOriginY + tile.areaMaxY[area] >> 1;
                                    areaCache[currentCacheSlot].labelSize = size;
                                    labeledAreas.addElement(new Integer(this.currentFeatureId));
                                }
                            }
                        }
                    }
                }
                // Type 0 areas are filled and outlined, while type 1 areas are only filled.
                int groundColor = colors[1];
                canvas.areaFill0.setColor(-16777216 + groundColor);
                canvas.areaStroke0.setColor(groundColor - 16777216 - 2434341);
                canvas.drawPath(canvas.areaPath0, canvas.areaFill0);
                canvas.drawPath(canvas.areaPath0, canvas.areaStroke0);
                int outlineColor = colors[2];
                canvas.areaFill1.setColor(-16777216 + outlineColor);
                canvas.areaStroke1.setColor(outlineColor - 16777216 - 2434341);
                canvas.drawPath(canvas.areaPath1, canvas.areaFill1);
                if (scale >= 6) {
                    canvas.areaFill2.setColor(-534603);
                    canvas.areaStroke2.setColor(-2968944);
                    canvas.drawPath(canvas.areaPath2, canvas.areaFill2);
                    canvas.drawPath(canvas.areaPath2, canvas.areaStroke2);
                    Enumeration enumeration = labeledAreas.elements();
                    while (enumeration.hasMoreElements()) {
                        this.currentFeatureId = (Integer) enumeration.nextElement();
                        Integer labelIndex = (Integer) areaCacheIndex.get(new Integer(this.currentFeatureId));
                        if (labelIndex != null) {
                            int index = labelIndex;
                            // With upperCaseNames on, names are drawn in upper case; street names
                            // follow the same rule.
                            currentName = upperCaseNames ? areaCache[index].name.toUpperCase() : areaCache[index].name;
                            drawLabel(areaCache[index].labelX, areaCache[index].labelY, areaCache[index].labelSize);
                        }
                    }
                }
            }
            // The detailed pass needs zoomLevel 0 and scale 3; the else branch draws a lighter
            // version without labels, places or touch lists.
            if (zoomLevel >= 0 && scale >= 3) {
                visibleSpots.removeAllElements();
                visiblePlaces.removeAllElements();
                visibleLines.removeAllElements();
                labeledLines.removeAllElements();
                this.canvas.lowerLinePath.rewind();
                this.canvas.paleLinePath.rewind();
                this.canvas.casingPath.rewind();
                this.canvas.middleLinePath.rewind();
                this.canvas.upperLinePath.rewind();
                this.canvas.topLinePath.rewind();
                this.canvas.mainLinePath.rewind();
                if (scale >= 4) {
                    // Places are gathered only from scale 4, for showNodes and findNearestNode.
                    for (int marker = tile.placeCount - 1; marker >= 0; marker--) {
                        step = 3;
                        loadNode(marker);
                        int x = this.nodeX;
                        int y = this.nodeY;
                        if (x >= viewMinX && x <= viewMaxX && y >= viewMinY && y <= this.viewMaxY) {
                            visiblePlaces.addElement(new Short((short) marker));
                        }
                    }
                }
                for (int line = 0; line < tile.lineCount; line++) {
                    step = 4;
                    this.currentFeatureId = tile.lineCodes[line] % 200000000;
                    featureType = (byte) (tile.lineCodes[line] / 200000000);
                    // Type 1 lines need scale 4, types 2 and 3 need scale 2, and type 5 needs
                    // showMainLines. Other types always pass.
                    if ((featureType != 1 || scale >= 4) && (featureType != 2 || scale >= 2) && (featureType != 3 || scale >= 2) && (featureType != 5 || showMainLines)) {
                        int minX = this.tileOriginX + tile.lineMinX[line];
                        int minY = this.tileOriginY + tile.lineMinY[line];
                        int maxX = this.tileOriginX + tile.lineMaxX[line];
                        int maxY = this.tileOriginY + tile.lineMaxY[line];
                        if (maxX > viewMinX && minX < viewMaxX && maxY > viewMinY && minY < this.viewMaxY) {
                            step = 5;
                            addLine(this.currentFeatureId);
                            visibleLines.addElement(new Short((short) line));
                        }
                    }
                }
                // Lines are 4 px below scale 4, then scale + 2 up to 14 px.
                if (scale < 4) {
                    this.canvas.setLineWidth(4);
                } else {
                    this.canvas.setLineWidth(Math.min(scale + 2, 14));
                }
                this.canvas.drawLowerLines(colors[2]);
                canvas.paleLinePaint.setColor(-1580090);
                canvas.drawPath(canvas.paleLinePath, canvas.paleLinePaint);
                int darkColor = colors[3] - 2434341;
                canvas.casingPaint.setColor(darkColor - 16777216);
                canvas.drawPath(canvas.casingPath, canvas.casingPaint);
                this.canvas.drawMiddleLines(colors[3]);
                this.canvas.drawUpperLines(colors[4]);
                this.canvas.drawTopLines(colors[5]);
                // Names already drawn are kept as "|name|" so each street is labelled once.
                if (largeText) {
                    drawnLabels.delete(0, drawnLabels.length()).append("|");
                }
                Enumeration enumeration = labeledLines.elements();
                while (enumeration.hasMoreElements()) {
                    this.currentFeatureId = (Integer) enumeration.nextElement();
                    Integer labelIndex = (Integer) lineCacheIndex.get(new Integer(this.currentFeatureId));
                    if (labelIndex != null) {
                        int index = labelIndex;
                        currentName = upperCaseNames ? lineCache[index].name.toUpperCase() : lineCache[index].name;
                        featureType = lineCache[index].featureType;
                        oneWay = lineCache[index].oneWay;
                        // One-way lines at scale 4 pass even without a drawable name, for the
                        // arrow below.
                        if (!(scale >= 4 && oneWay == 1)) {
                            if (scale < 3 || !showStreetNames || currentName.length() == 0 || largeText && drawnLabels.indexOf("|" + currentName + "|") >= 0) {
                                continue;
                            }
                        }
                        // Points come from the cache slot, and the label range from the labelStart
                        // and labelEnd that addLine stored.
                        pointCount = lineCache[index].pointCount;
                        pointsX[0] = lineCache[index].firstX;
                        pointsY[0] = lineCache[index].firstY;
                        for (int point = 1; point < pointCount; point++) {
                            pointsX[point] = pointsX[point - 1] + lineCache[index].deltaX[point];
                            pointsY[point] = pointsY[point - 1] + lineCache[index].deltaY[point];
                        }
                        crossingListId = lineCache[index].crossingListId;
                        if (following) {
                            rotatePoints();
                        }
                        short start = lineCache[index].labelStart;
                        short end = lineCache[index].labelEnd;
                        if (currentName.length() <= 0 && oneWay != 1) {
                            continue;
                        }
                        if (scale >= 3 && showStreetNames && currentName.length() != 0 && (!largeText || drawnLabels.indexOf("|" + currentName + "|") == -1)) {
                            int length = 0;
                            linePath.rewind();
                            // The text always runs from left to right.
                            if (pointsX[start] <= pointsX[end]) {
                                for (int point = start; end - 1 - point >= 0; point++) {
                                    int x1 = toScreenX(pointsX[point]);
                                    int y1 = toScreenY(pointsY[point]);
                                    int x2 = toScreenX(pointsX[point + 1]);
                                    int y2 = toScreenY(pointsY[point + 1]);
                                    if (point == start) {
                                        linePath.moveTo(x1, y1);
                                    }
                                    linePath.lineTo(x2, y2);
                                    length += approxDistance(x1, y1, x2, y2);
                                }
                            } else {
                                for (int point = end; point - start - 1 >= 0; point--) {
                                    int x1 = toScreenX(pointsX[point]);
                                    int y1 = toScreenY(pointsY[point]);
                                    int x2 = toScreenX(pointsX[point - 1]);
                                    int y2 = toScreenY(pointsY[point - 1]);
                                    if (point == end) {
                                        linePath.moveTo(x1, y1);
                                    }
                                    linePath.lineTo(x2, y2);
                                    length += approxDistance(x1, y1, x2, y2);
                                }
                            }
                            // The name is drawn only when the stretch is longer than the name plus
                            // two characters. With length 300, 10 characters, charWidth 10 and 3
                            // segments the offset is (300 - 120) / 20 = 9, raised to the minimum
                            // 20.
                            if (length > (currentName.length() + 2) * charWidth) {
                                int offset = (length - (currentName.length() + Math.abs(start - end) - 1) * charWidth) / (charWidth << 1);
                                int textOffset = offset < charWidth * 2 ? charWidth * 2 : offset;
                                canvas.textPaint.setColor(colors[7] - 16777216);
                                this.canvas.drawTextOnPath(currentName, linePath, textOffset, lineHeight / 2 - 4, this.canvas.textPaint);
                                if (largeText) {
                                    drawnLabels.append(currentName).append("|");
                                }
                            }
                        }
                        // One-way arrow in the middle of the labelled stretch.
                        if (scale >= 4 && oneWay == 1) {
                            // The arrow sits on the segment after the middle point, starting a
                            // quarter along it and 16 px long, and is drawn only when the rest of
                            // that segment is at least 16 px.
                            int middle = (end - start >> 1) + start;
                            int x1 = toScreenX(pointsX[middle]);
                            int y1 = toScreenY(pointsY[middle]);
                            int x2 = toScreenX(pointsX[middle + 1]);
                            int y2 = toScreenY(pointsY[middle + 1]);
                            int tailX = x1 * 3 + x2 >> 2;
                            int tailY = y1 * 3 + y2 >> 2;
                            int distance = approxDistance(tailX, tailY, x2, y2);
                            if (distance >= 16) {
                                int tipX = (tailX * distance + x2 * 16 - tailX * 16) / distance;
                                int tipY = (y2 * 16 + tailY * distance - tailY * 16) / distance;
                                this.canvas.textPaint.setColor(-34965);
                                int midX = (tailX + tipX) / 2;
                                int midY = (tailY + tipY) / 2;
                                int quarterX = (midX + tipX) / 2;
                                int quarterY = (midY + tipY) / 2;
                                // stepX/stepY is a quarter of the arrow; turned by 90 degrees it
                                // gives the two side points of the head.
                                int stepX = quarterX - midX;
                                int stepY = quarterY - midY;
                                this.canvas.textPaint.setStrokeWidth(2.0F);
                                this.canvas.drawLine(tailX, tailY, midX, midY);
                                this.canvas.textPaint.setStrokeWidth(1.0F);
                                this.canvas.fillTriangle(tipX, tipY, -stepY + midX, midY + stepX, midX + stepY, midY + -stepX);
                            }
                        }
                    }
                }
                // Main lines are drawn after the other lines and their labels.
                if (scale < 4) {
                    this.canvas.drawMainLines(3, colors[6]);
                } else {
                    canvas.mainLinePaint.setColor(colors[6] - 16777216);
                    canvas.drawPath(canvas.mainLinePath, canvas.mainLinePaint);
                    canvas.drawPath(canvas.mainLinePath, canvas.mainLineOutlinePaint);
                }
                if (scale >= 4) {
                    // Spots are drawn after the lines, so their icons sit on top.
                    for (int node = tile.spotCount - 1; node >= 0; node--) {
                        step = 6;
                        int x = this.tileOriginX + tile.spotX[node];
                        int y = this.tileOriginY + tile.spotY[node];
                        if (x >= viewMinX && x <= viewMaxX && y >= viewMinY) {
                            // step briefly holds viewMaxY, so a logged step outside the listed
                            // numbers comes from here.
                            step = this.viewMaxY;
                            if (y <= this.viewMaxY) {
                                step = 7;
                                this.nodeX = this.tileOriginX + tile.spotX[node];
                                this.nodeY = this.tileOriginY + tile.spotY[node];
                                icon = tile.spotKinds[node];
                                drawPointSymbol(tile.spotCodes[node]);
                                visibleSpots.addElement(new Short((short) node));
                            }
                        }
                    }
                }
                step = 8;
                // The route, flags and markers are drawn over the map.
                drawRoute();
                step = 9;
                drawTurnIcons();
                step = 10;
                if (scale >= 4 && showNodes) {
                    Enumeration markers = visiblePlaces.elements();
                    while (markers.hasMoreElements()) {
                        step = 11;
                        // Positions are recomputed because the node loop has overwritten nodeX
                        // and nodeY since the visibility pass.
                        loadNode(((Short) markers.nextElement()).shortValue());
                        int markerX = this.nodeX;
                        int markerY = this.nodeY;
                        if (markerX >= viewMinX && markerX <= viewMaxX && markerY >= viewMinY && markerY <= this.viewMaxY) {
                            step = 12;
                            int x;
                            int y;
                            if (following) {
                                rotatePoint(this.nodeX, this.nodeY);
                                x = toScreenX(rotatedX);
                                y = toScreenY(rotatedY);
                            } else {
                                x = toScreenX(this.nodeX);
                                y = toScreenY(this.nodeY);
                            }
                            // Row of the 7x7 icon strip for the marker type.
                            int iconRow;
                            if (featureType <= 1) {
                                iconRow = 0;
                            } else if (featureType == 2) {
                                iconRow = 1;
                            } else if (featureType == 3) {
                                iconRow = 2;
                            } else if (featureType == 4) {
                                iconRow = 3;
                            } else {
                                iconRow = 4;
                            }
                            Rect source = new Rect(0, iconRow * 7, 7, (iconRow + 1) * 7);
                            Rect target = new Rect(x - 3, y - 3, x + 3, y + 3);
                            this.canvas.drawBitmap(nodeBitmap, source, target, null);
                        }
                    }
                }
                // The bottom panel is drawn only during tracking or route animation.
                if (gpsInfoVisible || routeInfoVisible) {
                    if (largeText) {
                        this.canvas.textPaint.setTextSize(this.canvas.doubleTextSize);
                    } else {
                        this.canvas.textPaint.setTextSize(16.0F);
                    }
                    step = 24;
                    this.canvas.textPaint.setColor(-889192448);
                    // The panel is five text lines tall at the bottom. With height 800 and
                    // lineHeight 20, the rule drawn next starts at 700, this band starts 3 pixels
                    // lower at 703, and the divider sits at 764. The vertical lines at one and two
                    // thirds split the upper part into three columns.
                    this.canvas.fillBand(height - lineHeight * 5 + 3, viewWidth, lineHeight * 5);
                    this.canvas.textPaint.setColor(-13550518);
                    this.canvas.fillBand(height - lineHeight * 5, viewWidth, 3);
                    this.canvas.drawLine(0, height - lineHeight * 18 / 10, viewWidth, height - lineHeight * 18 / 10);
                    this.canvas.drawLine(viewWidth / 3, height - lineHeight * 5, viewWidth / 3, height - lineHeight * 18 / 10);
                    this.canvas.drawLine(viewWidth * 2 / 3, height - lineHeight * 5, viewWidth * 2 / 3, height - lineHeight * 18 / 10);
                    this.canvas.textPaint.setColor(Color.YELLOW);
                    this.canvas.drawString(statusText, viewWidth >> 1, height - lineHeight / 2, 65);
                    this.canvas.drawString(footerText, viewWidth * 5 / 6, height - lineHeight * 7 / 2, 65);
                    if (endX != -1) {
                        // A endX of -1 means no destination, so the remaining distance
                        // is left out.
                        this.canvas.drawString(formatRemaining(endX, endY), viewWidth * 5 / 6, height - lineHeight * 5 / 2, 65);
                    }
                    if (gpsInfoVisible) {
                        this.canvas.drawString(centerTopText, viewWidth >> 1, height - lineHeight * 7 / 2, 65);
                        this.canvas.drawString(speedText, viewWidth >> 1, height - lineHeight * 5 / 2, 65);
                        if (following) {
                            // A speed text still containing "0.0 " counts as not moving. The first
                            // other value sets speedShown, which nothing here clears, so from then on
                            // the GPS lines replace the left-hand texts.
                            if (speedText.indexOf("0.0 ") == -1) {
                                speedShown = true;
                                int x = viewWidth / 6;
                                int y = height - lineHeight * 7 / 2 + 4;
                                // arrowState -1 or -2 shows the left icon, 1 or 2 shows the
                                // right icon, and any other value, including the initial -3, shows
                                // the straight icon.
                                if (arrowState != -1 && arrowState != -2) {
                                    if (arrowState != 1 && arrowState != 2) {
                                        this.canvas.drawImage(arrowImageStraight, x, y, 3);
                                    } else {
                                        x -= 5;
                                        this.canvas.drawImage(arrowImageRight, x * 2 + this.arrowImageRight.getWidth() >> 1, y, 3);
                                    }
                                } else {
                                    x += 5;
                                    this.canvas.drawImage(arrowImageLeft, x * 2 - this.arrowImageLeft.getWidth() >> 1, y, 3);
                                }
                            } else if (speedShown) {
                                this.canvas.drawString(gps.accuracyText, 0, height - lineHeight * 7 / 2, 68);
                                this.canvas.drawString(gps.altitudeText, 0, height - lineHeight * 5 / 2, 68);
                            } else {
                                this.canvas.drawString(leftTopText, viewWidth / 6, height - lineHeight * 7 / 2, 65);
                                this.canvas.drawString(leftBottomText, viewWidth / 6, height - lineHeight * 5 / 2, 65);
                            }
                            drawCompass();
                        } else if (speedText.indexOf("0.0 ") == -1) {
                            speedShown = true;
                            this.canvas.drawString(gps.accuracyText, 0, height - lineHeight * 7 / 2, 68);
                            this.canvas.drawString(gps.altitudeText, 0, height - lineHeight * 5 / 2, 68);
                        } else if (speedShown) {
                            this.canvas.drawString(gps.accuracyText, 0, height - lineHeight * 7 / 2, 68);
                            this.canvas.drawString(gps.altitudeText, 0, height - lineHeight * 5 / 2, 68);
                        } else {
                            this.canvas.drawString(leftTopText, viewWidth / 6, height - lineHeight * 7 / 2, 65);
                            this.canvas.drawString(leftBottomText, viewWidth / 6, height - lineHeight * 5 / 2, 65);
                        }
                    } else {
                        this.canvas.drawString(infoTopText, viewWidth >> 1, height - lineHeight * 7 / 2, 65);
                        if (endX != -1) {
                            this.canvas.drawString(infoBottomText, viewWidth >> 1, height - lineHeight * 5 / 2, 65);
                        }
                        if (following) {
                            int x = viewWidth / 6;
                            int y = height - lineHeight * 7 / 2 + 4;
                            if (arrowState != -1 && arrowState != -2) {
                                if (arrowState != 1 && arrowState != 2) {
                                    this.canvas.drawImage(arrowImageStraight, x, y, 3);
                                } else {
                                    x -= 5;
                                    this.canvas.drawImage(arrowImageRight, x * 2 + this.arrowImageRight.getWidth() >> 1, y, 3);
                                }
                            } else {
                                x += 5;
                                this.canvas.drawImage(arrowImageLeft, x * 2 - this.arrowImageLeft.getWidth() >> 1, y, 3);
                            }
                            drawCompass();
                        }
                    }
                    this.canvas.textPaint.setTextSize(textSize);
                }
                // found and redrawPending are cleared only when the frame completes; after an
                // exception both stay as they were.
                found = false;
                redrawPending = false;
            } else {
                visibleSpots.removeAllElements();
                visiblePlaces.removeAllElements();
                visibleLines.removeAllElements();
                labeledLines.removeAllElements();
                this.canvas.lowerLinePath.rewind();
                this.canvas.paleLinePath.rewind();
                this.canvas.casingPath.rewind();
                this.canvas.middleLinePath.rewind();
                this.canvas.upperLinePath.rewind();
                this.canvas.topLinePath.rewind();
                this.canvas.mainLinePath.rewind();
                for (int line = 0; line < tile.lineCount; line++) {
                    step = 3;
                    this.currentFeatureId = tile.lineCodes[line] % 200000000;
                    featureType = (byte) (tile.lineCodes[line] / 200000000);
                    // Here type 3 lines pass at any scale, and type 5 also needs zoomLevel 0 or
                    // more.
                    if ((featureType != 1 || scale >= 4) && (featureType != 2 || scale >= 2) && (featureType != 5 || showMainLines && zoomLevel >= 0)) {
                        int minX = this.tileOriginX + tile.lineMinX[line];
                        int minY = this.tileOriginY + tile.lineMinY[line];
                        int maxX = this.tileOriginX + tile.lineMaxX[line];
                        int maxY = this.tileOriginY + tile.lineMaxY[line];
                        if (maxX > viewMinX && minX < viewMaxX && maxY > viewMinY && minY < this.viewMaxY) {
                            step = 4;
                            addLine(this.currentFeatureId);
                        }
                    }
                }
                // The lowest zoom level uses 2 px lines.
                if (zoomLevel == -2) {
                    this.canvas.setLineWidth(2);
                } else {
                    this.canvas.setLineWidth(4);
                }
                this.canvas.drawLowerLines(colors[2]);
                if (scale >= 2) {
                    this.canvas.drawMiddleLines(colors[3]);
                }
                this.canvas.drawUpperLines(colors[4]);
                this.canvas.drawTopLines(colors[5]);
                if (zoomLevel >= 0) {
                    this.canvas.drawMainLines(scale, colors[6]);
                }
                // Point symbols appear here only below scale 2. visibleSpots, visiblePlaces and
                // visibleLines stay empty in this branch.
                if (scale < 2) {
                    for (int node = tile.spotCount - 1; node >= 0; node--) {
                        step = 60;
                        int x = this.tileOriginX + tile.spotX[node];
                        int y = this.tileOriginY + tile.spotY[node];
                        if (x >= viewMinX && x <= viewMaxX && y >= viewMinY) {
                            step = this.viewMaxY;
                            if (y <= this.viewMaxY) {
                                step = 70;
                                this.nodeX = this.tileOriginX + tile.spotX[node];
                                this.nodeY = this.tileOriginY + tile.spotY[node];
                                drawPointSymbol(tile.spotCodes[node]);
                            }
                        }
                    }
                }
                step = 5;
                drawRoute();
                step = 6;
                drawTurnIcons();
                found = false;
                redrawPending = false;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Both catches restore the text size and log the step reached, leaving the back buffer
            // partly drawn.
            this.canvas.textPaint.setTextSize(textSize);
            Log.e("mc16", "debug " + step, e);
        } catch (Exception e) {
            this.canvas.textPaint.setTextSize(textSize);
            Log.e("mc161", "debug " + step, e);
        }
    }

    /**
     * Node positions are in entries 'n/<nodeId >> 12>' of 4096 nodes each. A negative first int
     * marks absolute 8-byte records, otherwise 4-byte short offsets from the base, so node 5000 is
     * record 904 of 'n/1'.
     */
    private final void loadNodePosition(int nodeId) {
        try {
            // The end node's coordinates are taken from endNodeX/endNodeY without reading a file.
            if (nodeId == this.endNodeId) {
                nodeX = endNodeX;
                nodeY = endNodeY;
            } else {
                InputStream inputStream = loader.openEntry("n/" + Integer.toString(nodeId >> 12));
                new DataInputStream(inputStream).readFully(readBuffer, 0, loader.length);
                inputStream.close();
                readPos = 0;
                int baseX = readInt();
                int baseY = readInt();
                if (baseX < 0) {
                    readPos += (nodeId % 4096) << 3;
                    nodeX = readInt();
                    nodeY = readInt();
                } else {
                    readPos += (nodeId % 4096) << 2;
                    nodeX = baseX + readShort();
                    nodeY = readShort() + baseY;
                }
                inputStream.close();
            }
        } catch (Exception e) {
            Log.e("mc12", e.getMessage(), e);
        }
    }

    private final void collectVisibleLines() {
        // Collects the index of every line whose screen rectangle overlaps the view.
        this.visibleLines.removeAllElements();
        short count = this.tile.lineCount;

        for (int i = 0; count - i > 0; i++) {
            int q1x = this.toScreenX(this.tileOriginX + this.tile.lineMinX[i]);
            int q1y = this.toScreenY(this.tileOriginY + this.tile.lineMinY[i]);
            int q2x = this.toScreenX(this.tileOriginX + this.tile.lineMaxX[i]);
            int q2y = this.toScreenY(this.tileOriginY + this.tile.lineMaxY[i]);

            // This uses screen boxes, unlike the world-space cull in drawMap; runRouteSearch calls
            // it so findWayBetween sees the lines around each node.
            if (q2x <= 0 || q1x - this.viewWidth >= 0 || q2y - this.height >= 0 || q1y <= 0) {
                continue;
            }

            this.visibleLines.addElement(new Short((short) i));
        }
    }

    // Loads the outgoing edges of a node: pointCount receives the degree, the
    // first pointCount slots of neighborIds and neighborCosts the neighbour ids and edge costs.
    // Without the preloaded cache the edges are read from "r/<chunk>" entries of
    // 2048 nodes each; up to four chunks stay in bufferA-bufferD, replaced round-robin.
    // A negative degree means each edge is stored as an absolute int id and a cost,
    // otherwise as a short id relative to nodeId and a cost.
    private final void loadNodeEdges(int nodeId) {
        if (this.cacheLoaded) {
            // blockEdgeStarts holds one base index per 2048-node block, and nodeEdgeOffsets holds each
            // node's offset within its block.
            int blockStart = this.blockEdgeStarts[nodeId >> 11];
            int nodeOffset = this.nodeEdgeOffsets[nodeId];
            int startIndex = blockStart + nodeOffset;
            // A node's edges end where the next node's begin, and the last node's edges end at
            // edgeCount. For example, node 5000 starts at blockEdgeStarts[2] + nodeEdgeOffsets[5000],
            // since 5000 >> 11 = 2.
            int endIndex = (nodeId + 1 == this.nodeCount)
                    ? this.edgeCount
                    : this.blockEdgeStarts[(nodeId + 1) >> 11]
                        + this.nodeEdgeOffsets[nodeId + 1];
            // The degree is cast to a byte, so a node may have at most 127 edges here.
            this.pointCount = (byte) (endIndex - startIndex);
            for (int i = 0; this.pointCount - i > 0; i++) {
                this.neighborIds[i] = this.edgeTargets[startIndex + i];
                this.neighborCosts[i] = this.edgeCosts[startIndex + i];
            }
        } else {
            int startBlock = nodeId >> 11;

            try {
                // Look for the chunk among the four loaded ones; -1 means it is not loaded.
                this.activeChunk = -1;
                for (int i = 0; i < 4; i++) {
                    if (this.chunkIds[i] == startBlock) {
                        this.activeChunk = (byte) i;
                        break;
                    }
                }
                if (this.activeChunk == -1) {
                    // Miss: advance the round-robin pointer.
                    this.nextChunkSlot++;
                    if (this.nextChunkSlot == 4) { this.nextChunkSlot = 0; }
                    this.activeChunk = this.nextChunkSlot;

                    // The block id is recorded before reading, which is why the catch resets it.
                    this.chunkIds[this.activeChunk] = startBlock;
                    DataInputStream inStream = new DataInputStream(this.loader.openEntry("r/" + Integer.toString(startBlock)));
                    int blockSize = this.loader.length;
                    // Buffers only grow, so a slot keeps its largest size until runRouteSearch
                    // shrinks all four after a search.
                    if (this.activeChunk == 0) {
                        if (blockSize > this.bufferA.length) {
                            this.bufferA = new byte[blockSize];
                        }
                        inStream.readFully(this.bufferA, 0, blockSize);
                    } else if (this.activeChunk == 1) {
                        if (blockSize > this.bufferB.length) {
                            this.bufferB = new byte[blockSize];
                        }
                        inStream.readFully(this.bufferB, 0, blockSize);
                    } else if (this.activeChunk == 2) {
                        if (blockSize > this.bufferC.length) {
                            this.bufferC = new byte[blockSize];
                        }
                        inStream.readFully(this.bufferC, 0, blockSize);
                    } else if (this.activeChunk == 3) {
                        if (blockSize > this.bufferD.length) {
                            this.bufferD = new byte[blockSize];
                        }
                        inStream.readFully(this.bufferD, 0, blockSize);
                    }
                    inStream.close();
                }
            } catch (Exception e) {
                Log.e("mc14", e.getMessage(), e);
                // A chunk that could not be read is not kept as loaded, and gives no edges.
                this.chunkIds[this.activeChunk] = -1;
                this.pointCount = 0;
                return;
            }

            // Each node in the chunk has a 2-byte offset at 2 * (nodeId % 2048).
            this.readPos = (nodeId % 2048) << 1;
            // Java evaluates operands left to right, so readPos is read after readChunkShort() has
            // run and includes any advance it makes. The stored short is biased by 0x7fff, so
            // stored values -32768..32767 give offsets -1..65534.
            this.readPos = this.readChunkShort() + 0x7fff + this.readPos;

            // Read the degree byte from the selected chunk.
            byte b;
            if (this.activeChunk == 0) {
                b = this.bufferA[this.readPos];
            } else if (this.activeChunk == 1) {
                b = this.bufferB[this.readPos];
            } else if (this.activeChunk == 2) {
                b = this.bufferC[this.readPos];
            } else if (this.activeChunk == 3) {
                b = this.bufferD[this.readPos];
            } else {
                b = 0;
            }
            this.readPos++;
            this.pointCount = b;

            // An absolute edge takes 6 bytes, a 4-byte id then a 2-byte cost; a relative edge
            // takes 4.
            if (this.pointCount < 0) {
                this.pointCount = (byte) -this.pointCount;
                for (int i = 0; this.pointCount - i > 0; i++) {
                    int pos = this.readPos;
                    this.neighborIds[i] = (this.activeChunk == 0)
                        ? ((this.bufferA[pos] & 0xff) << 24)
                            | ((this.bufferA[pos + 1] & 0xff) << 16)
                            | ((this.bufferA[pos + 2] & 0xff) << 8)
                            | (this.bufferA[pos + 3] & 0xff)
                        : (this.activeChunk == 1)
                            ? ((this.bufferB[pos] & 0xff) << 24)
                                | ((this.bufferB[pos + 1] & 0xff) << 16)
                                | ((this.bufferB[pos + 2] & 0xff) << 8)
                                | (this.bufferB[pos + 3] & 0xff)
                            : (this.activeChunk == 2)
                                ? ((this.bufferC[pos] & 0xff) << 24)
                                    | ((this.bufferC[pos + 1] & 0xff) << 16)
                                    | ((this.bufferC[pos + 2] & 0xff) << 8)
                                    | (this.bufferC[pos + 3] & 0xff)
                                : (this.activeChunk == 3)
                                    ? ((this.bufferD[pos] & 0xff) << 24)
                                        | ((this.bufferD[pos + 1] & 0xff) << 16)
                                        | ((this.bufferD[pos + 2] & 0xff) << 8)
                                        | (this.bufferD[pos + 3] & 0xff)
                                    : 0;
                    this.readPos += 4;
                    this.neighborCosts[i] = this.readChunkShort();
                }
            } else {
                for (int i = 0; this.pointCount - i > 0; i++) {
                    this.neighborIds[i] = this.readChunkShort() + nodeId;
                    this.neighborCosts[i] = this.readChunkShort();
                }
            }
        }
    }

    // Estimated cost from a node to the target (endNodeX, endNodeY). Taken from the
    // preloaded table, or from a per-cell cache read from "s<row % 10>/<row>.<column>".
    private final int getEstimate(int nodeId) {
        int estimate;
        if (this.cacheLoaded) {
            // Stored values are biased by 0x7fff and shifted by 6, so -32767 decodes to 0 and
            // -32700 to 67 << 6 = 4288; mode 1 divides by 10.
            estimate = this.nodeEstimates[nodeId] + 0x7fff << 6;
            if (this.routeType == 1) {
                estimate /= 10;
            }
        } else {
            estimate = binarySearch(this.cellNodeIds, this.cellNodeCount, nodeId);
            if (estimate >= 0) {
                estimate = this.cellEstimates[estimate] + 0x7fff << 6;
                if (this.routeType == 1) {
                    estimate /= 10;
                }
            } else {
                int j;
                // A miss reads the whole cell around the node's position and computes estimates
                // for every node in it, so neighbours in that cell hit later.
                this.loadNodePosition(nodeId);
                int column = this.nodeX / this.cellWidth;
                int row = this.nodeY / this.cellHeight;
                int originX = column * this.cellWidth;
                int originY = row * this.cellHeight;

                try {
                    DataInputStream inputStream = new DataInputStream(this.loader.openEntry("s" + Integer.toString(row % 10) + "/" + Integer.toString(row) + "." + Integer.toString(column)));
                    inputStream.readFully(this.readBuffer, 0, 2);
                    this.readPos = 0;
                    this.cellNodeCount = this.readShort();
                    // Each entry is 8 bytes: an int node id, then x and y as shorts relative to
                    // the cell origin. readBuffer must hold cellNodeCount * 8 bytes.
                    inputStream.readFully(this.readBuffer, 0, this.cellNodeCount * 8);
                    this.readPos = 0;
                    inputStream.close();
                } catch (Exception e) {
                    Log.e("mc15", e.getMessage(), e);
                    // With no cell read, the cache holds nothing and the estimate is 0.
                    this.cellNodeCount = 0;
                    return 0;
                }
                this.cellNodeIds = new int[this.cellNodeCount];
                this.cellEstimates = new short[this.cellNodeCount];
                for (j = 0; j < this.cellNodeCount; j++) {
                    this.cellNodeIds[j] = this.readInt();
                    // The cell entry is the same 's' tile entry loadTile reads, and its leading
                    // place records give the node ids; % 2900 drops the type packed into x, as in
                    // loadNode.
                    int pointX = this.readShort() % 2900 + originX;
                    int pointY = this.readShort() + originY;
                    // The shifted distance is capped at 65534 before the bias, so it fits a short.
                    this.cellEstimates[j] = (short) (Math.min(this.estimateDistance(pointX, pointY, this.endNodeX, this.endNodeY) >> 6, 65534) - 0x7fff);
                }
                // The node is expected in its own cell's list.
                j = binarySearch(this.cellNodeIds, this.cellNodeCount, nodeId);
                estimate = this.cellEstimates[j];
                estimate = (estimate + 0x7fff << 6);
                if (this.routeType == 1) {
                    estimate /= 10;
                }
            }
        }
        return estimate;
    }

    /**
     * Keeps the world point under the cursor fixed: it is read before the change and the scroll is
     * recomputed after. zoomLevel rises towards 0 first, then scale up to 30.
     */
    final void zoomIn() {
        int worldX;
        int worldY;
        if (this.zoomLevel < 0) {
            this.redrawPending = true;
            worldX = this.toWorldX(this.cursorX);
            worldY = this.toWorldY(this.cursorY);
            this.zoomLevel++;
            this.scrollX = this.scaleDistance(worldX) - this.cursorX;
            this.scrollY = this.scaleDistanceY(worldY) + this.cursorY;
            this.loadTile();
            this.drawMap();
        } else if (this.scale < 30) {
            this.redrawPending = true;
            worldX = this.toWorldX(this.cursorX);
            worldY = this.toWorldY(this.cursorY);
            this.scale++;
            this.scrollX = this.scaleDistance(worldX) - this.cursorX;
            this.scrollY = this.scaleDistanceY(worldY) + this.cursorY;
            this.loadTile();
            this.drawMap();
        }
        this.postInvalidate();
    }

    // Formats a map distance in miles or kilometres with three decimals.
    private final String formatDistance(int value) {
        // The scaled value is read as thousandths and padded to three decimals. For example, 5
        // becomes "0.005" and 1234 becomes "1.234". latScale must be at least 1000, or the
        // divisor is zero.
        String text;
        if (this.useMiles) {
            // latScale / 1000 with 68 or 111: at latScale 100000, value 1000 gives 1000 * 111 /
            // 100 = 1110, shown as '1.110 km'.
            StringBuffer buffer = new StringBuffer().append(value * 68 / (this.latScale / 1000));
            if (buffer.length() == 1) {
                buffer.insert(0, "0.00");
            } else if (buffer.length() == 2) {
                buffer.insert(0, "0.0");
            } else if (buffer.length() == 3) {
                buffer.insert(0, "0.");
            } else {
                buffer.insert(buffer.length() - 3, ".");
            }
            text = buffer.append(" mi").toString();
        } else {
            StringBuffer buffer = new StringBuffer().append(value * 111 / (this.latScale / 1000));
            if (buffer.length() == 1) {
                buffer.insert(0, "0.00");
            } else if (buffer.length() == 2) {
                buffer.insert(0, "0.0");
            } else if (buffer.length() == 3) {
                buffer.insert(0, "0.");
            } else {
                buffer.insert(buffer.length() - 3, ".");
            }
            text = buffer.append(" km").toString();
        }
        return text;
    }

    /**
     * Zooms out one step, the reverse of zoomIn: scale falls to 1, then zoomLevel falls to
     * -2.
     */
    final void zoomOut() {
        int worldX;
        int worldY;

        // At scale 1 the next step lowers zoomLevel, down to -2.
        if (this.scale == 1) {
            if (this.zoomLevel > -2) {
                this.redrawPending = true;
                worldX = this.toWorldX(this.cursorX);
                worldY = this.toWorldY(this.cursorY);
                this.zoomLevel--;
                this.scrollX = this.scaleDistance(worldX) - this.cursorX;
                this.scrollY = this.scaleDistanceY(worldY) + this.cursorY;

                this.loadTile();

                this.drawMap();
            }
        } else if (this.scale > 1) {
            this.redrawPending = true;
            worldX = this.toWorldX(this.cursorX);
            worldY = this.toWorldY(this.cursorY);
            this.scale--;
            this.scrollX = this.scaleDistance(worldX) - this.cursorX;
            this.scrollY = this.scaleDistanceY(worldY) + this.cursorY;
            this.loadTile();
            this.drawMap();
        }
        this.postInvalidate();
    }

    /**
     * Needs both start and end set. Zooms to scale 8, searches only when no route is held, builds
     * the polyline, then animates it; with a route held it goes straight to the animation from
     * route.resumeIndex.
     */
    private final void runRouteSearch() {
        byte savedScale;
        if (this.startX == -1) {
            this.dirty = true;
            this.statusText = this.getMessage(28);
            this.infoText = "";
            this.postInvalidate();
        } else if (this.endX == -1) {
            this.dirty = true;
            this.statusText = this.getMessage(29);
            this.infoText = "";
            this.postInvalidate();
        } else {
            while (this.scale < 8) {
                this.zoomIn();
            }
            drive:
            {
                if (this.routeNodeCount == 0) {
                    try {
                        savedScale = this.scale;
                        this.distance = approxDistance(this.startX, this.startY, this.endX, this.endY);
                        if (this.nodeCount == 0) {
                            this.dirty = true;
                            this.statusText = this.getMessage(5);
                            this.infoText = "";
                            this.postInvalidate();
                        } else if (this.allowLongRoute || this.distance <= 5000) {
                            // The end area is drawn first, so visibleLines and visiblePlaces cover
                            // it for the snapping below.
                            this.targetX = this.endX;
                            this.targetY = this.endY;
                            this.centerOn(this.targetX, this.targetY);
                            this.redrawPending = true;
                            this.drawMap();
                            this.findNearestPoint(this.endX, this.endY);
                            int roadEndX = this.nodeX;
                            int roadEndY = this.nodeY;
                            this.endNodeId = this.findNearestNode(1, roadEndX, roadEndY);
                            if (this.endNodeId == -1) {
                                this.dirty = true;
                                this.readMessages(9);
                                this.postInvalidate();
                            } else {
                                // With the edge cache, estimates for all nodes are computed up
                                // front from the 'n' entries; otherwise getEstimate fills them
                                // cell by cell.
                                if (this.cacheLoaded && this.nodeCount > 0) {
                                    try {
                                        int fullEntries = this.nodeCount / 4096;
                                        int entry = 0;
                                        while (entry < fullEntries) {
                                            InputStream inputStream = this.loader.openEntry("n/" + Integer.toString(entry));
                                            new DataInputStream(inputStream).readFully(this.readBuffer, 0, this.loader.length);
                                            this.readPos = 0;
                                            inputStream.close();
                                            int baseX = this.readInt();
                                            int baseY = this.readInt();
                                            int pointX;
                                            int node;
                                            if (baseX < 0) {
                                                node = entry * 4096;
                                                while (node < (entry + 1) * 4096) {
                                                    pointX = this.readInt();
                                                    int pointY = this.readInt();
                                                    this.nodeEstimates[node] = (short) ( Math.min(this.estimateDistance(pointX, pointY, this.endNodeX, this.endNodeY) >> 6, 65534) - 0x7fff);
                                                    ++node;
                                                }
                                            } else {
                                                node = entry * 4096;
                                                while (node < (entry + 1) * 4096) {
                                                    pointX = this.readShort() + baseX;
                                                    int pointY = this.readShort() + baseY;
                                                    this.nodeEstimates[node] = (short) ( Math.min(this.estimateDistance(pointX, pointY, this.endNodeX, this.endNodeY) >> 6, 65534) - 0x7fff);
                                                    ++node;
                                                }
                                            }
                                            ++entry;
                                        }
                                        InputStream inputStream = this.loader.openEntry("n/" + Integer.toString(fullEntries));
                                        new DataInputStream(inputStream).readFully(this.readBuffer, 0, this.loader.length);
                                        this.readPos = 0;
                                        inputStream.close();
                                        int baseX = this.readInt();
                                        int baseY = this.readInt();
                                        int node;
                                        int pointX;
                                        if (baseX < 0) {
                                            node = fullEntries * 4096;
                                            while (node < this.nodeCount) {
                                                pointX = this.readInt();
                                                int pointY = this.readInt();
                                                this.nodeEstimates[node] = (short) ( Math.min(this.estimateDistance(pointX, pointY, this.endNodeX, this.endNodeY) >> 6, 65534) - 0x7fff);
                                                ++node;
                                            }
                                        } else {
                                            node = fullEntries * 4096;

                                            while (node < this.nodeCount) {
                                                pointX = this.readShort() + baseX;
                                                int pointY = this.readShort() + baseY;
                                                this.nodeEstimates[node] = (short) ( Math.min(this.estimateDistance(pointX, pointY, this.endNodeX, this.endNodeY) >> 6, 65534) - 0x7fff);
                                                ++node;
                                            }
                                        }
                                    } catch (Exception exception) {
                                        Log.e("mc5", exception.getMessage(), exception);
                                    }
                                }
                                this.dirty = true;
                                if (this.routeType == 1) {
                                    this.statusText = this.getMessage(11);
                                } else {
                                    this.statusText = this.getMessage(12);
                                }
                                this.infoText = "";
                                // The start area is drawn the same way before snapping the start.
                                this.targetX = this.startX;
                                this.targetY = this.startY;
                                this.centerOn(this.targetX, this.targetY);
                                this.redrawPending = true;
                                this.drawMap();
                                this.postInvalidate();
                                this.findNearestPoint(this.startX, this.startY);
                                int roadStartX = this.nodeX;
                                int roadStartY = this.nodeY;
                                this.startNodeId = this.findNearestNode(0, roadStartX, roadStartY);
                                if (this.startNodeId == -1) {
                                    this.dirty = true;
                                    this.readMessages(13);
                                    this.postInvalidate();
                                } else {
                                    // The route arrays shrink to one slot during the search and
                                    // grow again afterwards.
                                    this.route.pointCount = 0;
                                    this.route.xs = new int[1];
                                    this.route.ys = new int[1];
                                    System.gc();

                                    try {
                                        // taskRunning blocks touches and touch lookup during the
                                        // search.
                                        this.taskRunning = true;
                                        long searchStart = System.currentTimeMillis();
                                        this.dirty = this.findRoute(this.startNodeId, this.endNodeId);
                                        this.taskRunning = false;

                                        System.out.println(new StringBuffer().append("Search time (ms): ").append(System.currentTimeMillis() - searchStart).toString());
                                        System.out.println(new StringBuffer().append("Cost ").append(this.distance).toString());
                                        // Chunk buffers and cell estimates are dropped after the
                                        // search, in both outcomes.
                                        this.bufferA = new byte[1];
                                        this.bufferB = new byte[1];
                                        this.bufferC = new byte[1];
                                        this.bufferD = new byte[1];
                                        this.nextChunkSlot = -1;
                                        for (int j = 0; j < 4; j++) {
                                            this.chunkIds[j] = -1;
                                        }
                                        this.cellNodeIds = null;
                                        this.cellEstimates = null;
                                        this.cellNodeCount = 0;
                                    } catch (OutOfMemoryError outOfMemoryError) {
                                        this.bufferA = new byte[1];
                                        this.bufferB = new byte[1];
                                        this.bufferC = new byte[1];
                                        this.bufferD = new byte[1];
                                        this.nextChunkSlot = -1;
                                        for (int j = 0; j < 4; j++) {
                                            this.chunkIds[j] = -1;
                                        }
                                        this.cellNodeIds = null;
                                        this.cellEstimates = null;
                                        this.cellNodeCount = 0;
                                        this.routeNodeCount = 0;
                                        this.route.resumeIndex = 0;
                                        this.readMessages(15);
                                        this.dirty = false;
                                        Log.v("mc10", new StringBuffer().append(this.statusText).append(this.infoText).toString());
                                    }
                                    System.gc();
                                    // The arrays are set to maxLinePoints, then to 2048 when a
                                    // route was found.
                                    this.route.xs = new int[this.maxLinePoints];
                                    this.route.ys = new int[this.maxLinePoints];
                                    String routeMessage = null;
                                    if (this.dirty) {
                                        this.route.xs = new int[2048];
                                        this.route.ys = new int[2048];
                                        routeMessage = this.statusText;
                                        this.dirty = true;
                                        this.targetX = this.startX;
                                        this.targetY = this.startY;
                                        this.centerOn(this.targetX, this.targetY);
                                        this.redrawPending = true;
                                        this.drawMap();
                                        this.postInvalidate();
                                    } else {
                                        this.routeNodeCount = 0;
                                        this.route.resumeIndex = 0;
                                        this.dirty = true;
                                        this.targetX = this.startX;
                                        this.targetY = this.startY;
                                        this.centerOn(this.targetX, this.targetY);
                                        this.redrawPending = true;
                                        this.drawMap();
                                        this.postInvalidate();
                                    }
                                    // The polyline starts with the start point and its snapped
                                    // point, then each leg's points found by findWayBetween.
                                    if (this.routeNodeCount != 0) {
                                        this.route.pointCount = 2;
                                        this.route.xs[0] = this.startX;
                                        this.route.ys[0] = this.startY;
                                        this.route.xs[1] = roadStartX;
                                        this.route.ys[1] = roadStartY;
                                        this.computeRouteBounds();
                                        boolean viewReset = false;
                                        int j = 0;
                                        // Walks consecutive pairs of route nodes, so routeNodeCount
                                        // nodes give routeNodeCount - 1 segments.
                                        while (this.routeNodeCount - j - 1 > 0 && this.route.pointCount < 2045) {
                                            this.loadNodePosition(this.routeNodes[j]);
                                            int fromX = this.nodeX;
                                            int fromY = this.nodeY;
                                            // Once a node lies more than height units from the
                                            // start, the start is drawn once and scale becomes 10
                                            // for the rest of the tracing; bounds then stop
                                            // updating until the end.
                                            if (!viewReset && Math.abs(fromX - this.startX) + Math.abs(fromY - this.startY) > this.height) {
                                                this.targetX = this.startX;
                                                this.targetY = this.startY;
                                                this.centerOn(this.targetX, this.targetY);
                                                this.redrawPending = true;
                                                this.drawMap();
                                                this.statusText = routeMessage;
                                                this.postInvalidate();
                                                viewReset = true;
                                                this.scale = 10;
                                            }
                                            this.loadNodePosition(this.routeNodes[j + 1]);
                                            int toX = this.nodeX;
                                            int toY = this.nodeY;
                                            this.targetX = toX;
                                            this.targetY = toY;
                                            // Centring on each node loads its tile for
                                            // collectVisibleLines.
                                            this.centerOn(this.targetX, this.targetY);
                                            this.redrawPending = true;
                                            this.collectVisibleLines();
                                            // On success, targetX and targetY are reused as the
                                            // first and last index of the segment in pointsX/pointsY,
                                            // no longer as coordinates.
                                            this.dirty = this.findWayBetween(fromX, fromY, toX, toY);
                                            if (this.dirty) {
                                                this.legNames[j] = this.statusText;
                                                int point;
                                                // targetX < targetY means the leg runs forward along
                                                // the way; the leg's last point is left out, since
                                                // the next leg starts there.
                                                if (this.targetX < this.targetY) {
                                                    point = this.targetX;
                                                    while (point < this.targetY) {
                                                        if (this.pointsX[point] == fromX && this.pointsY[point] == fromY) {
                                                            // Overwrites the node id in routeNodes[j] with the
                                                            // polyline index where that node's point was
                                                            // appended. Iteration j has already loaded
                                                            // routeNodes[j], and iteration j + 1 still reads an
                                                            // unreplaced id, so the order is safe.
                                                            this.routeNodes[j] = this.route.pointCount;
                                                        }
                                                        this.route.xs[this.route.pointCount] = this.pointsX[point];
                                                        this.route.ys[this.route.pointCount] = this.pointsY[point];
                                                        ++this.route.pointCount;
                                                        // Stops at 2045, here and in the outer loop, so the three
                                                        // closing points below land in slots 2045..2047 of the
                                                        // 2048-slot arrays.
                                                        if (this.route.pointCount == 2045) break;
                                                        ++point;
                                                    }
                                                } else {
                                                    point = this.targetX;
                                                    while (point > this.targetY) {
                                                        if (this.pointsX[point] == fromX && this.pointsY[point] == fromY) {
                                                            this.routeNodes[j] = this.route.pointCount;
                                                        }
                                                        this.route.xs[this.route.pointCount] = this.pointsX[point];
                                                        this.route.ys[this.route.pointCount] = this.pointsY[point];
                                                        ++this.route.pointCount;
                                                        if (this.route.pointCount == 2045) break;
                                                        --point;
                                                    }
                                                }
                                                if (!viewReset) {
                                                    this.computeRouteBounds();
                                                }
                                                ++j;
                                                continue;
                                            }
                                            // A leg with no way between its nodes drops the whole
                                            // route and restores the scale.
                                            this.scale = savedScale;
                                            this.routeNodeCount = 0;
                                            this.route.resumeIndex = 0;
                                            this.route.pointCount = 0;
                                            this.statusText = this.getMessage(24);
                                            this.dirty = true;
                                            this.targetX = this.startX;
                                            this.targetY = this.startY;
                                            this.centerOn(this.targetX, this.targetY);
                                            this.redrawPending = true;
                                            this.drawMap();
                                            this.postInvalidate();
                                            break drive;
                                        }
                                        // The closing points are the last node, the snapped end
                                        // point and the end itself.
                                        this.scale = savedScale;
                                        this.loadNodePosition(this.routeNodes[this.routeNodeCount - 1]);
                                        this.route.xs[this.route.pointCount] = this.nodeX;
                                        this.route.ys[this.route.pointCount] = this.nodeY;
                                        ++this.route.pointCount;
                                        this.route.xs[this.route.pointCount] = roadEndX;
                                        this.route.ys[this.route.pointCount] = roadEndY;
                                        ++this.route.pointCount;
                                        this.route.xs[this.route.pointCount] = this.endX;
                                        this.route.ys[this.route.pointCount] = this.endY;
                                        ++this.route.pointCount;
                                        this.computeRouteBounds();
                                    }
                                }
                            }
                        } else {
                            // Too far apart: messages 6 or 7 and 8 are shown instead of searching.
                            this.dirty = true;
                            if (this.useMiles) {
                                this.statusText = this.getMessage(6);
                            } else {
                                this.statusText = this.getMessage(7);
                            }
                            this.infoText = this.getMessage(8);
                            this.postInvalidate();
                        }
                    } catch (Exception exception) {
                        Log.e("mc21", exception.getMessage(), exception);
                    }
                }
            }
            // The animation runs after any search, and also straight away when a route was already
            // held.
            this.taskRunning = true;
            this.routeInfoVisible = true;
            this.announcedId = -1;
            this.animateRoute();
            this.taskRunning = false;
            this.routeInfoVisible = false;
            this.redrawPending = true;
            this.drawMap();
            this.postInvalidate();
        }
    }

    /**
     * Shows the search dialog; mode 1 takes its title from 'sl' and other modes from 'sp', and a
     * failed read leaves an empty title.
     */
    private final void openSearch(int screenState) {
        this.gps.screenState = screenState;
        if (this.gps.screenState == 1) {
            String title = "";
            try {
                DataInputStream dataInputStream = new DataInputStream(this.loader.openEntry("sl"));
                title = dataInputStream.readUTF();
                dataInputStream.close();
            } catch (Exception exception) {
                Log.e("mc18", exception.getMessage(), exception);
            }
            this.activeDialog = new MapSearchView(this.gps.screenState, title, this);
        } else {
            String title = "";
            try {
                DataInputStream dataInputStream = new DataInputStream(this.loader.openEntry("sp"));
                title = dataInputStream.readUTF();
                dataInputStream.close();
            } catch (Exception exception) {
                Log.e("mc19", exception.getMessage(), exception);
            }
            this.activeDialog = new MapSearchView(this.gps.screenState, title, this);
        }
        this.gps.setContentView(this.activeDialog);
    }

    /**
     * Applies the row picked in the search dialog, then centers the map and returns to the map
     * view. Nothing happens unless the list has more than firstRow rows. In modes other than 1, 2
     * and 4, targetX and targetY keep their previous values, so the map re-centers on the last
     * target.
     */
    private void confirmSelection() {
        dirty = false;
        if (MapSearchView.resultList.getItemCount() > firstRow) {
            if (MapSearchView.mode != 1 && MapSearchView.mode != 2) {
                if (MapSearchView.mode == 4) {
                    dirty = true;
                    currentFeatureId = MapSearchView.resultList.getSelectedIndex();
                    statusText = labels[currentFeatureId];
                    infoText = "";
                    targetX = itemX[currentFeatureId];
                    targetY = itemY[currentFeatureId];
                }
            } else {
                dirty = true;
                // resultIds turns the list row into the id used by loadWay.
                currentFeatureId = MapSearchView.resultIds[MapSearchView.resultList.getSelectedIndex()];
                int i;
                statusText = MapSearchView.resultList.getItemAt(MapSearchView.resultList.getSelectedIndex()).toUpperCase();
                i = statusText.indexOf(" | ");
                if (i >= 0) {
                    statusText = statusText.substring(0, i);
                }
                infoText = "";
                if (MapSearchView.mode == 1) {
                    loadWay(currentFeatureId);
                    /* Put the path's points in the route for drawing. */
                    routeNodeCount = 0;
                    route.resumeIndex = 0;
                    route.pointCount = pointCount;
                    // route.xs and route.ys must hold at least pointCount entries.
                    for (i = 0; pointCount - i > 0; i++) {
                        route.xs[i] = pointsX[i];
                        route.ys[i] = pointsY[i];
                    }
                    computeRouteBounds();
                    /* Center on the chosen path point. */
                    i = (Integer) menuValues.elementAt(selectedMenuItem);
                    // The menuValues entry at selectedMenuItem is an index into pointsX and pointsY. It is
                    // only valid if buildMenu ran for this same path.
                    targetX = pointsX[i];
                    targetY = pointsY[i];
                } else if (MapSearchView.mode == 2) {
                    targetX = MapSearchView.resultXs[MapSearchView.resultList.getSelectedIndex()];
                    targetY = MapSearchView.resultYs[MapSearchView.resultList.getSelectedIndex()];
                }
            }
            // The dialog is dropped before the map is redrawn and shown again.
            activeDialog = null;
            System.gc();	/* Garbage collect after setting activeDialog to null. */
            centerOn(targetX, targetY);
            redrawPending = true;
            drawMap();
            postInvalidate();
            /* Switch back to the map view. */
            gps.screenState = 0;
            gps.setContentView(gps.adLayout);
        }
    }

    /**
     * Applies a command from the marker dialog at the current cursor position.
     */
    private void applyMenuCommand(int command) {
        // Command 2 makes the cursor point the start, with message 66 as its label, and 3 the end;
        // either drops any route.
        if (command == 2) {
            dirty = true;
            labels[0] = getMessage(66);
            itemX[0] = toWorldX(cursorX);
            itemY[0] = toWorldY(cursorY);
            startX = itemX[0];
            startY = itemY[0];
            recomputeBounds();
            /* Delete any route. */
            routeNodeCount = 0;
            route.resumeIndex = 0;
            route.pointCount = 0;
            statusText = getMessage(40);
        } else if (command == 3) {
            dirty = true;
            labels[1] = getMessage(67);
            itemX[1] = toWorldX(cursorX);
            itemY[1] = toWorldY(cursorY);
            endX = itemX[1];
            endY = itemY[1];
            recomputeBounds();
            /* Delete any route. */
            routeNodeCount = 0;
            route.resumeIndex = 0;
            route.pointCount = 0;
            statusText = getMessage(44);
        } else if (command == 4) {
            boolean markerExists = false;
            int convertedX = toWorldX(cursorX);
            int convertedY = toWorldY(cursorY);
			/* A marker that already exists at this position is reported
			 * instead of being added again.
			 */
            for (int i = 0; i < markerCount; i++) {
                if (itemX[i] == convertedX && itemY[i] == convertedY) {
                    statusText = getMessage(43);
                    markerExists = true;
                    break;
                }
            }
            if (!markerExists) {
				/* Up to 20 entries; 0 and 1 are the start and end. New markers
				 * go in at index 2, so shift the rest toward the end.
				 */
                if (markerCount == 20) {
                    statusText = getMessage(42);
                } else {
                    for (int i = markerCount; i > 2; i--) {
                        labels[i] = labels[i - 1];
                        itemX[i] = itemX[i - 1];
                        itemY[i] = itemY[i - 1];
                    }
                    // found is set when the cursor snapped to a named feature or handleCommand set
                    // it after a search pick; single quotes in the name become double quotes.
                    if (found && statusText.length() > 0) {
						/* Use a name for this position, if any. */
                        labels[2] = statusText.replace('\'', '"');
                    } else {
						/* Nothing better to use for this, i.e., unnamed. */
                        labels[2] = getMessage(37);
                    }
                    itemX[2] = convertedX;
                    itemY[2] = convertedY;
                    markerCount++;
                }
            }
        } else if (command == 5) {
            // Deletion only runs from the point list dialog, screen state 4.
            if (gps.screenState == 4) {
                int i = MapSearchView.resultList.getSelectedIndex();
                dirty = true;
                // Rows 0 and 1 are the start and end. They are reset rather than removed, and -1
                // marks them as unset, which updateStartAndEnd tests for.
                if (i < 2) {
					/* Just reset the start or end, i.e., give defaults for the
					 * entry.
					 */
                    if (i == 0) {
                        labels[0] = getMessage(28);
                        itemX[0] = -1;
                        itemY[0] = -1;
                        startX = -1;
                    } else if (i == 1) {
                        labels[1] = getMessage(29);
                        itemX[1] = -1;
                        itemY[1] = -1;
                        endX = -1;
                    }
                    routeNodeCount = 0;
                    route.resumeIndex = 0;
                    route.pointCount = 0;
                    statusText = getMessage(48);
                } else {
					/* Remove the selected marker. Shift up marker data. */
                    for (; i < markerCount - 1; i++) {
                        labels[i] = labels[i + 1];
                        itemX[i] = itemX[i + 1];
                        itemY[i] = itemY[i + 1];
                    }
                    markerCount--;
                    recomputeBounds();
                    statusText = getMessage(48);
                }
            }
        } else if (command == 6) {
            dirty = true;
			/* Swap start & end data with each other.*/
            int index = itemX[0];
            itemX[0] = itemX[1];
            itemX[1] = index;
            index = itemY[0];
            itemY[0] = itemY[1];
            itemY[1] = index;
            recomputeBounds();
            updateStartAndEnd();
            statusText = getMessage(54);
        } else if (command == 7) {
            // With no markers the method returns before redrawing or switching back to the map.
            if (markerCount == 0) return;
            resetData();
        }
        dirty = true;
        infoText = "";
        drawMap();
        postInvalidate();
        /* Switch back to the map view. */
        gps.screenState = 0;
        gps.setContentView(gps.adLayout);
        /* Garbage collect after setting activeDialog to null. */
        activeDialog = null;
        System.gc();
    }

    /* Slots 20 and 21 hold the bounding box of the data area and the markers. */
    private void recomputeBounds() {
        // Slot 20 starts at mapMaxX and mapMaxY and is lowered by smaller marker coordinates.
        // Slot 21 starts at hitLeft and mapMinY and is raised by larger ones. Only the first
        // markerCount entries are checked.
        itemX[20] = mapMaxX;
        itemY[20] = mapMaxY;
        itemX[21] = hitLeft;
        itemY[21] = mapMinY;
        for (int i = 0; i < markerCount; i++) {
            if (itemX[i] < itemX[20]) {
                itemX[20] = itemX[i];
            }
            if (itemY[i] < itemY[20]) {
                itemY[20] = itemY[i];
            }
            if (itemX[i] > itemX[21]) {
                itemX[21] = itemX[i];
            }
            if (itemY[i] > itemY[21]) {
                itemY[21] = itemY[i];
            }
        }
    }

    /**
     * Sets the status and info texts from the message string data.
     */
    private void readMessages(int start) {
        // Reads a record from 'ms' the same way as getMessage, but takes two strings: the status
        // and the info line.
        DataInputStream input;
        try {
            input = new DataInputStream(loader.openEntry("ms"));
            /* Skip to the text record. */
            input.readFully(readBuffer, 0, start * 2);
            input.readFully(readBuffer, 0, input.readShort());
            statusText = input.readUTF();
            infoText = input.readUTF();
            input.close();
        } catch (Exception e) {
            Log.e("mc28", e.getMessage(), e);
        }
    }

    /**
     * Copies slots 0 and 1 into the start and end fields, labels them by whether they are set, and
     * drops any route, since it belonged to the old end points.
     */
    private void updateStartAndEnd() {
        startX = itemX[0];
        startY = itemY[0];
        endX = itemX[1];
        endY = itemY[1];
        if (startX == -1) {
            labels[0] = getMessage(28);
        } else {
            labels[0] = getMessage(66);
        }
        if (endX == -1) {
            labels[1] = getMessage(29);
        } else {
            labels[1] = getMessage(67);
        }
        routeNodeCount = 0;
        route.resumeIndex = 0;
        route.pointCount = 0;
    }

    public int latToWorldY(double latitude) {
        // For example, with latScale 10, latitude 3.5 and latOffset 20, this gives 15. The cast
        // truncates toward zero.
        return (int) (latScale * latitude - latOffset);
    }

    /**
     * limit 5 always formats. Otherwise 'OutOf' is returned when the scaled distance exceeds
     * limit; these tests divide by the whole latScale, while formatDistance(int) divides by
     * latScale / 1000.
     */
    public String formatDistance(int x, int y, int limit) {
        String result;
        distance = approxDistance(toWorldX(cursorX), toWorldY(cursorY), x, y);
        if (limit == 5) {
            return formatDistance(distance);
        } else if (useMiles) {
            if (distance * 68 / latScale <= limit) {
                result = formatDistance(distance);
            } else {
                result = "OutOf";
            }
        } else {
            // This uses integer division. For example, distance 100 with latScale 10 gives
            // 1110, which is compared to limit.
            if (distance * 111 / latScale <= limit) {
                result = formatDistance(distance);
            } else {
                result = "OutOf";
            }
        }
        return result;
    }

    /**
     * With the menu closed the D-pad moves the cursor 20 px, scrolling a quarter screen when it
     * would leave the view; with largeText it always scrolls. With the menu open, up and down move
     * the selection and centre runs it.
     */
    public void handleKeyPress() {
        dirty = false;
        stopRequested = false;
        if (!menuOpen && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (largeText) {
				/* Can only move so far before hitting the data area's right side. */
                if (scrollX + (viewWidth >> 2) + viewWidth > scaleDistance(mapMaxX)) {
                    // Scrolling stops with the right edge on the map's scaled right bound.
                    scrollX = scaleDistance(mapMaxX) - viewWidth;
                    loadTile();
                } else {
                    scrollX = scrollX + (viewWidth >> 2);
                    loadTile();
                }
                drawMap();
            } else {
                if (cursorX + 20 > viewWidth) {
                    redrawPending = true;
                    cursorX = viewWidth;
					/* Can only move so far before hitting the data area's right side. */
                    if (scrollX + (viewWidth >> 2) + viewWidth > scaleDistance(mapMaxX)) {
                        scrollX = scaleDistance(mapMaxX) - viewWidth;
                        loadTile();
                    } else {
                        scrollX = scrollX + (viewWidth >> 2);
                        loadTile();
                    }
                    drawMap();
                } else {
                    redrawPending = false;
                    cursorX += 20;
                }
            }
            postInvalidate();
        } else if (!menuOpen && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (largeText) {
				/* Can only move so far before hitting the data area's left side. */
                if (scrollX - (viewWidth >> 2) < scaleDistance(hitLeft)) {
                    scrollX = scaleDistance(hitLeft);
                    loadTile();
                } else {
                    scrollX = scrollX - (viewWidth >> 2);
                    loadTile();
                }
                drawMap();
            } else {
                if (cursorX - 20 < 0) {
                    redrawPending = true;
                    cursorX = 0;
					/* Can only move so far before hitting the data area's left side. */
                    if (scrollX - (viewWidth >> 2) < scaleDistance(hitLeft)) {
                        scrollX = scaleDistance(hitLeft);
                        loadTile();
                    } else {
                        scrollX = scrollX - (viewWidth >> 2);
                        loadTile();
                    }
                    drawMap();
                } else {
                    redrawPending = false;
                    cursorX -= 20;
                }
            }
            postInvalidate();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Up increases scrollY, since world y grows upward; scrolling stops at the scaled top
            // bound.
            if (!menuOpen) {
                if (largeText) {
					/* Can only move so far before hitting the data area's top. */
                    if (scrollY + (height >> 2) > scaleDistanceY(mapMaxY)) {
                        scrollY = scaleDistanceY(mapMaxY);
                        loadTile();
                    } else {
                        scrollY = scrollY + (height >> 2);
                        loadTile();
                    }
                    drawMap();
                } else {
                    if (cursorY - 20 < 0) {
                        redrawPending = true;
                        cursorY = 0;
						/* Can only move so far before hitting the data area's top. */
                        if (scrollY + (height >> 2) > scaleDistanceY(mapMaxY)) {
                            scrollY = scaleDistanceY(mapMaxY);
                            loadTile();
                        } else {
                            scrollY = scrollY + (height >> 2);
                            loadTile();
                        }
                        drawMap();
                    } else {
                        redrawPending = false;
                        cursorY -= 20;
                    }
                }
                postInvalidate();
            } else {
                // The selection wraps. For example, with firstRow 0 and menuCount 9, up from 0
                // goes to 8.
                if (selectedRow > firstRow) {
                    selectedRow--;
                } else {
                    selectedRow = (byte) (menuCount - 1);
                }
                postInvalidate();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (!menuOpen) {
                if (largeText) {
					/* Can only move so far before hitting the data area's bottom. */
                    if (scrollY - (height >> 2) - height < scaleDistanceY(mapMinY)) {
                        // Scrolling stops with the bottom edge on the scaled bottom bound.
                        scrollY = scaleDistanceY(mapMinY) + height;
                        loadTile();
                    } else {
                        scrollY = scrollY - (height >> 2);
                        loadTile();
                    }
                    drawMap();
                } else {
                    if (cursorY + 20 > height) {
                        redrawPending = true;
                        cursorY = height;
						/* Can only move so far before hitting the data area's bottom. */
                        if (scrollY - (height >> 2) - height < scaleDistanceY(mapMinY)) {
                            scrollY = scaleDistanceY(mapMinY) + height;
                            loadTile();
                        } else {
                            scrollY = scrollY - (height >> 2);
                            loadTile();
                        }
                        drawMap();
                    } else {
                        redrawPending = false;
                        cursorY += 20;
                    }
                }
                postInvalidate();
            } else {
                if (selectedRow < menuCount - 1) {
                    selectedRow++;
                } else {
                    selectedRow = firstRow;
                }
                postInvalidate();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // Closes the menu and runs the selected item. The first two items are matched against
            // firstRow and secondRow rather than fixed numbers.
            if (menuOpen) {
                menuOpen = !menuOpen;
                if (selectedRow == firstRow) {
                    zoomIn();
                } else if (selectedRow == secondRow) {
                    zoomOut();
                } else if (selectedRow == 2) {
                    openSearch(1);
                } else if (selectedRow == 3) {
                    openSearch(2);
                } else if (selectedRow == 4) {
                    String name = "";
                    try {
                        DataInputStream input = new DataInputStream(loader.openEntry("wp"));
                        name = input.readUTF();
                        input.close();
                    } catch (Exception e) {
                        Log.e("mc20", e.getMessage(), e);
                    }
                    gps.screenState = 4;
                    activeDialog = new MapSearchView(gps.screenState, name, this);
                    gps.setContentView(activeDialog);
                } else if (selectedRow == 5) {
                    // Rows 5 and 6 block until their loops end, which is why handleCommand runs
                    // them through gps.startBackgroundTask.
                    runRouteSearch();
                } else if (selectedRow == 6) {
                    // The loop ends only once scale reaches 8.
                    while (scale < 8) {
                        zoomIn();
                    }
                    // Both flags stay set from beginTracking to endTracking, and are cleared only after
                    // endTracking returns.
                    taskRunning = true;
                    gpsInfoVisible = true;
                    // runTracking returns only once stopRequested is set, such as by a touch or
                    // key.
                    gps.beginTracking();
                    gps.fixReceived = false;
                    speedShown = false;
                    speedText = "0.0 ";
                    announcedId = -1;
                    runTracking();
                    gps.endTracking();
                    taskRunning = false;
                    gpsInfoVisible = false;
                    redrawPending = true;
                    drawMap();
                    postInvalidate();
                } else if (selectedRow == 7) {
                    String name = "";
                    try {
                        DataInputStream input = new DataInputStream(loader.openEntry("st"));
                        name = input.readUTF();
                        input.close();
                    } catch (Exception e) {
                        Log.e("mc22", e.getMessage(), e);
                    }
                    gps.screenState = 3;
                    activeDialog = new MapSearchView(gps.screenState, name, this);
                    gps.setContentView(activeDialog);
                } else {
                    // Any other row, including 8, saves the settings and exits.
                    saveState();
                    gps.exitApp();
                }
            } else {
                menuOpen = !menuOpen;
                postInvalidate();
            }
        }
    }

    /**
     * Rebuilds the menu for path index. The first three entries are the first, middle and last
     * point, e.g. 0, 4 and 8 for 9 points. Named entries follow if crossingListId is not negative.
     * itemCount counts all entries.
     */
    public void buildMenu(int index) {
        String crossings;
        loadWay(index);
        /* Set the menu data. */
        menuItems.removeAllElements();
        menuValues.removeAllElements();
        itemCount = 3;
        menuItems.addElement(getMessage(82));
        menuValues.addElement(new Integer(0));
        menuItems.addElement(getMessage(83));
        menuValues.addElement(new Integer(pointCount / 2));
        menuItems.addElement(getMessage(84));
        menuValues.addElement(new Integer(pointCount - 1));
        int i = crossingListId;
        if (i >= 0) {
            // For example, crossingListId 1000 reads file "j3/3" with a 4-byte pointer at offset
            // (1000 % 256) * 4 = 928. The % is applied before the <<.
            int fileNumber = i / 256;
            int entryOffset = i % 256 << 2;
            InputStream is;
            try {
                is = loader.openEntry("j" + Integer.toString(fileNumber % 10) + "/" + Integer.toString(fileNumber));
                new DataInputStream(is).readFully(readBuffer, 0, loader.length);
                is.close();
            } catch (Exception e) {
                Log.e("mc71", e.getMessage(), e);
            }
            /* Skip to the entry's data. */
            readPos = entryOffset;
            // readInt() runs before readPos is read for the sum, so the offset is added to
            // readPos as it stands after that call.
            readPos = readInt() + readPos;
            crossings = readString();
            if (upperCaseNames) {
                crossings = crossings.toUpperCase();
            }
            /* Entries alternate a name and a point index, each ended by char 179. */
            int start = 0;
            int length = crossings.length();
            while (start < length) {
                int end = crossings.indexOf(179, start);
                // Each crossing adds message 85 plus its name to menuItems and its point index to
                // menuValues.
                menuItems.addElement(getMessage(85) + " " + crossings.substring(start, end));
                start = end + 1;
                end = crossings.indexOf(179, start);
                i = Integer.parseInt(crossings.substring(start, end));
                menuValues.addElement(new Integer(i));
                start = end + 1;
                itemCount++;
            }
        }
    }

    /**
     * Records where a drag began; onPointerUp and onDraw measure the drag from here.
     */
    protected void onPointerDown(int width, int height) {
        this.dragStartX = width;
        this.dragStartY = height;
    }

	/**
	 * Dialog commands are handled first; then, unless the menu is already open, a menu command
	 * opens the menu on its row and runs it at once, rows 5 and 6 through gps.startBackgroundTask
	 * and the others through handleKeyPress.
	 */
	public final void handleCommand(StringHolder source){
		if (this.gps.debuggable) {
			this.gps.logDebug();
		}
		if (source == null) {
		}else if (source == this.searchCommand) {
			this.dirty = false;
			this.activeDialog.runSearch();
		}else if (source == this.showCommand) {
			confirmSelection();
		}else if (source == this.applySettingsCommand){
			this.settingsTab = MapSearchView.tabs.getCurrentTab();
			// Box 0 picks the large text size and line height, which change all text layout.
			if (MapSearchView.settingsBoxes.isItemChecked(0)) {
				this.canvas.textPaint.setTextSize(this.canvas.doubleTextSize);
				this.textSize = this.canvas.doubleTextSize;
				this.lineHeight = this.canvas.largeLineHeight;
				this.largeText = true;
			}else {
				this.canvas.textPaint.setTextSize(this.canvas.textSize);
				this.textSize = this.canvas.textSize;
				this.lineHeight = this.canvas.lineHeight;
				this.largeText = false;
			}
			this.upperCaseNames = MapSearchView.settingsBoxes.isItemChecked(1);
			this.showLabels = MapSearchView.settingsBoxes.isItemChecked(2);
			this.showStreetNames = MapSearchView.settingsBoxes.isItemChecked(3);
			this.nightMode = MapSearchView.settingsBoxes.isItemChecked(4);
			this.showAreas = MapSearchView.settingsBoxes.isItemChecked(5);
			this.showMainLines = MapSearchView.settingsBoxes.isItemChecked(6);
			this.showNodes = MapSearchView.settingsBoxes.isItemChecked(7);
			this.useMiles = MapSearchView.settingsBoxes.isItemChecked(8);
			this.headingUp = MapSearchView.settingsBoxes.isItemChecked(9);
			this.snapToRoads = MapSearchView.settingsBoxes.isItemChecked(10);

			// Turning the sounds on needs both turn players; without them message 33 is shown and
			// the flag stays off.
			if (this.turnSounds || !MapSearchView.settingsBoxes.isItemChecked(11)) {
				this.turnSounds = MapSearchView.settingsBoxes.isItemChecked(11);
			}else {
				if ((this.turnLeftSound != null) && (this.turnRightSound != null)) {
					this.turnSounds = true;
				}else {
					this.dirty = true;
					readMessages(33);
				}
			}
			// Changing the route type resets the route and its resume point.
			if (this.routeType != MapSearchView.typeSpinner.getSelectedItemPosition()){
				this.routeType = (byte)MapSearchView.typeSpinner.getSelectedItemPosition();
				this.routeNodeCount = 0;
				this.route.resumeIndex = 0;
			}
			// Range is spinner position times 5 (position 4 gives 20). It resets the path only
			// when routeType is 1.
			if (this.edgePenalty != MapSearchView.penaltySpinner.getSelectedItemPosition() * 5){
				this.edgePenalty = (byte)(MapSearchView.penaltySpinner.getSelectedItemPosition() * 5);
				if (this.routeType == 1){
					this.routeNodeCount = 0;
					this.route.resumeIndex = 0;
				}
			}
			// Weight bar progress 5 gives 150.
			this.estimateWeight = (short)(100 + MapSearchView.weightBar.getProgress() * 10);
			this.colorIndex = (byte)MapSearchView.colorSpinner.getSelectedItemPosition();
			// Slots 12 and 13 replace the whole palette.
			if (this.colorIndex == 12){
				this.colors[0] = 5592405;
				this.colors[1] = 10079334;
				this.colors[2] = 6737100;
				this.colors[3] = 526344;
				this.colors[4] = 526344;
				this.colors[5] = 16688417;
				this.colors[6] = 6710886;
				this.colors[7] = 16316664;
				this.colors[8] = 219397;
				this.colors[9] = 16744512;
				this.colors[10] = 16711731;
				this.colors[11] = 16316664;
			}else if (this.colorIndex == 13){
				this.colors[0] = 15855336;
				this.colors[1] = 10079334;
				this.colors[2] = 6737100;
				this.colors[3] = 16711422;
				this.colors[4] = 16577155;
				this.colors[5] = 16688417;
				this.colors[6] = 6710886;
				this.colors[7] = 255;
				this.colors[8] = 219397;
				this.colors[9] = 16744512;
				this.colors[10] = 16711731;
				this.colors[11] = 3355443;
			}else{
				try {
					// Other slots take the typed text as hex RGB; values outside 0 to 0xFFFFFF are
					// ignored.
					this.distance = Integer.parseInt(MapSearchView.searchInput.getText().toString(), 16);
					if (this.distance >= 0 && this.distance <= 16777215)
						colors[colorIndex] = this.distance;
				}catch(Exception ex) {
					Log.e("mc23", ex.getMessage(), ex);
				}
			}
			// Unchecking the keep-map box clears the markers, calls gps.clearMapFile and exits.
			if (!MapSearchView.keepMapBox.isItemChecked(0)) {
				resetData();
				saveData();
				this.gps.clearMapFile();
				this.gps.exitApp();
			}
			// The edge cache is built or released to match its box; a failed build shows message
			// 35.
			if ((!this.cacheLoaded) && (MapSearchView.edgeCacheBox.isItemChecked(0))){
				this.cacheLoaded = loadEdgeCache();
				if (!this.cacheLoaded) {
					this.dirty = true;
					readMessages(35);
				}
			}
			if ((this.cacheLoaded) && (!MapSearchView.edgeCacheBox.isItemChecked(0))){
				this.nodeEstimates = null;
				this.blockEdgeStarts = null;
				this.nodeEdgeOffsets = null;
				this.edgeTargets = null;
				this.edgeCosts = null;
				System.gc();
				this.cacheLoaded = false;
			}
			
			drawMap();
			
			postInvalidate();
			
			this.gps.screenState = 0;
			this.gps.setContentView(this.gps.adLayout);
			this.activeDialog = null;
			System.gc();
			
		}else if (source == this.setStartCommand) {
			if ((this.gps.screenState == 1) || (this.gps.screenState == 2) ||
				(this.gps.screenState == 4)){
				if (MapSearchView.resultList.size() == 0) {
					return;
				}
				confirmSelection();
			}
			applyMenuCommand(2);
		}else if (source == this.setDestinationCommand) {
			if ((this.gps.screenState == 1) || (this.gps.screenState == 2) ||
				(this.gps.screenState == 4)){
				if (MapSearchView.resultList.size() == 0) {
					return;
				}
				confirmSelection();
			}
			applyMenuCommand(3);
		}else if (source == this.addMarkerCommand) {
			if ((this.gps.screenState == 1) || (this.gps.screenState == 2)){
				if (MapSearchView.resultList.size() == 0) {
					return;
				}
				confirmSelection();
				found = true;
			}
			applyMenuCommand(4);
		}else if (source == this.deleteCommand) {
			applyMenuCommand(5);
		}else if (source == this.swapCommand) {
			applyMenuCommand(6);
		}else if (source == this.resetCommand) {
			applyMenuCommand(7);
		}else {
			if (source == this.backCommand) {
				this.gps.screenState = 0;
				this.gps.setContentView(this.gps.adLayout);
				this.activeDialog = null;
				System.gc();
			}
		}
		// While the menu is open the menu commands below are ignored.
		if (this.menuOpen) return;
		if (source == this.zoomInCommand) {
			this.menuOpen = true;
			this.selectedRow = 0;
		}else if (source == this.zoomOutCommand) {
			this.menuOpen = true;
			this.selectedRow = 1;
		}else if (source == this.streetSearchCommand){
			this.menuOpen = true;
			this.selectedRow = 2;
		}else if (source == this.placeSearchCommand){
			this.menuOpen = true;
			this.selectedRow = 3;
		}else if (source == this.wayListCommand){
			this.menuOpen = true;
			this.selectedRow = 4;
		}else if (source == this.routeCommand){
			this.menuOpen = true;
			this.selectedRow = 5;
		}else if (source == this.trackingCommand){
			this.menuOpen = true;
			this.selectedRow = 6;
		}else if (source == this.settingsCommand){
			this.menuOpen = true;
			this.selectedRow = 7;
		}else if (source == this.exitCommand){
			this.menuOpen = true;
			this.selectedRow = 8;
		}
		if (this.menuOpen){
			if ((this.selectedRow == 5) || (this.selectedRow == 6)){
				while (this.scale < 8) zoomIn();
				// The centre key is handled as a select press.
				this.keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
				// stopRequested ends any running tracking or animation loop; handleKeyPress clears
				// it again before running the row.
				this.stopRequested = true;
				this.gps.startBackgroundTask();
				return;
			}else{
				this.keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
				this.stopRequested = true;
				handleKeyPress();
			}
		}
	}

	/**
	 * Checks whether the point lies inside the map bounds.
	 */
	public final boolean containsPoint(double latitude, 
												double longitude)
	{
		// Same x formula as toScreenX. The result is checked against hitLeft..mapMaxX and y
		// against mapMinY..mapMaxY, all bounds inclusive.
		int x = (int) (lonScale * longitude - lonOffset);
		int y = (int) (latScale * latitude - latOffset);
		if (((x - hitLeft) >= 0) && ((y - mapMinY) >= 0)
				&& ((mapMaxX - x) >= 0) && ((mapMaxY - y) >= 0)){
			return true;
		}else {
			return false;
		}   
	}//containsPoint(double latitude, double longitude)

	/**
	 * Reads a big-endian int from the read buffer.
	 */
	public final int readInt(){
		// Big-endian: 0x00, 0x00, 0x01, 0x00 give 256.
		int value = (this.readBuffer[this.readPos] & 0xFF) << 24
				| (this.readBuffer[this.readPos + 1] & 0xFF) << 16
				| (this.readBuffer[this.readPos + 2] & 0xFF) << 8
				| this.readBuffer[this.readPos + 3] & 0xFF;
		this.readPos += 4;
		return value;
	}

	/**
	 * Longitude to x.
	 */
	public final int lonToWorldX(double longitude){
		return (int) (lonScale * longitude - lonOffset);
	}

	/**
	 * Gets the message.
	 */
	public final String getMessage(int number){
		// Numbers up to 85 come from 'ms'; 86 and above are built in, 86 keeping the first text
		// and any other the second. A read failure returns an empty text.
		String message = "Capture screenshot";
		try{
			if (number > 85){
				switch (number){
				case 86:
					break;
				default:
					message = "Screenshot was saved to";
					break;
				}
			}else{
				message = "";
				DataInputStream input = new DataInputStream(this.loader
						.openEntry("ms"));
				// The first read skips number two-byte entries. The next short is a byte count
				// to skip before the UTF string.
				input.readFully(this.readBuffer, 0, number * 2);
				input.readFully(this.readBuffer, 0, input
						.readShort());
				message = input.readUTF();
				input.close();
			}
		}catch (Exception e){
			Log.e("mc27", e.getMessage(), e);
		}
		return message;
	}


	/**
	 * Moves the cursor unless the point hits one of the bottom bar buttons.
	 */
	protected final void moveCursor(int x,int y){
		// These three bottom-bar hit zones must match the ones in onPointerUp. Taps on a button
		// never move the cursor.
		if (!(((this.height - this.charWidth * 2 - this.menuBitmap
				.getHeight()) < y) && (y < this.height))
				|| (((x <= 0) || (x >= ((this.charWidth * 2) + this.menuBitmap
						.getWidth())))
						&& !((((this.viewWidth - this.charWidth * 2) - this.zoomBitmap
								.getWidth()) < x) && (x < (this.viewWidth
										- this.charWidth - this.zoomBitmap.getWidth() / 2)))
										&& !(((this.viewWidth - this.charWidth - this.zoomBitmap
												.getWidth() / 2) < x) && (x < this.viewWidth)))){
			this.cursorX = x;
			this.cursorY = y;
			postInvalidate();
		}
	}

	/**
	 * Draws the view into a new bitmap through draw, then writes it as a PNG named by the current
	 * time into the folder above the 'res/' part of basePath.
	 */
	public final void saveScreenshot(){
		Bitmap image = Bitmap.createBitmap(this.viewWidth,this.height,Bitmap.Config.ARGB_8888);
		Canvas imageCanvas = new Canvas(image);
		draw(imageCanvas);
		try{
			String folder = this.basePath.substring(0,this.basePath.indexOf("res/"));
			FileOutputStream out = new FileOutputStream(folder
					+ System.currentTimeMillis() + ".png");
			image.compress(Bitmap.CompressFormat.PNG,100,out);
			out.close();
			this.dirty = true;
			this.statusText = getMessage(87);
			this.infoText = folder;
			postInvalidate();
		}catch (Exception e){
			Log.e("mc162", e.getMessage(), e);
		}
	}

	/**
	 * Handles a pointer event: submenu selection, bottom bar buttons or map scrolling.
	 */
	protected final void onPointerUp(int x, 
										int y){
		// Any touch ends a running loop; while one runs, nothing else happens.
		this.stopRequested = true;
		if (!(this.taskRunning)){
			if (this.menuOpen) {
				int menuRight = this.menuWidth;
				if (5 <= x && x <= menuRight) {
					for (byte index = 0; index < this.menuCount; index++){
						// Rows stack up from the bottom, each lineHeight high with a 5 px margin.
						// With height 480, lineHeight 20 and menuCount 9, row 0 starts at 295 and
						// row 8 at 455. Bounds are inclusive, so a shared edge pixel selects the
						// lower index.
						int rowTop = (this.height - this.lineHeight * (this.menuCount
								- index) - 5);
						if ((rowTop <= y) && (y <= (rowTop + this.lineHeight))) {
							this.selectedRow = index;
							this.keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
							this.stopRequested = true;
							if ((this.selectedRow == 5) || (this.selectedRow == 6)) this.gps.startBackgroundTask();
							else handleKeyPress();
							return;
						}
					}
				}
			}else {
				if (((this.height - this.charWidth * 2) - this.menuBitmap
						.getHeight()) < y && y < this.height) {
					if ((x > 0) && (x < (this.charWidth * 2 + this.menuBitmap.getWidth()))) {
						this.buttonTapped = true;
						this.gps.openOptionsMenu();
						return;
					}else if (((this.viewWidth - this.charWidth * 2) - this.zoomBitmap.getWidth()) < x
							&& x < (this.viewWidth - this.charWidth - this.zoomBitmap
									.getWidth() / 2)) {
						this.buttonTapped = true;
						zoomOut();
						return;
					}else if ((this.viewWidth - this.charWidth - this.zoomBitmap.getWidth() / 2) < x
							&& x < this.viewWidth) {
						this.buttonTapped = true;
						zoomIn();
						return;
					}
				}

				this.buttonTapped = false;
				// dx is negated so the map follows the finger: moving left scrolls right.
				int dx = -(x - this.dragStartX);
				int dy = y - this.dragStartY;
				// A tap without movement only moves the cursor. A drag is applied only when the
				// new scroll stays inside the map bounds; otherwise nothing changes.
				if (dx == 0 && dy == 0) {
					this.redrawPending = false;
					this.dirty = false;
					this.cursorX = x;
					this.cursorY = y;
					postInvalidate();
				}else if ((unscaleDistance(this.scrollX + dx) > 0)
						&& (unscaleDistance(this.scrollX + dx) < (this.mapMaxX - this.viewWidth))
						&& (this.height < unscaleDistanceY(this.scrollY + dy))
						&& (unscaleDistanceY(this.scrollY + dy) < this.mapMaxY)) {
					this.statusText = "";
					this.infoText = "";
					this.scrollX += dx;
					this.scrollY += dy;

					loadTile();

					this.cursorX = x;
					this.cursorY = y;
					drawMap();
					postInvalidate();	
				}
			}
		}
	}
	
	/**
	 * Writes the view and settings into store 'data' records 2 to 29 in the layout onDraw reads on
	 * the first frame, then the markers through saveData.
	 */
	public final void saveState()
	  {
	    try
	    {
	    RecordStore recordStore = new RecordStore(this.context, "data");
	    try
	    {
	      this.byteBuffer = Integer.toString(this.cursorX).getBytes();
	      recordStore.setRecord(2, this.byteBuffer, this.byteBuffer.length);
	      this.byteBuffer = Integer.toString(this.cursorY).getBytes();
	      recordStore.setRecord(3, this.byteBuffer, this.byteBuffer.length);
	      // Only scale is stored, so a negative zoomLevel is folded back to 0 first, which also
	      // changes the live view.
	      if (this.zoomLevel < 0){
	        this.targetX = toWorldX(this.cursorX);
	        this.targetY = toWorldY(this.cursorY);
	        this.zoomLevel = 0;
	        this.scrollX = (scaleDistance(this.targetX) - this.cursorX);
	        this.scrollY = (scaleDistanceY(this.targetY) + this.cursorY);
	      }
	      this.byteBuffer = Integer.toString(this.scrollX).getBytes();
	      recordStore.setRecord(4, this.byteBuffer, this.byteBuffer.length);
	      this.byteBuffer = Integer.toString(this.scrollY).getBytes();
	      recordStore.setRecord(5, this.byteBuffer, this.byteBuffer.length);
	      // Flag bytes in the order onDraw reads them.
	      this.byteBuffer = new byte[13];
	      this.byteBuffer[0] = (byte)(this.largeText ? '1' : '0');
	      this.byteBuffer[1] = (byte)(this.upperCaseNames ? '1' : '0');
	      this.byteBuffer[2] = (byte)(this.showLabels ? '1' : '0');
	      this.byteBuffer[3] = (byte)(this.showStreetNames ? '1' : '0');
	      this.byteBuffer[4] = (byte)(this.nightMode ? '1' : '0');
	      this.byteBuffer[5] = (byte)(this.showAreas ? '1' : '0');
	      this.byteBuffer[6] = (byte)(this.showMainLines ? '1' : '0');
	      this.byteBuffer[7] = (byte)(this.showNodes ? '1' : '0');
	      this.byteBuffer[8] = (byte)(this.useMiles ? '1' : '0');
	      this.byteBuffer[9] = (byte)(this.headingUp ? '1' : '0');
	      this.byteBuffer[10] = (byte)(this.snapToRoads ? '1' : '0');
	      this.byteBuffer[11] = (byte)(this.turnSounds ? '1' : '0');
	      this.byteBuffer[12] = (byte)(!this.cacheLoaded ? '0' : '1');
	      recordStore.setRecord(6, this.byteBuffer, this.byteBuffer.length);
	      this.byteBuffer = Integer.toString(this.dataSlot).getBytes();
	      recordStore.setRecord(7, this.byteBuffer, this.byteBuffer.length);
	      this.byteBuffer = Integer.toString(this.routeType).getBytes();
	      recordStore.setRecord(8, this.byteBuffer, this.byteBuffer.length);
	      this.byteBuffer = Integer.toString(this.edgePenalty).getBytes();
	      recordStore.setRecord(9, this.byteBuffer, this.byteBuffer.length);
	      this.byteBuffer = Integer.toString(this.scale).getBytes();
	      recordStore.setRecord(10, this.byteBuffer, this.byteBuffer.length);
	      this.byteBuffer = Integer.toString(this.colorIndex).getBytes();
	      recordStore.setRecord(11, this.byteBuffer, this.byteBuffer.length);
	      // Records 12 to 23 hold the twelve colours, 24 to 28 labels 20 to 24, and 29 a fixed
	      // text.
	      for (int i = 0; i < 12; i++){
	        this.byteBuffer = Integer.toString(this.colors[i]).getBytes();
	        recordStore.setRecord(i + 12, this.byteBuffer, this.byteBuffer.length);
	      }
	      for (int i = 0; i < 5; i++){
	        this.byteBuffer = labels[(20 + i)].getBytes("UTF-8");
	        recordStore.setRecord(i + 24, this.byteBuffer, this.byteBuffer.length);
	      }
	      this.currentName = "recordStore 6.5";
	      this.byteBuffer = this.currentName.getBytes("UTF-8");
	      recordStore.setRecord(29, this.byteBuffer, this.byteBuffer.length);
	    }
	    finally
	    {
	      // The store is closed even when a write above throws.
	      recordStore.close();
	    }
	    }catch (Exception e){
	      Log.e("mc24", e.getMessage(), e);
	    }
	    saveData();
	  }


    @Override
    protected final void onDraw(Canvas drawCanvas) {
        try {
            // The first frame builds all state: canvas and bitmap, header and tile arrays, caches,
            // settings, images and sounds, then loads the markers and first tile.
            if (firstFrame) {
                int i;
                firstFrame = false;
                // The view's own size replaces the display estimate from the constructor.
                viewWidth = (short) this.getWidth();
                height = (short) (this.getHeight() - gps.adHeight);

                // Without gps.signatureChecked the setup below is skipped.
                if (gps.signatureChecked) {
                    mapBitmap = Bitmap.createBitmap(viewWidth * 3, height * 3, Bitmap.Config.ARGB_8888);

                    canvas = new MapCanvas();
                    canvas.setBitmap(mapBitmap);
                    // The canvas is shifted by one screen so screen coordinates land in the middle
                    // of the bitmap.
                    canvas.translate(viewWidth, height);

                    canvas.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                    textSize = canvas.textPaint.getTextSize();

                    // largeLineHeight is lineHeight scaled by 3/2 in integer arithmetic, for example 16
                    // gives 24 and 15 gives 22.
                    canvas.lineHeight = lineHeight;
                    canvas.largeLineHeight = (byte)(lineHeight * 3 / 2);
                    if (largeText)
                        lineHeight = canvas.largeLineHeight;

                    // The header and resources are read only when gps.initialized.
                    if (gps.initialized) {
                        StringBuffer sb = new StringBuffer();

                        String[] distanceLabels = {"360 m", "180 m", "120 m", "90 m", "72 m", "60 m", "50 m", "45 m", "40 m", "36 m"};

                        menuCount = 9;
                        menuLabels = new String[menuCount + 1];
                        selectedRow = 0;

                        tile = new MapBlock();
                        byte levelCount = 0;

                        try {
                            DataInputStream constantIn = new DataInputStream(loader.openEntry("cm"));

                            // 'cm' holds eight command names in this order.
                            backCommand = new StringHolder(constantIn.readUTF());
                            searchCommand = new StringHolder(constantIn.readUTF());
                            showCommand = new StringHolder(constantIn.readUTF());
                            applySettingsCommand = new StringHolder(constantIn.readUTF());
                            setStartCommand = new StringHolder(constantIn.readUTF());
                            setDestinationCommand = new StringHolder(constantIn.readUTF());
                            swapCommand = new StringHolder(constantIn.readUTF());
                            resetCommand = new StringHolder(constantIn.readUTF());

                            constantIn.close();

                            DataInputStream menuIn = new DataInputStream(loader.openEntry("mn"));

                            // menuCount + 1 labels are read, ten for menuCount 9. menuWidth keeps
                            // the widest label plus margin, for example widths 40 and 55 with
                            // margin 6 give 61.
                            for (i = 0; i < menuCount + 1; i++) {
                                menuLabels[i] = menuIn.readUTF();
                                if (menuWidth < TextMeasure.measureTextWidth(menuLabels[i]) + charWidth)
                                    menuWidth = (short)(TextMeasure.measureTextWidth(menuLabels[i]) + charWidth);
                            }
                            // The last label read, index menuCount, replaces slot 6, so trackingCommand
                            // gets that last entry and the sixth label read is dropped.
                            menuLabels[6] = menuLabels[menuCount];

                            menuIn.close();

                            zoomInCommand = new StringHolder(menuLabels[0]);
                            zoomOutCommand = new StringHolder(menuLabels[1]);
                            searchCommandCopy = new StringHolder(searchCommand.getName());
                            streetSearchCommand = new StringHolder(menuLabels[2]);
                            placeSearchCommand = new StringHolder(menuLabels[3]);
                            wayListCommand = new StringHolder(menuLabels[4]);
                            routeCommand = new StringHolder(menuLabels[5]);
                            trackingCommand = new StringHolder(menuLabels[6]);
                            settingsCommand = new StringHolder(menuLabels[7]);
                            exitCommand = new StringHolder(menuLabels[8]);

                            DataInputStream mapIn = new DataInputStream(loader.openEntry("m"));
                            // The first string is read reversed; characters 53 to 55 select layout
                            // 76 when they equal '7.6', else 68, and characters 59 to 82 are kept
                            // in currentName.
                            sb.append(mapIn.readUTF()).reverse();
                            currentName = sb.toString().substring(53, 56);
                            int layout = currentName.compareTo("7.6") == 0 ? 76 : 68;
                            currentName = sb.toString().substring(59, 83);

                            cellWidth = mapIn.readShort();
                            cellHeight = mapIn.readShort();
                            maxSpots = mapIn.readShort();
                            maxLines = mapIn.readShort();
                            maxAreas = mapIn.readShort();
                            maxPlaces = mapIn.readShort();
                            maxLinePoints = mapIn.readShort();
                            maxAreaPoints = mapIn.readShort();
                            // maxPoints is the larger of the two point limits.
                            if (maxLinePoints < maxAreaPoints) {
                                maxPoints = maxAreaPoints;
                            } else {
                                maxPoints = maxLinePoints;
                            }

                            tile.spotX = new short[maxSpots];
                            tile.spotY = new short[maxSpots];
                            tile.spotCodes = new int[maxSpots];
                            tile.spotKinds = new byte[maxSpots];

                            tile.lineMinX = new short[maxLines];
                            tile.lineMinY = new short[maxLines];
                            tile.lineMaxX = new short[maxLines];
                            tile.lineMaxY = new short[maxLines];
                            tile.lineCodes = new int[maxLines];

                            tile.areaMinX = new short[maxAreas];
                            tile.areaMinY = new short[maxAreas];
                            tile.areaMaxX = new short[maxAreas];
                            tile.areaMaxY = new short[maxAreas];
                            tile.areaCodes = new int[maxAreas];

                            tile.placeTypeX = new short[maxPlaces];
                            tile.placeY = new short[maxPlaces];

                            if (gps.debuggable)
                                gps.resetTextResources();

                            visibleSpots = new Vector();
                            visibleLines = new Vector();

                            labeledLines = new Vector();
                            visiblePlaces = new Vector();
                            visibleAreas = new Vector();
                            labeledAreas = new Vector();
                            menuItems = new Vector();
                            menuValues = new Vector();

                            distance = -877521940;

                            // Demo maps store the same header fields in another order.
                            if (gps.demoMode) {

                                latOffset = mapIn.readInt();
                                mapMaxY = mapIn.readInt();
                                poiCount = mapIn.readInt();

                                lonOffset = mapIn.readInt();
                                latScale = mapIn.readInt();
                                firstRow =  mapIn.readByte();

                                mapIn.readLong();
                                mapIn.readInt();
                                secondRow = mapIn.readByte();

                                startNode = mapIn.readInt();
                                hitLeft = mapIn.readInt();

                                if (hitLeft == 0 && startNode == 23250)
                                    busy = true;
                            } else {

                                mapMaxY = mapIn.readInt();
                                latScale = mapIn.readInt();
                                lonOffset = mapIn.readInt();

                                mapIn.readLong();
                                mapIn.readInt();

                                latOffset = mapIn.readInt();
                                firstRow = mapIn.readByte();

                                poiCount = mapIn.readInt();
                                hitLeft = mapIn.readInt();
                                startNode = mapIn.readInt();

                                secondRow = mapIn.readByte();
                            }
                            typeEnds = new int[25];
                            for (i = 0; i < 25; i++)
                                typeEnds[i] = mapIn.readInt();

                            streetCount = mapIn.readInt();

                            startLine = mapIn.readInt();

                            mapMinY = mapIn.readInt();
                            mapMaxX = mapIn.readInt();
                            levelCount = mapIn.readByte();
                            nodeCount = mapIn.readInt();
                            edgeCount = mapIn.readInt();

                            if (!gps.initialized)
                                mapIn.close();

                            // readBuffer must hold the largest entry read whole, the 8-byte place
                            // records and 73729 bytes.
                            readBuffer = new byte[Math.max(Math.max(mapIn.readInt(), maxPlaces * 8), 73729)];

                            chunkIds = new int[4];
                            bufferA = new byte[1];
                            bufferB = new byte[1];
                            bufferC = new byte[1];
                            bufferD = new byte[1];
                            nextChunkSlot = -1;
                            for (i = 0; i < 4; i++)
                                chunkIds[i] = -1;

                            cursorX = currentName.hashCode();

                            // 91 entries each of sine, cosine and tangent bounds.
                            for (i = 0; i < 91; i++) {
                                sinTable[i] = mapIn.readInt();
                                cosTable[i] = mapIn.readInt();
                                angleThresholds[i] = mapIn.readInt();
                            }
                            for (i = 0; i < 18; i++)
                                gridCellD[i] = mapIn.readInt();

                            // Only files of layout 76 or later carry lonScale. Older ones derive
                            // it as cos of the smaller absolute value of latOffset /
                            // latScale and (latOffset + mapMaxY) / latScale, taken as
                            // degrees, times latScale. For example, 4500000, 200000 and 100000
                            // give 45 and 47, and cos 45° × 100000 = 70710.
                            if (layout >= 76) {
                                lonScale = mapIn.readInt();
                            } else {
                                int lowLatitude = latOffset / latScale;
                                int highLatitude = (latOffset + mapMaxY) / latScale;

                                lowLatitude = Math.abs(lowLatitude);
                                highLatitude = Math.abs(highLatitude);

                                lonScale = (int) ((Math.cos(Math.toRadians(Math.min(lowLatitude, highLatitude)))) * latScale);
                            }
                            mapIn.close();

                            addMarkerCommand = new StringHolder(getMessage(68));
                            deleteCommand = new StringHolder(getMessage(69));
                            screenshotCommand = new StringHolder(getMessage(86));

                        } catch (Exception ex) {
                            // Any failure here abandons the rest of the header. The counts keep
                            // their defaults, so the later arrays sized by levelCount, maxLinePoints or
                            // maxAreaPoints end up empty.
                            Log.e("mc1", ex.getMessage(), ex);
                        }

                        // A demo map that did not set busy clears the map file and exits.
                        if (gps.demoMode && !busy) {
                            gps.clearMapFile();
                            gps.exitApp();
                        }
                        // maxPoints is the larger of maxLinePoints and maxAreaPoints, and it is never below 10,
                        // even when the header read failed.
                        if (maxPoints < 10) {
                            maxPoints = 10;
                        }

                        // pointsX/pointsY have 2048 slots, which must fit lines, areas, the route
                        // copy and the heap.
                        pointsX = new int[2048];
                        pointsY = new int[2048];
                        // levelCount from the header sizes the edge arrays used by loadNodeEdges.
                        neighborIds = new int[levelCount];
                        neighborCosts = new short[levelCount];
                        colors = new int[12];
                        colorIndex = 0;

                        // All cache slots start with id -1, so removing a fresh slot's key does
                        // nothing.
                        nameCache = new MapHeader[100];
                        nameCacheIndex = new Hashtable();
                        for (i = 0; 100 - i > 0; i++) {
                            nameCache[i] = new MapHeader();
                            nameCache[i].id = -1;
                        }

                        // All slots are allocated up front with id -1 and maxLinePoints points each.
                        // An edge with more than maxLinePoints points cannot be held without resizing
                        // these arrays.
                        lineCache = new MapHeader[1024];
                        lineCacheIndex = new Hashtable();
                        for (i = 0; 1024 - i > 0; i++) {
                            lineCache[i] = new MapHeader();
                            lineCache[i].id = -1;

                            lineCache[i].deltaX = new short[maxLinePoints];
                            lineCache[i].deltaY = new short[maxLinePoints];
                        }

                        route = new IndexEntry();

                        route.resumeIndex = 0;
                        route.pointCount = 0;
                        route.xs = new int[maxLinePoints];
                        route.ys = new int[maxLinePoints];

                        // Node slots hold maxAreaPoints points each, the other header count, so they are
                        // sized independently of the edge slots.
                        areaCache = new MapHeader[125];
                        areaCacheIndex = new Hashtable();
                        for (i = 0; 125 - i > 0; i++) {
                            areaCache[i] = new MapHeader();
                            areaCache[i].id = -1;

                            areaCache[i].deltaX = new short[maxAreaPoints];
                            areaCache[i].deltaY = new short[maxAreaPoints];
                        }

                        if (gps.debuggable)
                            gps.resetTextResources();

                        try {
                            dirty = false;

                            RecordStore recordStore = new RecordStore(context, "data");

                            // keep only the first record and write the rest again
                            if (recordStore.getRecordCount() == 28) {

                                byteBuffer = recordStore.getRecord(1);

                                recordStore.deleteAll();

                                recordStore.addRecord(byteBuffer, byteBuffer.length);
                            }
                            // no saved settings yet: store the defaults
                            if (recordStore.getRecordCount() == 1) {
                                cursorX = viewWidth >> 1;
                                cursorY = height >> 1;
                                scale = 1;

                                // The first view centres on the middle point of the start line, or
                                // of the start area.
                                if (startLine > 0) {
                                    loadWay(startLine / 2);
                                } else {
                                    loadArea(startNode / 2);
                                }
                                scrollX = scaleDistance(pointsX[pointCount / 2]) - cursorX;
                                scrollY = scaleDistanceY(pointsY[pointCount / 2]) + cursorY;

                                byteBuffer = Integer.toString(cursorX).getBytes();
                                recordStore.addRecord(byteBuffer, byteBuffer.length);
                                byteBuffer = Integer.toString(cursorY).getBytes();
                                recordStore.addRecord(byteBuffer, byteBuffer.length);
                                byteBuffer = Integer.toString(scrollX).getBytes();
                                recordStore.addRecord(byteBuffer, byteBuffer.length);
                                byteBuffer = Integer.toString(scrollY).getBytes();
                                recordStore.addRecord(byteBuffer, byteBuffer.length);
                                // Default flag bytes in the order saveState writes them.
                                byteBuffer = new byte[]{ 48, 48, 48, 49, 49, 49, 49, 48, 48, 49, 49, 48, 48};

                                recordStore.addRecord(byteBuffer, byteBuffer.length);

                                dirty = true;

                                // Records 7 to 11: data slot 0, route type 1, edge penalty 10,
                                // scale and colour index.
                                byteBuffer = Integer.toString(0).getBytes();
                                recordStore.addRecord(byteBuffer, byteBuffer.length);

                                byteBuffer = Integer.toString(1).getBytes();
                                recordStore.addRecord(byteBuffer, byteBuffer.length);

                                byteBuffer = Integer.toString(10).getBytes();
                                recordStore.addRecord(byteBuffer, byteBuffer.length);

                                byteBuffer = Integer.toString(scale).getBytes();
                                recordStore.addRecord(byteBuffer, byteBuffer.length);

                                byteBuffer = Integer.toString(colorIndex).getBytes();
                                recordStore.addRecord(byteBuffer, byteBuffer.length);

                                // The default palette equals palette 13.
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

                                // Labels 20 to 24 default to message 4 followed by 1 to 5.
                                for (i = 0; i < 5; i++) {
                                    labels[i + 20] = getMessage(4) + Integer.toString(i + 1);
                                    byteBuffer = labels[i + 20].getBytes("UTF-8");
                                    recordStore.addRecord(byteBuffer, byteBuffer.length);
                                }
                                currentName = "recordStore 6.5";

                                byteBuffer = currentName.getBytes("UTF-8");
                                recordStore.addRecord(byteBuffer, byteBuffer.length);
                            }
                            // The settings are always read back from the store, including right
                            // after writing the defaults.
                            byteBuffer = recordStore.getRecord(2);
                            cursorX = Integer.parseInt(new String(byteBuffer));
                            byteBuffer = recordStore.getRecord(3);
                            cursorY = Integer.parseInt(new String(byteBuffer));
                            byteBuffer = recordStore.getRecord(4);
                            scrollX = Integer.parseInt(new String(byteBuffer));
                            byteBuffer = recordStore.getRecord(5);
                            scrollY = Integer.parseInt(new String(byteBuffer));
                            byteBuffer = recordStore.getRecord(6);
                            // Flag byte 0 chooses both the text size and lineHeight. lineHeight then
                            // sets the scale bar position, the status band height and the text
                            // line positions during drawing.
                            largeText = byteBuffer[0] == 49;
                            if (largeText) {
                                textSize = canvas.doubleTextSize;
                                lineHeight = canvas.largeLineHeight;
                            } else {
                                textSize = canvas.textSize;
                                lineHeight = canvas.lineHeight;
                            }
                            canvas.textPaint.setTextSize(textSize);

                            upperCaseNames = byteBuffer[1] == 49;
                            showLabels = byteBuffer[2] == 49;
                            showStreetNames = byteBuffer[3] == 49;
                            nightMode = byteBuffer[4] == 49;
                            showAreas = byteBuffer[5] == 49;
                            showMainLines = byteBuffer[6] == 49;
                            showNodes = byteBuffer[7] == 49;
                            useMiles = byteBuffer[8] == 49;
                            headingUp = byteBuffer[9] == 49;
                            snapToRoads = byteBuffer[10] == 49;
                            turnSounds = byteBuffer[11] == 49;
                            cacheLoaded = byteBuffer[12] == 49;

                            byteBuffer = recordStore.getRecord(7);
                            dataSlot = (byte) Integer.parseInt(new String(byteBuffer));
                            byteBuffer = recordStore.getRecord(8);
                            routeType = (byte) Integer.parseInt(new String(byteBuffer));
                            byteBuffer = recordStore.getRecord(9);
                            edgePenalty = (byte) Integer.parseInt(new String(byteBuffer));
                            // A stored penalty above 15 falls back to 10.
                            if (edgePenalty > 15)
                                edgePenalty = 10;
                            byteBuffer = recordStore.getRecord(10);

                            // If the settings read fails before this point, distance keeps its
                            // initial value, and the scale set after loadData truncates that value
                            // to a byte.
                            distance = Integer.parseInt(new String(byteBuffer));
                            // scale is read through distance; onDraw sets it from distance again
                            // after loadData.
                            scale = (byte) distance;

                            byteBuffer = recordStore.getRecord(11);
                            colorIndex = (byte) Integer.parseInt(new String(byteBuffer));
                            for (i = 0; i < 12; i++) {
                                byteBuffer = recordStore.getRecord(i + 12);

                                colors[i] = Integer.parseInt(new String(byteBuffer));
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
                        // Images and sounds are kept under the external storage folder
                        // renlavan.com/res.
                        basePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "renlavan.com" + File.separator + "res" + File.separator;

                        // copy the bundled images and sounds to storage once
                        try {
                            // Each file is copied from the bundled resources only when missing.
                            File folder = new File(basePath);
                            if (!folder.exists()) {
                                folder.mkdirs();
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
                                InputStream inputStream = getResources().openRawResource(R.raw.gostraight);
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
                        // Copies in storage are preferred, falling back to the bundled resources.
                        placeBitmap = BitmapFactory.decodeFile(basePath + "place.png");
                        if (placeBitmap == null)
                            placeBitmap = BitmapFactory.decodeResource(getResources(),R.raw.place);

                        placeWidth = placeBitmap.getWidth();
                        place2Bitmap = BitmapFactory.decodeFile(basePath + "place2.png");
                        if (place2Bitmap == null)
                            place2Bitmap = BitmapFactory.decodeResource(getResources(),R.raw.place2);

                        arrowBitmap = BitmapFactory.decodeResource(getResources(),R.raw.arrow);
                        nodeBitmap = BitmapFactory.decodeResource(getResources(),R.raw.node);
                        arrowImageStraight = BitmapFactory.decodeResource(getResources(),R.raw.straight);
                        arrowImageLeft = BitmapFactory.decodeResource(getResources(),R.raw.left);
                        arrowImageRight = BitmapFactory.decodeResource(getResources(),R.raw.right);
                        compassBitmap = BitmapFactory.decodeResource(getResources(),R.raw.compass);

                        compassMatrix = new Matrix();

                        if (hasMenu) {
                            menuBitmap = BitmapFactory.decodeResource(getResources(),R.raw.menu);
                            zoomBitmap = BitmapFactory.decodeResource(getResources(),R.raw.zoom);

                        }
                        // Long routes are allowed from here on.
                        allowLongRoute = true;
                        try {
                            turnLeftSound = MediaPlayer.create(context, Uri.parse(basePath + "turnleft.ogg"));
                            if (turnLeftSound == null)
                                turnLeftSound = MediaPlayer.create(context,R.raw.turnleft);

                            turnRightSound = MediaPlayer.create(context, Uri.parse(basePath + "turnright.ogg"));
                            if (turnRightSound == null)
                                turnRightSound = MediaPlayer.create(context,R.raw.turnright);

                            straightSound = MediaPlayer.create(context, Uri.parse(basePath + "gostraight.ogg"));
                            if (straightSound == null)
                                straightSound = MediaPlayer.create(context,R.raw.gostraight);

                        } catch (Exception ex) {
                            Log.e("mc3", ex.getMessage(), ex);
                        }
                        // With the cache flag saved as on, the edge cache is built again.
                        if (cacheLoaded)
                            loadEdgeCache();

                        // turnSounds is only ever raised here. If a player is missing, the value
                        // read from the flag bytes stays as it was.
                        if (turnLeftSound != null && turnRightSound != null && straightSound != null) {
                            turnSounds = true;
                        }
                    }
                    // The markers are loaded after the header and settings, since their bounds use
                    // the map box.
                    loadData();

                    // scale comes from distance, which holds the parsed stored scale.
                    scale = (byte) distance;
                    loadTile();

                    dirty = false;

                    timeSuffix = getMessage(21);
                    leftTopText = getMessage(70);
                    leftBottomText = getMessage(71);
                    centerTopText = getMessage(72);
                    infoTopText = getMessage(73);
                    footerText = getMessage(74);
                    outsideMapText = getMessage(80);
                    noRoadText = getMessage(81);
                    // Message texts for the panels, read after the map is loaded.
                    statusText = getMessage(0);

                    if (!allowLongRoute)
                        infoText = getMessage(1);

                    redrawPending = true;
                    // The first map is drawn only when gps.setupDone.
                    if (gps.setupDone)
                        drawMap();

                    postInvalidate();
                }
            }
            // findTouchTarget is skipped while dirty is set. dirty and found are both cleared at the
            // end of every frame, so each takes effect for one frame only.
            if (!dirty)
                findTouchTarget();

            boolean valid = true;

            // With a destination set, the remaining distance is shown as the info line or, with no
            // target found, as the status line.
            if (scaleStep != 0 && endX != -1) {

                if (taskRunning) {
                    // While a task runs, the info line becomes the footer plus the remaining
                    // distance unless it contains 'Travel'.
                    if ((infoText.indexOf("Travel") == -1)) {
                        infoText = new StringBuffer(32).append(footerText).append(formatRemaining(endX, endY)).toString();
                    }
                } else if (!dirty) {
                    // When the target is not found, the distance goes to the status line instead
                    // and valid is cleared. That stops speak from being called with this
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
            // While dragging, the whole back buffer moves with the drag.
            if (dragging) {
                drawCanvas.drawColor(-16777216 + colors[0]);
                int dragX = cursorX - dragStartX;
                int dragY = cursorY - dragStartY;
                // The middle screen of the bitmap is placed at the drag offset, so its margins
                // show.
                drawCanvas.drawBitmap(mapBitmap, dragX - viewWidth, dragY - height, null);
            } else {

                drawCanvas.drawBitmap(mapBitmap, -viewWidth, -height, null);
            }
            int scaleBarX, scaleBarY;

            // The scale bar sits at x = 2 × lineHeight and y = 5 × lineHeight, for example (32, 80)
            // for lineHeight 16, and it is 45 pixels tall.
            scaleBarX = lineHeight << 1;
            scaleBarY = lineHeight * 5;
            // scale rendering
            canvas.textPaint.setColor(colors[7] - 16777216);
            drawCanvas.drawLine(scaleBarX - 4, scaleBarY, scaleBarX + 4, scaleBarY, canvas.textPaint);
            drawCanvas.drawLine(scaleBarX, scaleBarY, scaleBarX, scaleBarY + 45, canvas.textPaint);
            drawCanvas.drawLine(scaleBarX - 4, scaleBarY + 45, scaleBarX + 4, scaleBarY + 45, canvas.textPaint);

            canvas.textPaint.setTextAlign(Paint.Align.CENTER);

            // At zoomLevel 0 the label is 360 / scale metres, 45 m at scale 8; the lower levels
            // use fixed texts.
            if (zoomLevel == 0)
                drawCanvas.drawText(Integer.toString(360 / scale) + " m", scaleBarX, scaleBarY + 45 + lineHeight, canvas.textPaint);
            else if (zoomLevel == -1)
                drawCanvas.drawText("720 m", scaleBarX, scaleBarY + 45 + lineHeight, canvas.textPaint);
            else
                drawCanvas.drawText("1.5 km", scaleBarX, scaleBarY + 45 + lineHeight, canvas.textPaint);

            // The marker rises 5 px per scale step: scale 1 sits at the bottom, 45 px down, scale
            // 10 at the top, and higher scales stay there.
            if (scale <= 10) {
                scaleBarY = scaleBarY + 45 - (scale - 1) * 5;
            }
            canvas.textPaint.setColor(colors[10] - 16777216);
            drawCanvas.drawRect(scaleBarX - 3, scaleBarY - 3, scaleBarX + 3, scaleBarY + 3, canvas.textPaint);

            // During tasks the heading-up arrow or the crosshair marks the position, and the menu
            // buttons are hidden.
            if (taskRunning) {
                if (headingUp) {
                    drawCanvas.drawBitmap(arrowBitmap, ((cursorX << 1) - arrowBitmap.getWidth()) >> 1, ((cursorY << 1) - arrowBitmap.getHeight()) >> 1, null);
                } else {
                    canvas.textPaint.setColor(colors[11] - 16777216);
                    canvas.textPaint.setStrokeWidth(2f);
                    drawCanvas.drawLine(cursorX, cursorY - 7, cursorX, cursorY - 16, canvas.textPaint);
                    drawCanvas.drawLine(cursorX, cursorY + 7, cursorX, cursorY + 16, canvas.textPaint);
                    drawCanvas.drawLine(cursorX - 16, cursorY, cursorX - 7, cursorY, canvas.textPaint);
                    drawCanvas.drawLine(cursorX + 16, cursorY, cursorX + 7, cursorY, canvas.textPaint);
                    canvas.textPaint.setStyle(Paint.Style.STROKE);
                    drawCanvas.drawCircle(cursorX, cursorY, 12, canvas.textPaint);
                    canvas.textPaint.setStyle(Paint.Style.FILL);
                    canvas.textPaint.setStrokeWidth(1);
                }
            } else {
                // Menu and zoom buttons sit in the bottom corners, matching the hit zones in
                // onPointerUp and moveCursor.
                drawCanvas.drawBitmap(menuBitmap, charWidth, height - charWidth - menuBitmap.getHeight(), null);
                drawCanvas.drawBitmap(zoomBitmap, viewWidth - charWidth - zoomBitmap.getWidth(), height - charWidth - zoomBitmap.getHeight(), null);

                canvas.textPaint.setTextAlign(Paint.Align.CENTER);
                {
                    if (largeText)
                        canvas.textPaint.setTextSize(canvas.doubleTextSize);
                    else
                        canvas.textPaint.setTextSize(16f);
                }
                // The band is two text lines tall when infoText is present and one and a half
                // otherwise. For example, lineHeight 16 gives 48 or 24 pixels.
                if ((dirty || found) && statusText.length() > 0) {
                    canvas.textPaint.setColor(-889192448);
                    if (infoText.length() > 0) {
                        drawCanvas.drawRect(0, 0, viewWidth, lineHeight * 3, canvas.textPaint);
                    } else {
                        drawCanvas.drawRect(0, 0, viewWidth, (lineHeight * 3) >> 1, canvas.textPaint);
                    }
                    canvas.textPaint.setColor(Color.YELLOW);
                    canvas.textPaint.setTextAlign(Paint.Align.LEFT);
                    drawCanvas.drawText(statusText, 0, lineHeight, canvas.textPaint);
                    if (infoText.length() > 0) {
                        drawCanvas.drawText(infoText, 0, (lineHeight << 1) + 5, canvas.textPaint);

                    }
                    // The status band is spoken unless it was turned into a distance line this
                    // frame.
                    if (valid)
                        gps.speak(statusText);
                }
                canvas.textPaint.setTextSize(textSize);

                // A found target moves the cursor to targetX/targetY, which are screen pixels
                // here.
                if (found) {
                    cursorX = targetX;
                    cursorY = targetY;
                }
                canvas.textPaint.setColor(colors[11] - 16777216);
                canvas.textPaint.setStrokeWidth(2f);
                drawCanvas.drawLine(cursorX, cursorY - 7, cursorX, cursorY - 16, canvas.textPaint);
                drawCanvas.drawLine(cursorX, cursorY + 7, cursorX, cursorY + 16, canvas.textPaint);
                drawCanvas.drawLine(cursorX - 16, cursorY, cursorX - 7, cursorY, canvas.textPaint);
                drawCanvas.drawLine(cursorX + 16, cursorY, cursorX + 7, cursorY, canvas.textPaint);
                canvas.textPaint.setStyle(Paint.Style.STROKE);
                drawCanvas.drawCircle(cursorX, cursorY, 12, canvas.textPaint);
                canvas.textPaint.setStyle(Paint.Style.FILL);
                canvas.textPaint.setStrokeWidth(1);
                // The open on-screen menu: menuCount rows stacked up from the bottom, where
                // onPointerUp picks them, with the selected row in the route colour.
                if (menuOpen) {
                    canvas.textPaint.setTextAlign(Paint.Align.LEFT);
                    for (byte index = 0; index < menuCount; index++) {
                        int rowTop = height - lineHeight * (menuCount - index) - 5;
                        canvas.textPaint.setColor(index == selectedRow ? colors[10] - 16777216 : -889192448);
                        drawCanvas.drawRect(5, rowTop, menuWidth, rowTop + lineHeight, canvas.textPaint);
                        canvas.textPaint.setColor(Color.YELLOW);
                        drawCanvas.drawText(menuLabels[index], 5 + (charWidth >> 1), rowTop + lineHeight * 3 / 4, canvas.textPaint);
                    }
                }
            }
            dirty = false;
            found = false;
        } catch (Exception ex) {
            System.out.println("on draw "+ex.getMessage());
        }
    }

	@Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
    	    // Any key ends a running loop. While a task runs, and for Enter or centre, nothing
    	    // else happens; returning false leaves the event unconsumed.
    	    stopRequested = true;
            if (taskRunning || keyCode == KeyEvent.KEYCODE_ENTER ||
									keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			} else {
				this.keyCode = keyCode;
				infoText = "";
				if (this.keyCode  == KeyEvent.KEYCODE_ENTER) {
					this.keyCode  = KeyEvent.KEYCODE_DPAD_CENTER;
				}
				handleKeyPress();
    	    }
    	return false;
    }
}
