package renlavan.com;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Custom view that draws the map, moves the cursor or scrolls on D-pad keys, and keeps the point
 * list. In labels, itemX and itemY, slot 0 is the start, slot 1 the end and slots 2 to 19 the
 * markers. Slots 20 and 21 of itemX and itemY hold the bounding box.
 */
public final class MapView extends View {
    public boolean displayFlag;
    public boolean imperialUnits;
    public boolean largeText;
    public byte[] readBuffer;
    public boolean found;
    public String statusText;
    private boolean redrawPending;
    private byte flagB;
    private byte cursorMin;
    private int hitLeft;
    private int centerX;
    private int centerY;
    private int dataSizeB;
    private int offsetY;
    private int scaleFactor;
    private int[] pathX;
    private int[] pathY;
    private int scrollX;
    private int scrollY;
    public int nameCountY;
    public int announcedId;
    public Vector menuItems;
    public byte markerCount;
    private MapSearchView activeDialog;
    private byte zoomStep;
    private boolean dirty;
    private int distance;
    private String infoText;
    private int targetX;
    private int targetY;
    int requestedWidth;
    private int currentIndex2;
    private int trackIndex;
    private int currentSpan;
    private Vector menuValues;
    private short pointCount;
    private int startY;
    private int endY;
    boolean suspendUpdates;
    int requestedHeight;
    private int cursorX2;
    private int cursorY2;
    public int keyCode;
    private IndexEntry cursor;
    public boolean enabled2;
    public StringHolder layerI;
    public StringHolder layerJ;
    public StringHolder layerK;
    public StringHolder layerL;
    public StringHolder layerN;
    public StringHolder layerP;
    public StringHolder layerS;
    public StringHolder layerU;
    public StringHolder layerV;
    public StringHolder layerW;
    public StringHolder layerX;
    public boolean menuOpen;
    public int originX = 0;
    public int originY = 0;
    private byte menuCount = 0;
    public byte detailLevel = 0;
    public boolean showHeader = true;
    public int readPos = 0;
    private String readoutText = "0.0 ";
    private boolean readoutValid = false;
    public int startX = -1;
    public int endX = -1;
    public String[] labels = new String[25];
    private int[] itemX = new int[22];
    private int[] itemY = new int[22];
    private short pathLength = 0;
    private boolean resetting = false;
    public Context context;
    public VGPS gps;
    public MapFileLoader loader;
    public short viewWidth;
    private short height;

    /**
     * Applies the row picked in the search dialog, then centers the map and returns to the map
     * view. Nothing happens unless the list has more than cursorMin rows. In modes other than 1, 2
     * and 4, targetX and targetY keep their previous values, so the map re-centers on the last
     * target.
     */
    private void confirmSelection() {
        dirty = false;
        if (MapSearchView.resultList.getItemCount() > cursorMin) {
            if (MapSearchView.mode != 1 && MapSearchView.mode != 2) {
                if (MapSearchView.mode == 4) {
                    dirty = true;
                    currentIndex2 = MapSearchView.resultList.getSelectedIndex();
                    statusText = labels[currentIndex2];
                    infoText = "";
                    targetX = itemX[currentIndex2];
                    targetY = itemY[currentIndex2];
                }
            } else {
                dirty = true;
                // resultIds turns the list row into the id used by loadPath.
                currentIndex2 = MapSearchView.resultIds[MapSearchView.resultList.getSelectedIndex()];
                int i;
                // The row is upper-cased and everything from " | " on is dropped, e.g. "Main St |
                // Town" becomes "MAIN ST".
                statusText = MapSearchView.resultList.getItemAt(MapSearchView.resultList.getSelectedIndex()).toUpperCase();
                i = statusText.indexOf(" | ");
                if (i >= 0) {
                    statusText = statusText.substring(0, i);
                }
                infoText = "";
                if (MapSearchView.mode == 1) {
                    loadPath(currentIndex2);
                    /* Put the path's points in the cursor for drawing. */
                    pathLength = 0;
                    cursor.id = 0;
                    cursor.kind = pointCount;
                    // cursor.xs and cursor.ys must hold at least pointCount entries.
                    for (i = 0; pointCount - i > 0; i++) {
                        cursor.xs[i] = pathX[i];
                        cursor.ys[i] = pathY[i];
                    }
                    computeBounds();
                    /* Center on the chosen path point. */
                    i = (Integer) menuValues.elementAt(announcedId);
                    // The menuValues entry at announcedId is an index into pathX and pathY. It is
                    // only valid if buildMenu ran for this same path.
                    targetX = pathX[i];
                    targetY = pathY[i];
                } else if (MapSearchView.mode == 2) {
                    targetX = MapSearchView.resultXs[MapSearchView.resultList.getSelectedIndex()];
                    targetY = MapSearchView.resultYs[MapSearchView.resultList.getSelectedIndex()];
                }
            }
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
        // The cursor's screen position is converted to world coordinates before it is stored as
        // the start.
        if (command == 2) {
            dirty = true;
            labels[0] = getMessage(66);
            itemX[0] = toWorldX(cursorX2);
            itemY[0] = yToTime(cursorY2);
            startX = itemX[0];
            startY = itemY[0];
            recomputeBounds();
            /* Delete any route. */
            pathLength = 0;
            cursor.id = 0;
            cursor.kind = 0;
            statusText = getMessage(40);
        } else if (command == 3) {
            dirty = true;
            labels[1] = getMessage(67);
            itemX[1] = toWorldX(cursorX2);
            itemY[1] = yToTime(cursorY2);
            endX = itemX[1];
            endY = itemY[1];
            recomputeBounds();
            /* Delete any route. */
            pathLength = 0;
            cursor.id = 0;
            cursor.kind = 0;
            statusText = getMessage(44);
        } else if (command == 4) {
            boolean markerExists = false;
            int convertedX = toWorldX(cursorX2);
            int convertedY = yToTime(cursorY2);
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
                    // Each entry moves up one slot to free slot 2. For example, with markerCount
                    // 5, slot 4 goes to 5, 3 to 4, and 2 to 3.
                    for (int i = markerCount; i > 2; i--) {
                        labels[i] = labels[i - 1];
                        itemX[i] = itemX[i - 1];
                        itemY[i] = itemY[i - 1];
                    }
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
            // Only acts while screenState is 4, which is set when the point list dialog opens.
            if (gps.screenState == 4) {
                int i = MapSearchView.resultList.getSelectedIndex();
                dirty = true;
                // Rows 0 and 1 are the start and end. They are reset rather than removed, and -1
                // marks them as unset, which resetMenuLabels tests for.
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
                    pathLength = 0;
                    cursor.id = 0;
                    cursor.kind = 0;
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
            resetMenuLabels();
            statusText = getMessage(54);
        } else if (command == 7) {
            // With no markers, this returns before the redraw, so the dialog stays open.
            if (markerCount == 0) return;
            resetData();
        }
        // Every command, including unknown ones, ends here with a redraw and a return to the map.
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
        // Slot 20 starts at centerY and dataSizeB and is lowered by smaller marker coordinates.
        // Slot 21 starts at hitLeft and centerX and is raised by larger ones. Only the first
        // markerCount entries are checked.
        itemX[20] = centerY;
        itemY[20] = dataSizeB;
        itemX[21] = hitLeft;
        itemY[21] = centerX;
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
    private void readRecord(int start) {
        // Reads two UTF strings from entry "ms". Record start is found through a table of 2-byte
        // entries, then a length short whose bytes are skipped. On failure the error is logged,
        // and any text not yet read keeps its old value.
        DataInputStream input;
        try {
            input = new DataInputStream(loader.openEntry("ms"));
            /* Skip to the text record. */
            input.read(readBuffer, 0, start * 2);
            // readBuffer must hold at least start * 2 bytes and the skipped record length.
            input.read(readBuffer, 0, input.readShort());
            statusText = input.readUTF();
            infoText = input.readUTF();
            input.close();
        } catch (Exception e) {
            Log.e("mc28", e.getMessage(), e);
        }
    }

    /**
     * Re-derives start and end from slots 0 and 1, where an X of -1 means unset, and clears the
     * route.
     */
    private void resetMenuLabels() {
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
        pathLength = 0;
        cursor.id = 0;
        cursor.kind = 0;
    }

    public int toScreen(double dlon) {
        // For example, with scaleFactor 10, dlon 3.5 and offsetY 20, this gives 15. The cast
        // truncates toward zero.
        return (int) (scaleFactor * dlon - offsetY);
    }

    public String distanceText(int x, int y, int limit) {
        String result;
        // The distance runs from the cursor's world position to (x, y).
        distance = approxDistance(toWorldX(cursorX2), yToTime(cursorY2), x, y);
        // A limit of 5 skips the range check.
        if (limit == 5) {
            return formatDistance(distance);
        } else if (imperialUnits) {
            if (distance * 68 / scaleFactor <= limit) {
                result = formatDistance(distance);
            } else {
                result = "OutOf";
            }
        } else {
            // This uses integer division. For example, distance 100 with scaleFactor 10 gives
            // 1110, which is compared to limit.
            if (distance * 111 / scaleFactor <= limit) {
                result = formatDistance(distance);
            } else {
                result = "OutOf";
            }
        }
        return result;
    }

    /**
     * Left and right are ignored while the menu is open. Up and down move the menu selection while
     * it is open and move the map otherwise. In largeText mode each press scrolls a quarter view,
     * e.g. 60 for a width of 240. Otherwise the cursor moves 20 pixels and the map scrolls only
     * when the cursor would leave the view.
     */
    public void handleKeyPress() {
        dirty = false;
        enabled2 = false;
        if (!menuOpen && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (largeText) {
				/* Can only move so far before hitting the data area's right side. */
                if (scrollX + (viewWidth >> 2) + viewWidth > scaleDistance(centerY)) {
                    scrollX = scaleDistance(centerY) - viewWidth;
                    applyScroll();
                } else {
                    scrollX = scrollX + (viewWidth >> 2);
                    applyScroll();
                }
                drawMap();
            } else {
                // The cursor is pinned to the edge and the map scrolls instead. redrawPending is
                // true only when the map actually scrolled.
                if (cursorX2 + 20 > viewWidth) {
                    redrawPending = true;
                    cursorX2 = viewWidth;
					/* Can only move so far before hitting the data area's right side. */
                    if (scrollX + (viewWidth >> 2) + viewWidth > scaleDistance(centerY)) {
                        scrollX = scaleDistance(centerY) - viewWidth;
                        applyScroll();
                    } else {
                        scrollX = scrollX + (viewWidth >> 2);
                        applyScroll();
                    }
                    drawMap();
                } else {
                    redrawPending = false;
                    cursorX2 += 20;
                }
            }
            postInvalidate();
        } else if (!menuOpen && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (largeText) {
				/* Can only move so far before hitting the data area's left side. */
                if (scrollX - (viewWidth >> 2) < scaleDistance(hitLeft)) {
                    scrollX = scaleDistance(hitLeft);
                    applyScroll();
                } else {
                    scrollX = scrollX - (viewWidth >> 2);
                    applyScroll();
                }
                drawMap();
            } else {
                if (cursorX2 - 20 < 0) {
                    redrawPending = true;
                    cursorX2 = 0;
					/* Can only move so far before hitting the data area's left side. */
                    if (scrollX - (viewWidth >> 2) < scaleDistance(hitLeft)) {
                        scrollX = scaleDistance(hitLeft);
                        applyScroll();
                    } else {
                        scrollX = scrollX - (viewWidth >> 2);
                        applyScroll();
                    }
                    drawMap();
                } else {
                    redrawPending = false;
                    cursorX2 -= 20;
                }
            }
            postInvalidate();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (!menuOpen) {
                if (largeText) {
					/* Can only move so far before hitting the data area's top. */
                    if (scrollY + (height >> 2) > scaleDistanceInverse(dataSizeB)) {
                        scrollY = scaleDistanceInverse(dataSizeB);
                        applyScroll();
                    } else {
                        scrollY = scrollY + (height >> 2);
                        applyScroll();
                    }
                    drawMap();
                } else {
                    if (cursorY2 - 20 < 0) {
                        redrawPending = true;
                        cursorY2 = 0;
						/* Can only move so far before hitting the data area's top. */
                        if (scrollY + (height >> 2) > scaleDistanceInverse(dataSizeB)) {
                            scrollY = scaleDistanceInverse(dataSizeB);
                            applyScroll();
                        } else {
                            scrollY = scrollY + (height >> 2);
                            applyScroll();
                        }
                        drawMap();
                    } else {
                        redrawPending = false;
                        cursorY2 -= 20;
                    }
                }
                postInvalidate();
            } else {
                // The selection wraps. For example, with cursorMin 0 and menuCount 9, up from 0
                // goes to 8.
                if (detailLevel > cursorMin) {
                    detailLevel--;
                } else {
                    detailLevel = (byte) (menuCount - 1);
                }
                postInvalidate();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (!menuOpen) {
                if (largeText) {
					/* Can only move so far before hitting the data area's bottom. */
                    if (scrollY - (height >> 2) - height < scaleDistanceInverse(centerX)) {
                        scrollY = scaleDistanceInverse(centerX) + height;
                        applyScroll();
                    } else {
                        scrollY = scrollY - (height >> 2);
                        applyScroll();
                    }
                    drawMap();
                } else {
                    if (cursorY2 + 20 > height) {
                        redrawPending = true;
                        cursorY2 = height;
						/* Can only move so far before hitting the data area's bottom. */
                        if (scrollY - (height >> 2) - height < scaleDistanceInverse(centerX)) {
                            scrollY = scaleDistanceInverse(centerX) + height;
                            applyScroll();
                        } else {
                            scrollY = scrollY - (height >> 2);
                            applyScroll();
                        }
                        drawMap();
                    } else {
                        redrawPending = false;
                        cursorY2 += 20;
                    }
                }
                postInvalidate();
            } else {
                if (detailLevel < menuCount - 1) {
                    detailLevel++;
                } else {
                    detailLevel = cursorMin;
                }
                postInvalidate();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // Closes the menu and runs the selected item. The first two items are matched against
            // cursorMin and flagB rather than fixed numbers.
            if (menuOpen) {
                menuOpen = !menuOpen;
                if (detailLevel == cursorMin) {
                    updateViewport();
                } else if (detailLevel == flagB) {
                    stepZoom();
                } else if (detailLevel == 2) {
                    setMode(1);
                } else if (detailLevel == 3) {
                    setMode(2);
                } else if (detailLevel == 4) {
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
                } else if (detailLevel == 5) {
                    runRouteSearch();
                } else if (detailLevel == 6) {
                    // The loop ends only once zoomStep reaches 8.
                    while (zoomStep < 8) {
                        updateViewport();
                    }
                    // Both flags stay set from beginReset to endReset, and are cleared only after
                    // endReset returns.
                    suspendUpdates = true;
                    resetting = true;
                    gps.beginReset();
                    gps.trackingActive = false;
                    readoutValid = false;
                    readoutText = "0.0 ";
                    // -1 means no track point.
                    trackIndex = -1;
                    resetTrack();
                    gps.endReset();
                    suspendUpdates = false;
                    resetting = false;
                    redrawPending = true;
                    drawMap();
                    postInvalidate();
                } else if (detailLevel == 7) {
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
                    // Any other item saves state before exiting.
                    saveState();
                    gps.exitApp();
                }
            } else {
                menuOpen = menuOpen ? false : true;
                postInvalidate();
            }
        }
    }

    /**
     * Rebuilds the menu for path index. The first three entries are the first, middle and last
     * point, e.g. 0, 4 and 8 for 9 points. Named entries follow if currentSpan is not negative.
     * nameCountY counts all entries.
     */
    public void buildMenu(int index) {
        String temp;
        loadPath(index);
        /* Set the menu data. */
        menuItems.removeAllElements();
        menuValues.removeAllElements();
        nameCountY = 3;
        menuItems.addElement(getMessage(82));
        menuValues.addElement(new Integer(0));
        menuItems.addElement(getMessage(83));
        menuValues.addElement(new Integer(pointCount / 2));
        menuItems.addElement(getMessage(84));
        menuValues.addElement(new Integer(pointCount - 1));
        int i = currentSpan;
        if (i >= 0) {
            // For example, currentSpan 1000 reads file "j3/3" with a 4-byte pointer at offset
            // (1000 % 256) * 4 = 928. The % is applied before the <<.
            int quo = i / 256;
            int rem = i % 256 << 2;
            InputStream is;
            try {
                is = loader.openEntry("j" + Integer.toString(quo % 10) + "/" + Integer.toString(quo));
                // readBuffer must hold loader.length bytes.
                is.read(readBuffer, 0, loader.length);
                is.close();
            } catch (Exception e) {
                Log.e("mc71", e.getMessage(), e);
            }
            /* Skip to the entry's data. */
            readPos = rem;
            // readBufferInt() runs before readPos is read for the sum, so the offset is added to
            // readPos as it stands after that call.
            readPos = readBufferInt() + readPos;
            temp = readString();
            if (showHeader) {
                temp = temp.toUpperCase();
            }
            /* Entries alternate a name and a point index, each ended by char 179. */
            int prior = 0;
            int length = temp.length();
            while (prior < length) {
                // Each entry needs both separators. A missing one makes indexOf return -1 and
                // substring throw.
                int pipe = temp.indexOf(179, prior);
                menuItems.addElement(getMessage(85) + " " + temp.substring(prior, pipe));
                prior = pipe + 1;
                pipe = temp.indexOf(179, prior);
                // A non-numeric index throws NumberFormatException.
                i = Integer.parseInt(temp.substring(prior, pipe));
                menuValues.addElement(new Integer(i));
                prior = pipe + 1;
                nameCountY++;
            }
        }
    }

    /**
     * Only records the size. viewWidth and height are not changed here.
     */
    protected void setViewSize(int width, int height) {
        this.requestedWidth = width;
        this.requestedHeight = height;
    }
}
