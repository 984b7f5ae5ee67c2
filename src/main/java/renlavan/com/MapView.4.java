package renlavan.com;
import android.graphics.Path;
import android.util.Log;
import android.view.View;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Map view: reads map features from the map files, draws them and looks up
 * the feature under the cursor.
 */
public final class MapView extends View
{
    //-----------------------------------------------------------------------
    //  GPS
    //-----------------------------------------------------------------------
    public VGPS gps;

    //-----------------------------------------------------------------------
    //  IO state
    //-----------------------------------------------------------------------
    public boolean menuOpen;
    public boolean centerOnNode;
    public boolean markersEnabled;
    public MapFileLoader loader;
    public int                      readPos = 0;
    public int                      blockCount;
    public byte[]                   readBuffer;
    public byte                     markerCount;
    public int                      endX = -1;
    public String[]                 labels = new String[25];
    /** Stops the route animation when set. */
    public boolean                  enabled2;
    public boolean                  found;
    public String                   statusText;
    public short viewWidth;
    private StringBuffer            builder = new StringBuffer(10);
    private MapBlock                graph;
    private IndexEntry              cursor;
    private Hashtable               edgeIndex;
    private Hashtable               nodeIndex;
    private Hashtable               labelKeys;
    private MapHeader[]             edgeList;
    private MapHeader[]             nodeList;
    private MapHeader[]             iconList;
    private byte[]                  bufferA;
    private byte[]                  bufferB;
    private byte[]                  bufferC;
    private byte[]                  bufferD;
    private byte                    activeChunk;

    //-----------------------------------------------------------------------
    //  Geometry
    //-----------------------------------------------------------------------
    private int offsetX, offsetY2, targetX, targetY, maxX, maxY, minX, minY;
    public int panY = 0;
    private byte zoomLevel = 0;
    public boolean showHeader = true;
    private short pointCount;
    private int[] itemX = new int[22];
    private int[] itemY = new int[22];
    private int distance;
    private int currentSpan, prevY;
    private short pathLength = 0;
    private short heapSize = 0;

    //-----------------------------------------------------------------------
    //  Text cache
    //-----------------------------------------------------------------------
    private String currentName;
    private byte featureType;
    private byte labelMode;
    private String infoText;

    //-----------------------------------------------------------------------
    //  View state
    //-----------------------------------------------------------------------
    /** Height of the visible area in pixels. */
    private short height;
    boolean drawing = false;
    private Path linePath = new Path();

    //-----------------------------------------------------------------------
    //  Screen canvas
    //-----------------------------------------------------------------------
    private MapCanvas canvas;

    //-----------------------------------------------------------------------
    //  Target / touch
    //-----------------------------------------------------------------------
    private int candX, candY;
    boolean hasTarget;
    public StringHolder layerQ;
    public StringHolder centerKey;
    public StringHolder layerL;
    public StringHolder layerS;
    public StringHolder layerM;
    public StringHolder downKey;
    public StringHolder backKey;
    public StringHolder downButton;
    public StringHolder dragListener;
    public StringHolder hitListener;
    private Vector linesVec;
    private Vector labelHits;
    private Vector extraItems;
    private Vector areas;
    private int cursorX2, cursorY2;

    //-----------------------------------------------------------------------
    //  Misc
    //-----------------------------------------------------------------------
    private int currentIndex, currentIndex2, bestLink;
    /** Slot last filled in the name cache. */
    private int itemCount2 = 0;
    /** Slot last filled in the line cache. */
    private int pathSlot = 0;
    /** Slot last filled in the area cache. */
    private int hitIndex = 0;
    private int[] pathX, pathY;
    private int[] angleThresholds = new int[91];
    private int lastSegment = -1;
    private byte arrowState = -3;
    private int scrollY;
    private byte scale;
    private boolean following = false;
    private int announcedId;
    private int candRot = 0;
    private boolean dirty;

    private boolean redrawPending;

    //-----------------------------------------------------------------------
    //  Animated route navigation
    //-----------------------------------------------------------------------

    /**
     * Moves the view along the route node by node, one step per 8 map units,
     * updating the heading and redrawing after each step.
     */
    private final void animateRoute()
    {
        // kind is the number of route points and id is the node to resume from.
        short n = cursor.kind;
        if (pathLength <= 0 || n <= 0)
            return;
        statusText = "";
        infoText = "";
        following = centerOnNode;
        int i = cursor.id;
        while (n - i > 0)
        {
            // Stopping stores the current node in cursor.id, so the next call resumes here. It
            // also resets the follow and heading state.
            if (enabled2)
            {
                cursor.id = i;
                following = false;
                lastSegment = -1;
                arrowState = -3;
                infoText = "";
                return;
            }

            // Reading node i+1 needs i < n - 1. The tighter bound also skips the first node and
            // the last three.
            if (i > 0 && i < n - 3)
                dirty = selectRouteSegment(
                    cursor.xs[i], cursor.ys[i],
                    cursor.xs[i+1], cursor.ys[i+1]);

            // On the final node message 17 is shown and passed to loadMapByName.
            if (n - 1 - i == 0)
            {
                dirty = true;
                statusText = getMessage(17);
                gps.loadMapByName(statusText);
                infoText = "";
            }

            if (i < n - 1)
            {
                // This is the number of animation steps, one per 8 units of the longer axis. For
                // example, (100,200) to (140,210) gives max(40,10) >> 3 = 5 steps. A segment
                // shorter than 8 gives 0 steps, so nothing is drawn for it and there is no
                // division by zero.
                int d = Math.max(
                    Math.abs(cursor.xs[i] - cursor.xs[i+1]),
                    Math.abs(cursor.ys[i] - cursor.ys[i+1])) >> 3;

                for (int j = 0; j < d; j++)
                {
                    if (enabled2)
                    {
                        cursor.id = i;
                        following = false;
                        lastSegment = -1;
                        arrowState = -3;
                        infoText = "";
                        return;
                    }

                    // This equals xs[i] + dx * j / d. For example, from 100 to 140 with d = 5 and
                    // j = 2: (500 + 80) / 5 = 116. xs[i] * d must fit in an int.
                    targetX = (cursor.xs[i] * d + (cursor.xs[i+1] - cursor.xs[i]) * j) / d;
                    targetY = (cursor.ys[i] * d + (cursor.ys[i+1] - cursor.ys[i]) * j) / d;

                    centerOn(targetX, targetY);

                    // loadMapByName is called once per change of bestLink after centering, not on
                    // every frame.
                    if (bestLink >= 0 && announcedId != bestLink)
                    {
                        announcedId = bestLink;
                        gps.loadMapByName(statusText);
                    }

                    if (i < n - 3)
                    {
                        int ax = cursor.xs[i], ay = cursor.ys[i];
                        int bx = cursor.xs[i+1], by = cursor.ys[i+1];

                        // The first frame only seeds the last position from the cursor and keeps
                        // the rotation at 0. Headings start from the second frame.
                        if (lastSegment == -1)
                        {
                            lastSegment = toWorldX(cursorX2);
                            prevY = yToTime(cursorY2);
                            candRot = 0;
                        }
                        else
                        {
                            // lastSegment and prevY are overwritten from the route itself, so the
                            // heading is simply node i+1 minus node i. Afterwards they hold node
                            // i+1.
                            lastSegment = ax;
                            prevY = ay;
                            int cdx = bx - lastSegment, cdy = by - prevY;
                            lastSegment = bx;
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
                                    // Quadrant 1 keeps both signs, 2 mirrors X, 3 mirrors both,
                                    // and 4 turns the vector by 90 degrees. Each case is then
                                    // mapped back to a signed heading below.
                                    int quad = 0;
                                    if (cdx >= 0 && cdy >= 0) { quad = 1; }
                                    else if (cdx < 0 && cdy >= 0) { quad = 2; cdx = -cdx; }
                                    else if (cdx < 0 && cdy < 0) { quad = 3; cdx = -cdx; cdy = -cdy; }
                                    else { int t = cdx; cdx = -cdy; cdy = t; quad = 4; }

                                    // After the quadrant folding both cdx and cdy are positive,
                                    // because the pure-axis cases were handled above, so the
                                    // divisor is never zero. The ratio is the tangent from the Y
                                    // axis times 10000, and cdx must stay below about 214748 for
                                    // the product to fit in an int.
                                    int ratio = cdx * 10000 / cdy;
                                    int idx = 0;
                                    // This stops at the first idx where angleThresholds[idx] <=
                                    // ratio <= angleThresholds[idx + 1], so the table must rise
                                    // with the index. If no pair matches, idx ends at 90, and idx
                                    // + 1 never goes past the 91-entry table.
                                    while (idx < 90 && (
                                        angleThresholds[idx] > ratio ||
                                        ratio > angleThresholds[idx + 1]))
                                    {
                                        idx++;
                                    }
                                    deg = quad == 2 ? (short) -idx :
                                          quad == 3 ? (short) (idx - 180) :
                                          quad == 4 ? (short) (idx + 90) : idx;
                                }
                            }
                            candRot = deg;
                        }
                    }

                    redrawPending = true;
                    drawMap();
                    postInvalidate();
                    // postInvalidate and this sleep mean the loop runs off the UI thread, where
                    // sleeping would freeze the display. The delay per step grows with scale.
                    try { Thread.sleep(scale * 4); } catch (Exception e) {}
                }
            }
            else
            {
                targetX = cursor.xs[i];
                targetY = cursor.ys[i];
                centerOn(targetX, targetY);
                redrawPending = true;
                drawMap();
                postInvalidate();
            }

            i++;
        }
        // After a full run the route restarts from node 0 on the next call.
        cursor.id = 0;
        following = false;
        lastSegment = -1;
        arrowState = -3;
    }

    //-----------------------------------------------------------------------
    //  Scale helpers
    //-----------------------------------------------------------------------

    /** Converts a screen Y coordinate to a map Y. */
    private final int yToTime(int screenY)
    {
        // Screen Y grows downward, so the difference is flipped. Zoom 0, -1 and any other level
        // scale by 8, 16 and 32 over scale, which must not be zero. For example, zoom 0, scale 4,
        // scrollY 300 and screenY 100 gives 400.
        if (zoomLevel == 0) return (scrollY - screenY) * 8 / scale;
        if (zoomLevel == -1) return (scrollY - screenY) * 16 / scale;
        return (scrollY - screenY) * 32 / scale;
    }

    /** Computes the bounding box of the route points. */
    private final void computeBounds()
    {
        // An empty route leaves minX and minY at MAX_VALUE. Because maxX and maxY start at 0, they
        // never go below 0.
        minX = minY = Integer.MAX_VALUE;
        maxX = maxY = 0;
        short i = 0;
        while (cursor.kind - i > 0)
        {
            if (cursor.xs[i] < minX) minX = cursor.xs[i];
            if (cursor.ys[i] < minY) minY = cursor.ys[i];
            if (cursor.xs[i] > maxX) maxX = cursor.xs[i];
            if (cursor.ys[i] > maxY) maxY = cursor.ys[i];
            i++;
        }
    }

    //-----------------------------------------------------------------------
    //  Coordinate conversion
    //-----------------------------------------------------------------------

    /** Scales a map distance to screen pixels for the current zoom level. */
    private final int scaleValue(int x)
    {
        // This uses the same zoom factors as yToTime, with scale again nonzero.
        if (zoomLevel == 0) return x * 8 / scale;
        if (zoomLevel == -1) return x * 16 / scale;
        return x * 32 / scale;
    }

    /** Reads a signed 16-bit value from the read buffer. */
    private short readShort()
    {
        // This is big-endian. The high byte keeps its sign and the low byte is masked.
        int v = readBuffer[readPos] << 8 | readBuffer[readPos + 1] & 0xFF;
        readPos += 2;
        return (short) v;
    }

    /** Converts a map coordinate delta to a screen delta. */
    private final int scaleDelta(int dy)
    {
        if (zoomLevel == 0) return dy * 8 / scale;
        if (zoomLevel == -1) return dy * 16 / scale;
        return dy * 32 / scale;
    }

    /** Reads a length-prefixed UTF-8 string from the read buffer. */
    private String readString()
    {
        String s = null;
        try
        {
            // The length is an unsigned big-endian 16-bit value of up to 65535 bytes. On a
            // decoding error the method returns null with readPos already moved past the length.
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
    private final String getLabel(int bufId)
    {
        Integer idx = (Integer) labelKeys.get(new Integer(bufId));
        String name = "";

        if (idx != null)
        {
            int i = idx.intValue();
            if (showHeader) name = iconList[i].name.toUpperCase();
            else name = iconList[i].name;
        }
        else
        {
            // This is a ring of 100 slots in iconList. The slot is advanced before use, so the
            // first fill goes to slot 1, and the old key of the reused slot is dropped from
            // labelKeys.
            itemCount2++;
            if (itemCount2 == 100) itemCount2 = 0;

            labelKeys.remove(new Integer(iconList[itemCount2].version));
            name = "";

            try
            {
                // Every name file p/<bank> starts with 1024 records of 8 bytes, except the last,
                // which holds the remainder. For example, blockCount 2500 and bufId 2100 gives
                // bank 2, pos 52 and 452 records, so 3616 bytes are skipped before the UTF text.
                int mapId = blockCount / 1024;
                int bank = bufId >> 10;
                int pos = bufId % 1024;
                int cnt;

                if (bank < mapId) cnt = 1024;
                else cnt = blockCount - mapId * 1024;

                InputStream is = loader.openEntry(
                    builder.delete(0, builder.length()).append("p/").append(bank).toString());

                DataInputStream dis = new DataInputStream(is);
                dis.read(readBuffer, 0, cnt * 8);

                String data = dis.readUTF();
                dis.close();

                // Names are separated by (char) 179 and followed by their number
                int pos1 = data.indexOf(
                    builder.delete(0, builder.length()).append((char) 179).append(pos)
                        .append((char) 179).toString(), 0);
                int n = pos1 - 1;
                while (data.charAt(n) != (char) 179) n--;
                n++;

                name = data.substring(n, pos1);
                // The key is mapped only after the name was found, so a failed read never caches a
                // partial entry.
                labelKeys.put(new Integer(bufId), new Integer(itemCount2));

                iconList[itemCount2].version = bufId;
                iconList[itemCount2].name = name;

                if (showHeader) name = name.toUpperCase();
            }
            catch (Exception e)
            {
                Log.e("mc6", e.getMessage(), e);
            }
        }
        return name;
    }

    /** Reads a signed 16-bit value from the active chunk buffer. */
    private short readLevelShort()
    {
        // activeChunk 0 to 3 selects the buffer. Any other value yields 0 but still advances
        // readPos by 2.
        int v = 0;
        if (activeChunk == 0) v = bufferA[readPos] << 8 | bufferA[readPos + 1] & 0xFF;
        else if (activeChunk == 1) v = bufferB[readPos] << 8 | bufferB[readPos + 1] & 0xFF;
        else if (activeChunk == 2) v = bufferC[readPos] << 8 | bufferC[readPos + 1] & 0xFF;
        else if (activeChunk == 3) v = bufferD[readPos] << 8 | bufferD[readPos + 1] & 0xFF;
        readPos += 2;
        return (short) v;
    }

    /** Removes the top of the min-heap kept in pathX/pathY and restores heap order. */
    private final void siftDown()
    {
        // This is a 1-based min-heap keyed on pathY with pathX carried along, so children of i are
        // 2i and 2i + 1. heapSize must be at least 1 on entry, and the last element is moved to
        // the root before sifting.
        int i = 1;
        pathX[1] = pathX[heapSize];
        pathY[1] = pathY[heapSize--];

        while (true)
        {
            int j;
            if ((i << 1) + 1 <= heapSize)
            {
                // j ends as the smallest of i and its children. On ties the child wins, so equal
                // keys still move down.
                j = pathY[i] >= pathY[i << 1] ? i << 1 : i;
                if (pathY[j] >= pathY[(i << 1) + 1]) j = (i << 1) + 1;
            }
            else if (i << 1 <= heapSize && pathY[i] >= pathY[i << 1])
            {
                j = i << 1;
            }
            else j = i;

            if (i == j) return;

            int tx = pathX[i]; pathX[i] = pathX[j]; pathX[j] = tx;
            int ty = pathY[i]; pathY[i] = pathY[j]; pathY[j] = ty;
            i = j;
        }
    }

    //=======================================================================
    //  Drawing methods
    //=======================================================================

    /**
     * Loads the line feature with the given id into pathX/pathY, using the
     * cache when possible.
     */
    private final void loadPath(int id)
    {
        int cnt = 0;
        Integer idx = (Integer) edgeIndex.get(new Integer(id));

        if (idx != null)
        {
            int i = idx.intValue();
            currentIndex = i;
            currentName = edgeList[i].name;
            if (showHeader) currentName = currentName.toUpperCase();

            featureType = edgeList[i].flagsA;
            labelMode = edgeList[i].flagsB;
            pointCount = edgeList[i].scale;

            pathX[0] = edgeList[i].offsetX;
            pathY[0] = edgeList[i].offsetY;

            for (cnt = 1; cnt < pointCount; cnt++)
            {
                pathX[cnt] = pathX[cnt - 1] + edgeList[i].indexX[cnt];
                pathY[cnt] = pathY[cnt - 1] + edgeList[i].indexY[cnt];
            }

            currentSpan = edgeList[i].recordCount;
        }
        else
        {
            // This is a ring of 1024 slots in edgeList. Evicting the previous owner first keeps
            // edgeIndex from pointing at a slot that now holds another line.
            pathSlot++;
            if (pathSlot == 1024) pathSlot = 0;
            edgeIndex.remove(new Integer(edgeList[pathSlot].version));

            try
            {
                // Each file l<(id>>8)%10>/<id>>8> holds 256 lines. For example, id 1000 reads l3/3
                // with its table entry at 232 * 4 = 928.
                InputStream is = loader.openEntry(
                    builder.delete(0, builder.length()).append("l").append((id >> 8) % 10)
                        .append("/").append(id >> 8).toString());
                is.read(readBuffer, 0, loader.length);
                is.close();
            }
            catch (Exception e)
            {
                Log.e("mc7", e.getMessage(), e);
            }

            readPos = id % 256 << 2;
            // The stored offset is relative to the line's own table entry.
            readPos = readInt() + readPos;

            currentName = readString();
            pointCount = readShort();
            labelMode = 0;
            // A negative count marks labelMode 1. The value then packs type * 5000 + points, so
            // -10012 gives labelMode 1, type 2 and 12 points.
            if (pointCount < 0)
            {
                labelMode = 1;
                pointCount = (short) (-pointCount);
            }
            featureType = (byte) (pointCount / 5000);
            pointCount = (short) (pointCount % 5000);

            pathX[0] = readInt();
            pathY[0] = readInt();
            edgeList[pathSlot].offsetX = pathX[0];
            edgeList[pathSlot].offsetY = pathY[0];

            for (cnt = 1; cnt < pointCount; cnt++)
            {
                short x = readShort();
                short y = readShort();
                pathX[cnt] = pathX[cnt - 1] + x;
                pathY[cnt] = pathY[cnt - 1] + y;
                edgeList[pathSlot].indexX[cnt] = x;
                edgeList[pathSlot].indexY[cnt] = y;
            }

            currentSpan = readInt();
            currentIndex = pathSlot;

            edgeIndex.put(new Integer(id), new Integer(pathSlot));
            edgeList[pathSlot].version = id;
            edgeList[pathSlot].name = currentName;
            edgeList[pathSlot].flagsA = featureType;
            edgeList[pathSlot].flagsB = labelMode;
            edgeList[pathSlot].scale = pointCount;
            edgeList[pathSlot].recordCount = currentSpan;

            currentName = showHeader ? currentName.toUpperCase() : currentName;
        }
    }

    /**
     * Finds the feature nearest to the cursor within 25 pixels: markers,
     * extra points and nodes first, then links, then the area under the cursor.
     */
    final void findTouchTarget()
    {
        // Touch lookup is skipped while drawing, while a redraw is pending, while the menu is
        // open, or when a target is already held.
        if (scale < 3 || hasTarget || drawing ||
            redrawPending || dirty || menuOpen) return;

        found = false;
        if (scale >= 4)
        {
            int best = 25;
            int i = 0;
            while (i < markerCount)
            {
                int tx = toScreenX(itemX[i]);
                int ty = toScreenY(itemY[i]);
                if (tx >= cursorX2 - 25 && cursorX2 + 25 >= tx &&
                    ty >= cursorY2 - 25 && cursorY2 + 25 >= ty)
                {
                    distance = approxDistance(tx, ty, cursorX2, cursorY2);
                    // A later candidate wins only when strictly closer. On equal distance, markers
                    // beat extra points and extra points beat nodes.
                    if (best - distance > 0)
                    {
                        best = distance;
                        found = true;
                        statusText = labels[i];
                        targetX = tx;
                        targetY = ty;
                    }
                }
                i++;
            }

            if (markersEnabled)
            {
                Enumeration en = extraItems.elements();
                while (en.hasMoreElements())
                {
                    setPointPosition(((Short) en.nextElement()).shortValue());
                    int tx = toScreenX(candX);
                    int ty = toScreenY(candY);
                    if (tx >= cursorX2 - 25 && cursorX2 + 25 >= tx &&
                        ty >= cursorY2 - 25 && cursorY2 + 25 >= ty)
                    {
                        distance = approxDistance(tx, ty, cursorX2, cursorY2);
                        if (best - distance > 0)
                        {
                            best = distance;
                            found = true;
                            statusText = getMessage(25) + Integer.toString(featureType) + getMessage(26);
                            targetX = tx;
                            targetY = ty;
                        }
                    }
                }
            }

            Enumeration en = linesVec.elements();
            int bestNode = -1;
            while (en.hasMoreElements())
            {
                short idx = ((Short) en.nextElement()).shortValue();
                candX = offsetX + graph.xCoords[idx];
                candY = offsetY2 + graph.yCoords[idx];

                int tx = toScreenX(candX);
                int ty = toScreenY(candY);
                if (tx >= cursorX2 - 25 && cursorX2 + 25 >= tx &&
                    ty >= cursorY2 - 25 && cursorY2 + 25 >= ty)
                {
                    distance = approxDistance(tx, ty, cursorX2, cursorY2);
                    if (best - distance > 0)
                    {
                        best = distance;
                        bestNode = graph.ids[idx];
                        found = true;
                        targetX = tx;
                        targetY = ty;
                    }
                }
            }

            // The node label is read once, after the loop, for the closest node only.
            if (bestNode != -1)
            {
                statusText = getLabel(bestNode % 1024000);
            }

            if (found && endX != -1)
                infoText = "";
        }

        // Links are tried only when no point within 25 pixels was found, and areas only when no
        // link was found either.
        if (!found)
        {
            findBestLink(cursorX2, cursorY2, 25);
            if (!found)
                findAreaAtTouch();
        }
    }

    /**
     * Adds the line feature with the given id to the matching paths of the
     * canvas and queues its label when part of it is on screen.
     */
    private final void drawPath(int id)
    {
        int stats = 0;
        int ref = -1;
        int last = 0;

        loadPath(id);
        if (following) rotatePoints();

        linePath.rewind();
        int sx0 = toScreenX(pathX[0]);
        int sy0 = toScreenY(pathY[0]);
        linePath.moveTo(sx0, sy0);

        for (int i = 0; pointCount - 1 - i > 0; i++)
        {
            int x0 = toScreenX(pathX[i]);
            int y0 = toScreenY(pathY[i]);
            int x1 = toScreenX(pathX[i + 1]);
            int y1 = toScreenY(pathY[i + 1]);
            linePath.lineTo(x1, y1);

            // Track the visible segments and their screen length for the label
            if ((x0 > 0 || x1 > 0) && (x0 - viewWidth < 0 || x1 - viewWidth < 0) &&
                (y0 - height < 0 || y1 - height < 0) && (y0 > 0 || y1 > 0))
            {
                if (ref == -1) ref = i;
                last = i + 1;
                stats += Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
            }
        }

        // Types 2 to 4 go into routePath and also into a second path. Types above 5 add nothing to
        // the canvas.
        if (featureType == 0)
            canvas.selectionPath.addPath(linePath);
        else if (featureType == 1)
            canvas.arrowPath.addPath(linePath);
        else if (featureType == 2)
        {
            canvas.routePath.addPath(linePath);
            canvas.markerPath.addPath(linePath);
        }
        else if (featureType == 3)
        {
            canvas.routePath.addPath(linePath);
            canvas.cursorPath.addPath(linePath);
        }
        else if (featureType == 4)
        {
            canvas.routePath.addPath(linePath);
            canvas.highlightPath.addPath(linePath);
        }
        else if (featureType == 5)
            canvas.circlePath.addPath(linePath);

        // Only lines with a name or labelMode set are queued for labels, and types 1 and 5 never
        // are.
        if (stats != 0 && featureType != 1 && featureType != 5 &&
            (currentName.length() != 0 || labelMode != 0) &&
            (scale >= 3 || scale >= 4))
        {
            // The visible range is stored on the cache slot loadPath just filled, so nothing may
            // reload a line between loadPath and this point.
            edgeList[currentIndex].minLevel = (short) ref;
            edgeList[currentIndex].maxLevel = (short) last;
            labelHits.addElement(new Integer(id));
        }
    }

    /**
     * Finds the area whose polygon contains the cursor (ray casting) and
     * takes its name.
     */
    private final void findAreaAtTouch()
    {
        found = false;
        Enumeration en = areas.elements();
        while (en.hasMoreElements())
        {
            short idx = ((Short) en.nextElement()).shortValue();
            int x0 = toScreenX(offsetX + graph.labelX[idx]);
            int y0 = toScreenY(offsetY2 + graph.nameX[idx]);
            int x1 = toScreenX(offsetX + graph.nameY[idx]);
            int y1 = toScreenY(offsetY2 + graph.extraX[idx]);

            // Screen Y grows downward, so y0 is the bottom and y1 the top of the box. Only cursors
            // strictly inside the box are tested against the polygon.
            if (x0 >= cursorX2 || cursorX2 >= x1 || y0 <= cursorY2 || cursorY2 <= y1)
                continue;

            currentIndex2 = graph.extraIds[idx] % 200000000;
            int id = currentIndex2;
            int tx = toWorldX(cursorX2);
            int ty = yToTime(cursorY2);
            loadShape(id);

            short k = pointCount;
            // Starting xk at k - 2 pairs point 0 with the last distinct point. The polygon is
            // therefore expected to be stored closed, with its last point repeating the first.
            int xk = k - 2;
            int inside = 0;
            for (int i = 0; i < k - 1; xk = i++)
            {
                // Ray casting on the edge from point xk to point i. The half-open test on ty
                // counts a shared vertex only once and guarantees pathY[xk] != pathY[i] before the
                // division.
                if (pathY[i] <= ty && ty < pathY[xk] || pathY[xk] <= ty && ty < pathY[i])
                {
                    if (tx < (pathX[xk] - pathX[i]) * (ty - pathY[i]) / (pathY[xk] - pathY[i]) + pathX[i])
                    {
                        if (inside == 0) inside = 1; else inside = 0;
                    }
                }
            }

            // The first area whose polygon holds the cursor ends the search even if it has no
            // name, and found then stays false.
            if (inside == 0) continue;
            if (currentName.length() > 0)
            {
                found = true;
                statusText = currentName;
            }
            break;
        }

        // The target follows the cursor whether or not an area was found.
        targetX = cursorX2;
        targetY = cursorY2;
        if (found && endX != -1) infoText = "";
    }

    /**
     * Loads the area polygon with the given id into pathX/pathY, using the
     * cache when possible.
     */
    private final void loadShape(int id)
    {
        int cnt = 0;
        Integer idx = (Integer) nodeIndex.get(new Integer(id));

        if (idx != null)
        {
            int i = idx.intValue();
            currentIndex = i;
            currentName = nodeList[i].name;
            if (showHeader) currentName = currentName.toUpperCase();

            featureType = nodeList[i].flagsA;
            pointCount = nodeList[i].scale;

            pathX[0] = nodeList[i].offsetX;
            pathY[0] = nodeList[i].offsetY;

            for (cnt = 1; cnt < pointCount; cnt++)
            {
                pathX[cnt] = pathX[cnt - 1] + nodeList[i].indexX[cnt];
                pathY[cnt] = pathY[cnt - 1] + nodeList[i].indexY[cnt];
            }
        }
        else
        {
            // This is a ring of 125 slots in nodeList, used the same way as the line cache. Area
            // counts carry no sign flag and no recordCount.
            hitIndex++;
            if (hitIndex == 125) hitIndex = 0;
            nodeIndex.remove(new Integer(nodeList[hitIndex].version));

            try
            {
                // Each file g<(id>>7)%10>/<id>>7> holds 128 areas, and the table entry is at (id %
                // 128) * 4.
                InputStream is = loader.openEntry(
                    builder.delete(0, builder.length()).append("g").append((id >> 7) % 10)
                        .append("/").append(id >> 7).toString());
                is.read(readBuffer, 0, loader.length);
                is.close();
            }
            catch (Exception e)
            {
                Log.e("mc8", e.getMessage(), e);
            }

            readPos = id % 128 << 2;
            readPos = readInt() + readPos;
            currentName = readString();

            pointCount = readShort();
            featureType = (byte) (pointCount / 5000);
            pointCount = (short) (pointCount % 5000);

            pathX[0] = readInt();
            pathY[0] = readInt();
            nodeList[hitIndex].offsetX = pathX[0];
            nodeList[hitIndex].offsetY = pathY[0];

            for (cnt = 1; cnt < pointCount; cnt++)
            {
                short x = readShort();
                short y = readShort();
                pathX[cnt] = pathX[cnt - 1] + x;
                pathY[cnt] = pathY[cnt - 1] + y;
                nodeList[hitIndex].indexX[cnt] = x;
                nodeList[hitIndex].indexY[cnt] = y;
            }

            currentIndex = hitIndex;
            nodeIndex.put(new Integer(id), new Integer(hitIndex));
            nodeList[hitIndex].version = id;
            nodeList[hitIndex].name = currentName;
            nodeList[hitIndex].flagsA = featureType;
            nodeList[hitIndex].scale = pointCount;

            currentName = showHeader ? currentName.toUpperCase() : currentName;
        }
    }
}
