package renlavan.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class MapView extends View {
	public boolean centerOnNode;
	public boolean showLabels;
	public boolean autoConnect;
	public boolean largeText;
	public boolean nightMode;
	public boolean compactLayout;
	public boolean headingUp;
	public boolean showNames;
	public boolean showIcons;
	public boolean showGrid;
	public boolean markersEnabled;
	public int[] colors;
	public byte maxCellInfo;
	public int cellWidth;
	public int cellHeight;
	public int[] levelScales;
	public byte[] readBuffer;
	public boolean found;
	public String statusText;
	private boolean redrawPending;
	private byte maxLabelLength;
	private byte cursorMin;
	private String basePath;
	private Bitmap mapBitmap;
	private MapCanvas canvas;
	private float textSize;
	private int hitLeft;
	private int centerX;
	private int centerY;
	private int dataSizeB;
	private int heightMeters;
	private int offsetY;
	private int metersPerPixel;
	private int scaleFactor;
	private int[] pointsX;
	private int[] pointsY;
	private int minX;
	private int minY;
	public int nameCountY;
	public int itemCount;
	public Vector menuItems;
	public byte markerCount;
	public byte mapType;
	public byte renderMode;
	private MapLayer mapLayer;
	private StringHolder btnZoomIn;
	private StringHolder btnZoomOut;
	private StringHolder btnPanLeft;
	private StringHolder btnPanRight;
	private String[] messages;
	private byte screenMode;
	private boolean dirty;
	private Hashtable edgeIndex;
	private MapHeader[] edgeList;
	private Hashtable nodeIndex;
	private MapHeader[] nodeList;
	private Hashtable iconIndex;
	private int[] pathIds;
	private short[] pathShorts;
	private byte[] firstChunk;
	private byte[] secondChunk;
	private byte[] thirdChunk;
	private byte[] fourthChunk;
	private byte activeChunk;
	private int[] chunkIds;
	private byte nextChunkSlot;
	private int distance;
	private String infoText;
	private int targetX;
	private int targetY;
	int dragStartX;
	int dragStartY;
	int dragOffset;
	int touchX;
	private MapBlock graph;
	private int offsetX;
	private int offsetY2;
	private int clipLeft;
	private int clipTop;
	private short boundsLeft;
	private short boundsRight;
	private short boundsTop;
	private short boundsBottom;
	private int clipRight;
	private int clipBottom;
	private int scrollX;
	private int scrollY;
	private int startY;
	private int endY;
	private byte[] byteBuffer;
	private Vector linesVec;
	private Vector wayIds;
	private Vector labelHits;
	private Vector nodeIds;
	private Vector extraItems;
	private Vector areas;
	private int itemCount2;
	private MapHeader[] iconList;
	private Matrix iconMatrix;
	private Bitmap compassBitmap;
	private int currentWayId;
	private int bestLink;
	private int announcedId;
	private byte featureType;
	private byte labelIcon;
	private String currentName;
	private int currentSpan;
	private Vector menuValues;
	private short pointCount;
	private short maxIndexGap;
	private short tileWidth;
	private short tileHeight;
	private byte oneWay;
	private int currentGridCol;
	private int currentGridRow;
	boolean touchMoved;
	private byte dataSlot;
	private int cursorX;
	private int cursorY;
	int touchY;
	private int nodeX;
	private int nodeY;
	private String menuText;
	private String promptText;
	private String hintText;
	private String noteText;
	private String infoTopText;
	private String infoBottomText;
	private String footerText;
	private String offRouteText;
	private String textExit;
	private int cursorX2;
	private int cursorY2;
	private Bitmap menuBitmap;
	private Bitmap zoomBitmap;
	private int keyCode;
	private Bitmap arrowBitmap;
	private Bitmap arrowImage;
	private Bitmap arrowImageLeft;
	private Bitmap arrowImageRight;
	private Bitmap iconBitmap;
	private Bitmap markerBitmap;
	private Bitmap flagBitmap;
	public int selectedIndex;
	private int prevAngle;
	private int angle;
	private MediaPlayer effectPlayer;
	private MediaPlayer player2;
	private MediaPlayer playerStraight;
	private short[] altitudes;
	private int[] openList;
	private short[] openCosts;
	private int[] closedList;
	private short[] edgeCost;
	private int[] nodeCosts;
	private short[] previousNodes;
	private int nearestNodeX;
	private int nearestNodeY;
	private IndexEntry cursor;
	private int tileX;
	private int tileY;
	private int centerX2;
	private int centerY2;
	private int rotatedX;
	private int rotatedY;
	public boolean enabled2;
	public StringHolder hitListener;
	public StringHolder menuLayers;
	public StringHolder menuLabels;
	public StringHolder menuMarkers;
	public StringHolder dragListener;
	public StringHolder menuQuery;
	public StringHolder menuSearch;
	public StringHolder gpsUpdated;
	public StringHolder menuUnits;
	public StringHolder menuExit;
	public StringHolder centerKey;
	public StringHolder downKey;
	public StringHolder backKey;
	public StringHolder downButton;
	public StringHolder helpKey;
	public StringHolder homeButton;
	public StringHolder infoKey;
	public boolean enabled;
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
	public boolean autoCenter = false;
	public boolean autoZoom = false;
	long lastTime = 0L;
	int timeout = 300;
	private boolean mediaReady = false;
	private boolean dataReady = false;
	public boolean showCursor = true;
	private Path linePath = new Path();
	private String indexFileName = "_._";
	private int iconCount = 0;
	private int edgeCount = 0;
	private int nodeCount = 0;
	public int readPos = 0;
	private short pathCount = 0;
	public short gameSpeed = 150;
	boolean hasTarget = false;
	private String distanceText = "0.0 ";
	private boolean distanceShown = false;
	private StringBuffer builder = new StringBuffer(10);
	private String[] labelLines = new String[3];
	private StringBuffer drawnNames = new StringBuffer();
	public int startX = -1;
	public int endX = -1;
	public String[] labels = new String[25];
	private int[] itemX = new int[22];
	private int[] itemY = new int[22];
	public boolean routeReady = false;
	private short pathLength = 0;
	private short pathIndex = 0;
	private int hitIndex = -1;
	private int currentIndex = -1;
	private int[] nameIds = new int[1025];
	private String[] names = new String[1025];
	private int[] cosTable = new int[91];
	private int[] sinTable = new int[91];
	private int[] angleThresholds = new int[91];
	private int[] gridCells = new int[18];
	private int lastSegment = -1;
	private boolean following = false;
	private boolean routeDone = false;
	private boolean rebuilding = false;
	private byte arrowState = -3;
	private boolean soundPlaying = false;
	public Context context;
	public VGPS gps;
	public MapFileLoader loader;
	private boolean hasMenu;
	private byte fontIndex;
	private byte charWidth;
	public short viewWidth;
	private short height;

	public MapView(Context theContext) {
		super(theContext);
		setId(new Random().nextInt());
		context = theContext;
		// The context must be a VGPS; any other context throws ClassCastException.
		gps = (VGPS) theContext;
		setFocusable(true);
		setFocusableInTouchMode(true);

		loader = new MapFileLoader(context);
		hasMenu = true;

		// the instance is created only for its side effects
		new TextMeasure();

		// Line height is the distance from font top to bottom. The width of "W" serves as the
		// character width.
		fontIndex = (byte) (TextMeasure.paint.getFontMetricsInt().bottom - TextMeasure.paint.getFontMetricsInt().top);
		charWidth = (byte) TextMeasure.measureTextWidth("W");
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		viewWidth = (short) windowManager.getDefaultDisplay().getWidth();
		// The usable height excludes gps.digitThree pixels.
		height = (short) (windowManager.getDefaultDisplay().getHeight() - gps.digitThree);
		if (gps.debuggable) {
			gps.resetAndExit();
		}

		gps.registerForContextMenu(this);
		setOnLongClickListener(new MapLongClickListener(this));
		setOnTouchListener(new MapTouchListener(this));
	}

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
		pathLength = 0;
		// cursor must already exist here; the reset keeps the object and clears its fields.
		cursor.id = 0;
		cursor.kind = 0;
		statusText = getMessage(49);
	}

	private final void loadData() {
		try {
			RecordStore recordStore = new RecordStore(context, "data" + Integer.toString(dataSlot));
			// A store with fewer than two records is seeded with the count 2 and two default
			// markers at (-1, -1), in the same layout.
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
			StringBuffer countBuffer = new StringBuffer();
			for (int byteIdx = 0; byteIdx < byteBuffer.length; byteIdx++) {
				// Each byte is taken as one char, which matches the digit text written with
				// getBytes().
				countBuffer.append((char) byteBuffer[byteIdx]);
			}
			markerCount = (byte) Integer.parseInt(countBuffer.toString());
			if (markerCount > 0) {
				for (int placeIdx = 0; placeIdx < markerCount; placeIdx++) {
					// Record 1 holds the marker count as decimal text. Marker i uses records 3i+2
					// (UTF-8 name), 3i+3 (x) and 3i+4 (y), so marker 1 is stored in records 5, 6
					// and 7.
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
			Log.e("mc25", exception.getMessage(), exception);
		}
		recomputeBounds();
		resetMenuLabels();
		dirty = true;
		statusText = getMessage(51);
		infoText = "";
	}

	private final void saveData() {
		dirty = true;
		// With no markers nothing is written, and the stored data stays as it was.
		if (markerCount == 0) {
			statusText = getMessage(55);
		} else {
			try {
				RecordStore recordStore = new RecordStore(context, "data" + Integer.toString(dataSlot));
				// The store is emptied before rewriting so that record numbers match the layout
				// loadData expects.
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

	private final void runTracking() {
		targetX = toWorldX(cursorX2);
		targetY = yToTime(cursorY2);
		centerOn(targetX, targetY);
		dirty = true;
		statusText = "GPS status: " + gps.gpsStatus;
		drawMap();
		postInvalidate();
		// Rotation follows headingUp as it is when tracking starts.
		following = headingUp;
		// Tracking polls until enabled2 turns true. Each valid fix is handled once, because
		// positionValid is cleared afterwards.
		while (!enabled2) {
			if (gps.positionValid) {
				double latitude = gps.latitude;
				double longitude = gps.longitude;
				dirty = false;
				try {
					// speed is converted from m/s
					if (compactLayout) {
						// m/s times 2.2369 gives mph and times 3.6 gives km/h. The substring keeps
						// one decimal, so 10 m/s shows "22.3 mph" or "36.0 kmh".
						String speedText = Float.toString(gps.speed * 22369.0F / 10000.0F);
						distanceText = speedText.substring(0, speedText.indexOf(".") + 2) + " mph";
					} else {
						String speedText = Float.toString(gps.speed * 36.0F / 10.0F);
						distanceText = speedText.substring(0, speedText.indexOf(".") + 2) + " kmh";
					}
					statusText = new StringBuffer(32).append(gps.latText).append(" ").append(gps.lonText).toString();
					int lonX = (int) (longitude * metersPerPixel - heightMeters);
					int latY = (int) (latitude * scaleFactor - offsetY);

					// Only a fix inside the map bounds moves the view; otherwise offRouteText is
					// appended to the status.
					if (lonX - hitLeft >= 0 && latY - centerX >= 0 && centerY - lonX >= 0 && dataSizeB - latY >= 0) {
						if (showIcons) {
							int xs = toScreenX(lonX);
							int ys = toScreenY(latY);
							// With showIcons, a fix on screen is snapped to the best link within
							// 100. A fix off screen moves the view to the raw position.
							if (xs >= 0 && xs <= viewWidth && ys >= 0 && ys <= height) {
								found = false;
								findBestLink(xs, ys, 100);
								dirty = found;

								if (dirty) {
									targetX = toWorldX(targetX);
									targetY = yToTime(targetY);
									// Each link is announced once, until bestLink changes.
									if (bestLink >= 0 && announcedId != bestLink) {
										announcedId = bestLink;
										gps.loadMapByName(statusText);
									}
								} else {
									statusText = new StringBuffer(64).append(statusText).append(" ").append(textExit).toString();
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
						statusText = new StringBuffer(64).append(statusText).append(" ").append(offRouteText).toString();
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
					if (following && gps.speed > 0.0F && gps.hasBearing) {
						int nextAngle = (int) gps.bearing;
						// The heading is updated only when it differs by more than 1 degree from
						// GPS bearing, or by more than 2 from the sensors. This avoids redraws on
						// jitter.
						if (Math.abs(angle - nextAngle) > 1) {
							angle = nextAngle;
						}
					}

					redrawPending = true;
					drawMap();
					postInvalidate();
				} else if (following) {
					int nextAngle = (int) gps.azimuth;
					if (gps.hasSensors && Math.abs(angle - nextAngle) > 2) {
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
			if (following && !distanceShown) {
				int nextAngle = (int) gps.azimuth;
				if (gps.hasSensors && Math.abs(angle - nextAngle) > 2) {
					angle = nextAngle;
					dirty = true;
					drawMap();
					postInvalidate();
					try {
						// A short pause after a sensor-driven redraw.
						Thread.sleep(32L);
					} catch (Exception e) {}
				}
			}
		}
		// Leaving tracking turns heading-up rotation off and forgets the last segment.
		following = false;
		lastSegment = -1;
	}

	// returns the index of key among the first count sorted values, or -1
	private static int binarySearch(int[] values, int count, int key) {
		// values must be sorted ascending in the first count slots. A count of 0 returns -1
		// without touching the array.
		int notFound = -1;
		int high = count - 1;
		if (count != 0) {
			int low = 0;
			while (low <= high) {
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

	private final void findNearestAlongLine(final int fromX, final int fromY, final int lineX1, final int lineY1, final int lineX2,
			final int lineY2) {
		final int dX = lineX2 - lineX1;
		final int dY = lineY2 - lineY1;
		int minDistance = 1000000;
		int nearestX = 0;
		int nearestY = 0;
		// A zero-length segment yields its only point and its distance.
		if (dX == 0 && dY == 0) {
			targetX = lineX1;
			targetY = lineY1;
			distance = approxDistance(lineX1, lineY1, fromX, fromY);
		} else {
			// The segment is sampled at half its larger extent. For dX 10 and dY 4 that is 5
			// samples, spaced 2 apart in x.
			int sampleCount = Math.max(Math.abs(dX), Math.abs(dY));
			sampleCount = sampleCount >> 1;
			for (int sampleIdx = 0; sampleIdx < sampleCount; sampleIdx++) {
				// Multiplying before dividing keeps integer precision. With lineX1 3, dX 10,
				// sampleCount 5 and sampleIdx 2 this gives (15+20)/5 = 7.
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
		// In heading-up mode the point is rotated before it is projected to the screen.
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
		while (start < length && lineCount < 3) {
			lineCount++;
			int end = currentName.indexOf(32, start);
			if (end == -1) {
				end = length;
			}
			// The third line takes the rest of the name, spaces included.
			if (lineCount == 3) {
				labelLines[lineCount - 1] = currentName.substring(start);
			} else {
				labelLines[lineCount - 1] = currentName.substring(start, end);
			}
			// The next line starts only if at least two characters follow the space. For "AB C"
			// (length 4, end 2, 2+2 is not below 4) the "C" is not drawn.
			if (end + 2 < length) {
				start = end + 1;
			} else {
				start = length;
			}
		}
		canvas.textPaint.setColor(canvas.labelPaint.getColor());
		// A multi-line label is drawn only if every line fits maxWidth; otherwise nothing is
		// drawn.
		if (lineCount == 1) {
			if (canvas.textPaint.measureText(labelLines[0]) <= maxWidth) {
				canvas.drawString(labelLines[0], screenX, screenY, 65);
			}
		} else if (lineCount == 2) {
			if (canvas.textPaint.measureText(labelLines[0]) <= maxWidth && canvas.textPaint.measureText(labelLines[1]) <= maxWidth) {
				canvas.drawString(labelLines[0], screenX, screenY, 65);
				canvas.drawString(labelLines[1], screenX, screenY + fontIndex, 65);
			}
		} else if (lineCount == 3) {
			if (canvas.textPaint.measureText(labelLines[0]) <= maxWidth && canvas.textPaint.measureText(labelLines[1]) <= maxWidth
					&& canvas.textPaint.measureText(labelLines[2]) <= maxWidth) {
				canvas.drawString(labelLines[0], screenX, screenY, 65);
				canvas.drawString(labelLines[1], screenX, fontIndex + screenY, 65);
				canvas.drawString(labelLines[2], screenX, screenY + fontIndex * 2, 65);
			}
		} else if (canvas.textPaint.measureText(currentName) <= maxWidth) {
			canvas.drawString(currentName, screenX, screenY, 65);
		}
	}

	// looks for a way that contains both points, preferring adjacent points
	private final boolean findWayBetween(int fromX, int fromY, int toX, int toY) {
		int pointIdx = 0;
		boolean result = true;
		// angle is zeroed for the search and restored on every return path, so the caller's
		// rotation survives.
		int savedAngle = angle;
		angle = 0;
		distance = maxIndexGap;
		Enumeration enumeration = wayIds.elements();
		short bestWay = 0;
		while (enumeration.hasMoreElements()) {
			short wayIndex = (Short) enumeration.nextElement();
			// The stored id is reduced modulo 200000000 before loading, so 200000123 and 123 load
			// the same way.
			currentWayId = graph.ids[wayIndex] % 200000000;
			loadWay(currentWayId);
			if (featureType == 0 || featureType == 1 || featureType == 5) {
				continue;
			}
			int foundTo = 0;
			int foundFrom = 0;
			// targetX and targetY hold point indexes here, not coordinates; if a point occurs
			// twice in a way, its last index wins.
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
			// must be below maxIndexGap, because distance starts at that value.
			if (Math.abs(targetX - targetY) != 1) {
				if (Math.abs(targetX - targetY) < distance) {
					distance = Math.abs(targetX - targetY);
					bestWay = wayIndex;
				}
				continue;
			}
			dirty = true;
			statusText = currentName;
			angle = savedAngle;
			bestLink = currentWayId;
			return result;
		}
		// bestWay is read only when a gap below maxIndexGap was recorded, so its initial 0 is
		// never used as a real candidate.
		if (distance < maxIndexGap) {
			currentWayId = graph.ids[bestWay] % 200000000;
			loadWay(currentWayId);
			// The indexes are found again because loadWay replaced pointsX and pointsY, and
			// targetX and targetY still hold values from the last way examined.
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
			bestLink = currentWayId;
		} else {
			angle = savedAngle;
			bestLink = -1;
			result = false;
		}
		return result;
	}

	private final int findNearestNode(int mode, int x, int y) {
		int linkId;
		// With no candidate nodes, -1 is returned without opening the index file.
		if (nodeIds.size() == 0) {
			linkId = -1;
		} else {
			// A node is chosen only if its x plus y distance is below this start value; otherwise
			// bestNode stays 0.
			int minDistance = centerY + dataSizeB;
			Enumeration enumeration = nodeIds.elements();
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
			// Only mode 1 stores the coordinates of the nearest node.
			if (mode == 1) {
				nearestNodeX = bestX;
				nearestNodeY = bestY;
			}
			linkId = -1;
			try {
				DataInputStream stream = new DataInputStream(loader.openEntry(indexFileName));
				// skip the 2-byte header and the 8-byte records before the node
				stream.read(readBuffer, 0, (bestNode << 3) + 2);
				// For bestNode 5 the int is read at offset 5*8+2 = 42. Any read failure leaves the
				// result at -1.
				linkId = stream.readInt();
				stream.close();
			} catch (Exception exception) {
				Log.e("mc11", exception.getMessage(), exception);
			}
		}
		return linkId;
	}

	// approximate distance (longer side plus half the shorter), scaled by gameSpeed percent
	private final int scaledDistance(int x1, int y1, int x2, int y2) {
		int dx = Math.abs(x1 - x2);
		int dy = Math.abs(y1 - y2);
		int halfShorter = Math.min(dx, dy) >> 1;
		// With dx 30, dy 10 and gameSpeed 150: (30 + 5) * 150 / 100 = 52.
		return (Math.max(dx, dy) + halfShorter) * gameSpeed / 100;
	}
}
