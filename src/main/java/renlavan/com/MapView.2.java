package renlavan.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class MapView extends View {
    public boolean showLabels;
    // Colour palette; index 8 is the label text colour
    public int[] colors;
    public byte[] readBuffer;
    public boolean found;
    public String status;
    private MapCanvas canvas;
    private int mapWidth;
    private int mapHeight;
    private int[] pathX;
    private int[] pathY;
    private int viewX;
    private int viewY;
    private byte scale;
    private int distance;
    private String infoText;
    private int targetX;
    private int targetY;
    private TileData tile;
    private int tileWidth;
    private int tileHeight;
    private int offsetX;
    private int offsetY;
    private Vector lineVec;
    private Vector candidateVec;
    private Vector extraVec;
    private Vector labelVec;
    private Vector areaVec;
    private Vector iconVec;
    private int currentIndex2;
    private int targetX2;
    private byte featureType;
    private byte icon;
    private String currentName;
    private short pointCount;
    private int nodeCount;
    private int edgeCount;
    private int candX;
    private int candY;
    private int centerOffsetX;
    private int centerOffsetY;
    private Bitmap iconB;
    private int iconIndex;
    private Bitmap iconBitmapB;
    private int viewAngle;
    private short[] routeNodes;
    private int[] blockOffsets;
    private short[] edgeOffsets;
    private int[] edgeTargets;
    private short[] edgeWeights;
    private int rotatedX;
    private int rotatedY;
    public boolean enabled;
    public MapButton menuButton;
    public MapButton backButton;
    public MapButton zoomInButton;
    public MapButton zoomOutButton;
    public MapButton searchButton;
    public MapButton routeButton;
    public MapButton gpsButton;
    public int panX = 0;
    public int panY = 0;
    private byte zoomLevel = 0;
    /**
     * No real key starts with "_", so the first loadTile always reads.
     */
    private String currentTileKey = "_._";
    private String[] labelLines = new String[3];
    public int endIndex = -1;
    private short heapSize = 0;
    /**
     * 91 entries cover 0 to 90 degrees inclusive; sinOf and cosOf mirror the other quadrants.
     */
    private int[] sinTable = new int[91];
    private int[] cosTable = new int[91];
    private boolean rotationEnabled = false;
    public Context context;
    public MapFileLoader loader;
    private byte fontIndex;
    public short viewWidth;
    private short height;

    private final void drawLabel(int code) {
        // A code packs the feature type and the label index as type * 1024000 + label, so 23552005
        // gives type 23 and label 5.
        featureType = (byte) (code / 1024000);
        // At zoomLevel -2 only type 23 is drawn.
        if (zoomLevel != -2 || featureType == 23) {
            int x, y;
            if (rotationEnabled) {
                rotatePoint(candX, candY);
                x = toScreenX(rotatedX);
                y = toScreenY(rotatedY);
            } else {
                x = toScreenX(candX);
                y = toScreenY(candY);
            }
            if (scale < 2) {
                currentName = getLabel(code % 1024000);
                MapCanvas mapCanvas = canvas;
                int color = colors[8];
                // This subtracts one from the alpha byte, so 0xFF000000 becomes 0xFE000000.
                mapCanvas.textPaint.setColor(color - 0x1000000);
                mapCanvas = canvas;
                String name = currentName;
                mapCanvas.textPaint.setTextAlign(Paint.Align.CENTER);
                mapCanvas.boldTextPaint.setTextAlign(Paint.Align.CENTER);
                mapCanvas.drawText(name, x, y, mapCanvas.boldTextPaint);
                mapCanvas.drawText(name, x, y, mapCanvas.textPaint);
            } else {
                Rect rectIcon = new Rect(x - iconIndex / 2, y - iconIndex / 2, x + iconIndex / 2, y + iconIndex / 2);
                if (featureType < 23) {
                    // Icons sit in a vertical strip of iconIndex-sized cells, and the feature type
                    // picks the row.
                    Rect rect2Icon = new Rect(0, iconIndex * featureType, iconIndex, iconIndex * (featureType + 1));
                    canvas.drawBitmap(iconB, rect2Icon, rectIcon, null);
                } else if (icon == -1) {
                    Rect rect2Icon = new Rect(0, iconIndex * 23, iconIndex, iconIndex * 24);
                    canvas.drawBitmap(iconB, rect2Icon, rectIcon, null);
                } else {
                    Rect rect2Icon = new Rect(0, iconIndex * icon, iconIndex, iconIndex * (icon + 1));
                    canvas.drawBitmap(iconBitmapB, rect2Icon, rectIcon, null);
                }
                y += iconIndex / 2 + fontIndex;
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
                        // The third line takes all remaining text, spaces included.
                        if (linesCount == 3) {
                            labelLines[linesCount - 1] = currentName.substring(start);
                        } else {
                            labelLines[linesCount - 1] = currentName.substring(start, end);
                        }
                        // Splitting stops when one character or less follows the space.
                        if (end + 2 < nameLength) {
                            start = end + 1;
                            continue;
                        }
                        start = nameLength;
                    }
                    MapCanvas mapCanvas = canvas;
                    int color = colors[8];
                    mapCanvas.textPaint.setColor(color - 0x1000000);
                    if (linesCount == 1) {
                        canvas.drawTextAligned(labelLines[0], x, y, 65);
                    } else if (linesCount == 2) {
                        canvas.drawTextAligned(labelLines[0], x, y, 65);
                        canvas.drawTextAligned(labelLines[1], x, y + fontIndex, 65);
                    } else if (linesCount == 3) {
                        canvas.drawTextAligned(labelLines[0], x, y, 65);
                        canvas.drawTextAligned(labelLines[1], x, y + fontIndex, 65);
                        canvas.drawTextAligned(labelLines[2], x, y + fontIndex * 2, 65);
                    } else {
                        canvas.drawTextAligned(currentName, x, y, 65);
                    }
                }

            }
        }
    }

    /**
     * Max plus half of min approximates Euclidean distance, so a 3 by 4 offset gives 4 + 1 = 5.
     */
    static int approxDistance(int dx, int dy, int posx, int posy) {
        int mindy = Math.abs(dx - posx);
        int maxdy = Math.abs(dy - posy);
        int minmax = Math.min(mindy, maxdy) >> 1;
        int maxmax = Math.max(mindy, maxdy);
        return minmax + maxmax;
    }

    private final void findAreaInTile(int pointIndex) {
        // placeX packs type * 2900 + x, so 5805 gives type 2 and x 5.
        candX = offsetX + tile.placeX[pointIndex] % 2900;
        candY = offsetY + tile.placeY[pointIndex];
        featureType = (byte) (tile.placeX[pointIndex] / 2900);
    }

    public final void centerOn(int x, int y) {
        int sx = scaleDistance(x);
        int sy = scaleDistanceInverse(y);
        // The view is placed so that (x, y) falls at the screen centre; y is added because screen
        // y is inverted.
        int left = sx - (viewWidth >> 1);
        int top = (height >> 1) + sy;
        viewX = left;
        viewY = top;
        centerOffsetX = sx - viewX;
        centerOffsetY = viewY - sy;
        loadTile();
    }

    private final void findBestLink(int cx, int cy, int maxDist) {
        short segIndices;

        found = false;
        targetX2 = -1;
        Enumeration segEnum = candidateVec.elements();
        int bestX = 0;
        int bestY = 0;
        while (segEnum.hasMoreElements()) {
            segIndices = (Short) segEnum.nextElement();
            int x1 = toScreenX(offsetX + tile.lineMinX[segIndices]);
            int y1 = toScreenY(offsetY + tile.lineMinY[segIndices]);
            int x2 = toScreenX(offsetX + tile.lineMaxX[segIndices]);
            int y2 = toScreenY(offsetY + tile.lineMaxY[segIndices]);
            // Only lines whose bounding box is near the point
            if (cx - 25 - x2 < 0 && x1 - cx - 25 < 0 && y2 - cy - 25 < 0 && cy - 25 - y1 < 0) {
                // The line code modulo 200000000 is the path id passed to loadPath.
                currentIndex2 = tile.lineCode[segIndices] % 200000000;
                loadPath(currentIndex2);
                for (int seg = 0; pointCount - 1 - seg > 0; seg++) {
                    int sx1 = toScreenX(pathX[seg]);
                    int sy1 = toScreenY(pathY[seg]);
                    int sx2 = toScreenX(pathX[seg + 1]);
                    int sy2 = toScreenY(pathY[seg + 1]);
                    if ((cx - 25 - sx1 < 0 || cx - 25 - sx2 < 0) && (sx1 - cx - 25 < 0 || sx2 - cx - 25 < 0)
                            && (sy1 - cy - 25 < 0 || sy2 - cy - 20 < 0) && (cy - 25 - sy1 < 0 || cy - 25 - sy2 < 0)) {
                        findNearestAlongLine(cx, cy, sx1, sy1, sx2, sy2);
                        // The strict test keeps the first of equally near segments.
                        if (maxDist - distance > 0) {
                            maxDist = distance;
                            found = true;
                            status = currentName;
                            targetX2 = currentIndex2;
                            // findNearestAlongLine overwrites targetX/targetY on every probe, so
                            // the best hit is saved here and restored after the loop.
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
            if (endIndex != -1) {
                infoText = "";
            }
        }
    }

    /**
     * Sine lookup for an angle in degrees, using the quarter-wave table.
     */
    private final int sinOf(int degrees) {
        int deg = degrees;
        if (deg < 0) deg += 360;
        // Angles must lie in -360..360, because anything above 360 falls through to sinTable[deg]
        // and overruns the 91-entry table.
        return 90 < deg && deg <= 180 ? sinTable[180 - deg] : (180 < deg && deg <= 270 ? -sinTable[deg - 180] : (270 < deg && deg <= 360 ? -sinTable[360 - deg] : sinTable[deg]));
    }

    private final void rotatePoint(int X3, int Y3) {
        if (viewAngle == 0 || viewAngle == 360) {
            rotatedX = X3;
            rotatedY = Y3;
            return;
        }
        // The rotation is about the world point under the view centre, not the world origin.
        int AngleCenterX = toWorldX(centerOffsetX);
        int AngleCenterY = yToTime(centerOffsetY);
        int dx = X3 - AngleCenterX;
        int dy = Y3 - AngleCenterY;
        // rotatePoint divides by 10000, so table entries are read as values scaled by 10000, and
        // dx * 10000 must fit in an int.
        int x2 = (cosOf(viewAngle) * dx - sinOf(viewAngle) * dy) / 10000;
        int y2 = (dx * sinOf(viewAngle) + dy * cosOf(viewAngle)) / 10000;
        rotatedX = AngleCenterX + x2;
        rotatedY = AngleCenterY + y2;
    }

    private final boolean loadChunks() {
        boolean loaded;
        // Routing needs at least one node and map sides below 4192000.
        if (nodeCount <= 0) {
            loaded = false;
        } else if (mapWidth < 4192000 && mapHeight < 4192000) {
            try {
                routeNodes = new short[nodeCount];
                blockOffsets = new int[nodeCount / 2048 + 1];
                edgeOffsets = new short[nodeCount];
                edgeTargets = new int[edgeCount];
                edgeWeights = new short[edgeCount];
                try {
                    int blockCount = nodeCount / 2048;
                    int edge = 0;
                    // Full blocks of 2048 nodes each
                    for (int block = 0; block < blockCount; block++) {
                        blockOffsets[block] = edge;
                        DataInputStream stream = new DataInputStream(loader.openEntry("r/" + Integer.toString(block)));
                        // Skip the length-prefixed leading section
                        stream.read(readBuffer, 0, stream.readShort() + 32767);
                        for (int node = block * 2048; node < (block + 1) * 2048; node++) {
                            // Edge offsets are kept relative to the block start in a short, so the
                            // edges of one 2048-node block must fit in 32767; a node's first edge
                            // is blockOffsets[node / 2048] + edgeOffsets[node].
                            edgeOffsets[node] = (short) (edge - blockOffsets[block]);
                            // The edge count is a signed byte, and its sign picks the target
                            // encoding below.
                            pointCount = (short) stream.readByte();
                            if (pointCount < 0) {
                                // Negative count: targets stored as absolute ints
                                pointCount = (byte) -pointCount;
                                for (int n = 0; n < pointCount; n++) {
                                    edgeTargets[edge] = stream.readInt();
                                    edgeWeights[edge] = stream.readShort();
                                    edge++;
                                }
                            } else {
                                // Targets stored as short offsets from the node
                                for (int n = 0; n < pointCount; n++) {
                                    // Short targets are deltas, so node 5000 with a stored -3
                                    // links to node 4997.
                                    edgeTargets[edge] = stream.readShort() + node;
                                    edgeWeights[edge] = stream.readShort();
                                    edge++;
                                }
                            }
                        }
                        stream.close();
                    }
                    // Last, partial block
                    blockOffsets[blockCount] = edge;
                    DataInputStream stream = new DataInputStream(loader.openEntry("r/" + Integer.toString(blockCount)));
                    stream.read(readBuffer, 0, stream.readShort() + 32767);
                    for (int node = blockCount * 2048; node < nodeCount; node++) {
                        edgeOffsets[node] = (short) (edge - blockOffsets[blockCount]);
                        pointCount = (short) stream.readByte();
                        if (pointCount < 0) {
                            pointCount = (byte) -pointCount;
                            for (int n = 0; n < pointCount; n++) {
                                edgeTargets[edge] = stream.readInt();
                                edgeWeights[edge] = stream.readShort();
                                edge++;
                            }
                        } else {
                            for (int n = 0; n < pointCount; n++) {
                                edgeTargets[edge] = stream.readShort() + node;
                                edgeWeights[edge] = stream.readShort();
                                edge++;
                            }
                        }
                    }
                    stream.close();
                } catch (Exception ex) {
                    Log.e("mc4", ex.getMessage(), ex);
                }
                loaded = true;
            } catch (OutOfMemoryError OOM) {
                routeNodes = null;
                blockOffsets = null;
                edgeOffsets = null;
                edgeTargets = null;
                edgeWeights = null;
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
        int deg = degrees;
        if (deg < 0) deg += 360;
        return 90 < deg && deg <= 180 ? -cosTable[180 - deg] : (180 < deg && deg <= 270 ? -cosTable[deg - 180] : (270 < deg && deg <= 360 ? cosTable[360 - deg] : cosTable[deg]));
    }

    private final void loadTile() {
        int mapX = viewToMapX(viewX);
        int mapY = viewToMapY(viewY);
        String key;
        if (scale < 2) {
            // Below scale 2, tiles span ten times the grid and use "z" keys; otherwise "s" keys,
            // so tileWidth 100 and mapX 2345 give column 23.
            int col = mapX / (tileWidth * 10);
            int row = mapY / (tileHeight * 10);
            key = new StringBuffer().append("z").append(row % 10).append("/").append(row).append(".").append(col).toString();
            offsetX = col * tileWidth * 10;
            offsetY = row * tileHeight * 10;
        } else {
            int col = mapX / tileWidth;
            int row = mapY / tileHeight;
            key = new StringBuffer().append("s").append(row % 10).append("/").append(row).append(".").append(col).toString();
            offsetX = col * tileWidth;
            offsetY = row * tileHeight;
        }
        // The tile is only reread when the key changes; the comparison ignores case.
        if (!currentTileKey.equalsIgnoreCase(key)) {
            currentTileKey = key;
            // Counts are zeroed first so a tile that fails to open reads as empty.
            tile.placeCount = 0;
            tile.spotCount = 0;
            tile.lineCount = 0;
            tile.polygonCount = 0;
            try {
                DataInputStream stream = new DataInputStream(loader.openEntry(currentTileKey));
                tile.placeCount = stream.readShort();
                short places = tile.placeCount;
                for (int i = 0; i < places; i++, i = (short) i) {
                    // The leading int of each place record is skipped.
                    stream.readInt();
                    tile.placeX[i] = stream.readShort();
                    tile.placeY[i] = stream.readShort();
                }
                // All three counts come before any spot, line or polygon record, matching the file
                // layout.
                tile.spotCount = stream.readShort();
                tile.lineCount = stream.readShort();
                tile.polygonCount = stream.readShort();
                short spots = tile.spotCount;
                for (int i = 0; i < spots; i++, i = (short) i) {
                    tile.spotX[i] = stream.readShort();
                    tile.spotY[i] = stream.readShort();
                    tile.spotCode[i] = stream.readInt();
                    tile.spotKind[i] = stream.readByte();
                }
                short lines = tile.lineCount;
                for (int i = 0; i < lines; i++, i = (short) i) {
                    tile.lineMinX[i] = stream.readShort();
                    tile.lineMinY[i] = stream.readShort();
                    tile.lineMaxX[i] = stream.readShort();
                    tile.lineMaxY[i] = stream.readShort();
                    tile.lineCode[i] = stream.readInt();
                }
                short polygons = tile.polygonCount;
                for (int i = 0; i < polygons; i++, i = (short) i) {
                    tile.polygonMinX[i] = stream.readShort();
                    tile.polygonMinY[i] = stream.readShort();
                    tile.polygonMaxX[i] = stream.readShort();
                    tile.polygonMaxY[i] = stream.readShort();
                    tile.polygonCode[i] = stream.readInt();
                }
                stream.close();
            } catch (Exception ex) {
                Log.e("mc17", ex.getMessage(), ex);
            }
            // These vectors hold indices into the previous tile's arrays, so they must be emptied
            // when the tile changes.
            lineVec.removeAllElements();
            labelVec.removeAllElements();
            candidateVec.removeAllElements();
            extraVec.removeAllElements();
            areaVec.removeAllElements();
            iconVec.removeAllElements();
        }
    }

    private final void findNearestPoint(int endx, int endy) {
        int lastDX, lastDY;
        // This starts above any Manhattan distance inside the map, and candX/candY stay -1 if no
        // point qualifies.
        int bestdist = mapWidth + mapHeight;
        candX = -1;
        candY = -1;
        Enumeration segEnum = candidateVec.elements();

        while (segEnum.hasMoreElements()) {
            short segIndex1 = (Short) segEnum.nextElement();
            currentIndex2 = tile.lineCode[segIndex1] % 200000000;
            loadPath(currentIndex2);

            // Lines with featureType 0, 1 or 5 at this point are not candidates.
            if (featureType == 0 || featureType == 1 || featureType == 5) continue;

            for (int k = 0; pointCount - k > 0; k++) {
                lastDX = pathX[k];
                lastDY = pathY[k];
                // Ties keep the earlier point.
                if (bestdist <= Math.abs(lastDX - endx) + Math.abs(lastDY - endy)) continue;
                bestdist = Math.abs(lastDX - endx) + Math.abs(lastDY - endy);
                candX = lastDX;
                candY = lastDY;
            }
        }
    }

    private final int toScreenX(int worldX) {
        // The world-to-screen factor is scale/8, scale/16 or scale/32 by zoomLevel 0, -1 or other,
        // and viewX is in screen pixels; scale 4, worldX 1000 and viewX 100 give (4000 - 800) / 8
        // = 400.
        return zoomLevel == 0 ? (scale * worldX - viewX * 8) / 8 : (zoomLevel == -1 ? (scale * worldX - viewX * 16) / 16 : (scale * worldX - viewX * 32) / 32);
    }

    private final void rotatePoints() {
        if (viewAngle != 0) {
            // Points are rotated in place, replacing the loaded path.
            for (short k = 0; pointCount - k > 0; k++, k = (short) k) {
                rotatePoint(pathX[k], pathY[k]);
                pathX[k] = rotatedX;
                pathY[k] = rotatedY;
            }
        }
    }

    /**
     * Pushes an entry onto the binary min-heap kept in pathX/pathY, ordered by pathY.
     */
    private final void pushPoint(int id, int distance) {
        int t;

        // The heap shares pathX/pathY with path data and overwrites it, so heapSize must stay
        // below their length.
        this.heapSize++;
        pathX[this.heapSize] = id;
        pathY[this.heapSize] = distance;

        // This is a 1-based heap with slot 0 unused and the parent at k >> 1; because the test
        // uses <=, an entry rises past equal keys.
        for (int k = this.heapSize; k != 1 && pathY[k] <= pathY[k >> 1]; k >>= 1) {
            t = pathX[k >> 1];
            pathX[k >> 1] = pathX[k];
            pathX[k] = t;
            t = pathY[k >> 1];
            pathY[k >> 1] = pathY[k];
            pathY[k] = t;
        }
    }

    private final int toScreenY(int x) {
        // Screen y grows downward while world y grows upward, so the sign is reversed from
        // toScreenX.
        return zoomLevel == 0 ? (viewY * 8 - scale * x) / 8 : (zoomLevel == -1 ? (viewY * 16 - scale * x) / 16 : (viewY * 32 - scale * x) / 32);
    }
}
