package renlavan.com;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class MapView extends View {
    public boolean useMiles;
    public byte[] readBuffer;
    public String statusText;
    private boolean redrawPending;
    private int scaleFactor;
    private int[] pathX;
    private int[] pathY;
    private int scrollX;
    private int scrollY;
    public byte mapType;
    private MapSearchView activeDialog;
    private byte scale;
    private boolean dirty;
    private int[] pathIds;
    private short[] pathShorts;

    // Chunk buffers of the edge cache; reset to byte[1] after a route search.
    private byte[] bufferA;
    private byte[] bufferB;
    private byte[] bufferC;
    private byte[] bufferD;
    private byte activeChunk;
    private int[] chunkIds;
    private byte nextChunkSlot;
    private int distance;
    private String infoText;
    private int targetX;
    private int targetY;
    private MapBlock graph;
    private int cellWidth;
    private int cellHeight;
    private int offsetX;
    private int offsetY2;
    private Vector candidateIds;
    private int announcedId;
    private short pointCount;
    private short boundB;
    private int startY;
    private int endY;
    boolean hasTarget;
    private int nodeCount;
    private int edgeCount;
    private int candX;
    private int candY;
    private int cursorX2;
    private int cursorY2;
    private short[] altitudes;
    private int[] cacheInts1;
    private short[] cacheShorts2;
    private int[] cacheInts2;
    private short[] cacheShorts3;
    private int[] colC;
    private short[] edgeCost;
    private int tileX;
    private int tileY;
    private IndexEntry cursor;
    public boolean compactLayout;
    public StringHolder hitListener;
    public StringHolder infoKey;
    public StringHolder layerJ;
    public StringHolder layerK;
    public StringHolder layerL;
    public StringHolder layerM;
    public StringHolder centerKey;
    public StringHolder layerS;
    public StringHolder downButton;
    public StringHolder layerU;
    public StringHolder homeButton;
    public StringHolder colorW;

    // Pan offset and zoom state applied during rendering.
    public int panX = 0;
    public int panY = 0;
    public byte detailLevel = 0;
    private byte zoomLevel = 0;
    private boolean allowLongRoute = false;
    public int readPos = 0;
    private short pathCount = 0;
    public int startX = -1;
    public int endX = -1;
    public boolean cacheLoaded = false;
    private short pathLength = 0;
    private int lastRouteId = -1;
    private int endNode = -1;
    private int[] hashKeys = new int[1025];
    private String[] hashNames = new String[1025];
    private boolean routeDone = false;
    public Context context;
    public VGPS gps;
    public MapFileLoader loader;

    // Screen dimensions.
    public short viewWidth;
    private short height;

    private final void loadTile(int startId) {
        try {
            // The end node's coordinates are taken from tileX/tileY without reading a file.
            if (startId == this.endNode) {
                candX = tileX;
                candY = tileY;
            } else {
                // Each "n/" entry holds 4096 nodes. For example, node 8195 is in "n/2" at index 3.
                InputStream inputStream = loader.openEntry("n/" + Integer.toString(startId >> 12));
                inputStream.read(readBuffer, 0, loader.length);
                inputStream.close();
                readPos = 0;
                int readInt = readInt();
                int readInt2 = readInt();
                if (readInt < 0) {
                    // A negative first header int marks absolute storage of two ints per node, 8
                    // bytes each. After the 8-byte header, node 3 of an entry is at byte 8 + 24 =
                    // 32.
                    readPos += (startId % 4096) << 3;
                    candX = readInt();
                    candY = readInt();
                } else {
                    // Otherwise each node is two shorts, 4 bytes each, added to the header's base
                    // x and y. Node 3 is at byte 8 + 12 = 20.
                    readPos += (startId % 4096) << 2;
                    candX = readInt + readShort();
                    candY = readShort() + readInt2;
                }
                inputStream.close();
            }
        } catch (Exception e) {
            Log.e("mc12", e.getMessage(), e);
        }
    }

    private final void collectVisibleNodes() {
        // Collects the index of every graph block whose screen rectangle overlaps the view.
        this.candidateIds.removeAllElements();
        short count = this.graph.count;

        for (int i = 0; count - i > 0; i++) {
            int q1x = this.toScreenX(this.offsetX + this.graph.lengths[i]);
            int q1y = this.toScreenY(this.offsetY2 + this.graph.widths[i]);
            int q2x = this.toScreenX(this.offsetX + this.graph.heights[i]);
            int q2y = this.toScreenY(this.offsetY2 + this.graph.labelX[i]);

            // A block is skipped when its rectangle lies entirely off screen on any side. A block
            // that only touches an edge counts as off screen.
            if (q2x <= 0 || q1x - this.viewWidth >= 0 || q2y - this.height >= 0 || q1y <= 0) {
                continue;
            }

            this.candidateIds.addElement(new Short((short) i));
        }
    }

    // Loads the outgoing edges of a node: pointCount receives the degree, the
    // first pointCount slots of colC and edgeCost the neighbour ids and edge costs.
    // Without the preloaded cache the edges are read from "r/<chunk>" entries of
    // 2048 nodes each; up to four chunks stay in bufferA-bufferD, replaced round-robin.
    // A negative degree means each edge is stored as an absolute int id and a cost,
    // otherwise as a short id relative to startId and a cost.
    private final void loadNodeEdges(int startId) {
        if (this.cacheLoaded) {
            // cacheInts1 holds one base index per 2048-node block, and cacheShorts2 holds each
            // node's offset within its block.
            int blockStart = this.cacheInts1[startId >> 11];
            int blockOrig = this.cacheShorts2[startId];
            int startIndex = blockStart + blockOrig;
            // A node's edges end where the next node's begin, and the last node's edges end at
            // edgeCount. For example, node 5000 starts at cacheInts1[2] + cacheShorts2[5000],
            // since 5000 >> 11 = 2.
            int endIndex = (startId + 1 == this.nodeCount)
                    ? this.edgeCount
                    : this.cacheInts1[(startId + 1) >> 11]
                        + this.cacheShorts2[startId + 1];
            // The difference is narrowed to a byte before use.
            this.pointCount = (byte) (endIndex - startIndex);
            for (int i = 0; this.pointCount - i > 0; i++) {
                this.colC[i] = this.cacheInts2[startIndex + i];
                this.edgeCost[i] = this.cacheShorts3[startIndex + i];
            }
        } else {
            int startBlock = startId >> 11;

            try {
                // Look for the chunk among the four loaded ones; -1 means it is not loaded.
                this.activeChunk = -1;
                for (int i = 0; i < 4; i++) {
                    if (this.chunkIds[i] == startBlock) {
                        this.activeChunk = (byte) i;
                        break;
                    }
                }
                // The round-robin pointer is advanced only on a miss, so hits do not change which
                // slot is replaced next.
                if (this.activeChunk == -1) {
                    // Miss: advance the round-robin pointer.
                    this.nextChunkSlot++;
                    if (this.nextChunkSlot == 4) { this.nextChunkSlot = 0; }
                    this.activeChunk = this.nextChunkSlot;

                    // The slot is claimed before the read, and only buffers that are too small are
                    // reallocated, so buffers only grow until a search resets them.
                    this.chunkIds[this.activeChunk] = startBlock;
                    InputStream inStream = this.loader.openEntry("r/" + Integer.toString(startBlock));
                    int blockSize = this.loader.length;
                    if (this.activeChunk == 0) {
                        if (blockSize > this.bufferA.length) {
                            this.bufferA = new byte[blockSize];
                        }
                        inStream.read(this.bufferA, 0, blockSize);
                    } else if (this.activeChunk == 1) {
                        if (blockSize > this.bufferB.length) {
                            this.bufferB = new byte[blockSize];
                        }
                        inStream.read(this.bufferB, 0, blockSize);
                    } else if (this.activeChunk == 2) {
                        if (blockSize > this.bufferC.length) {
                            this.bufferC = new byte[blockSize];
                        }
                        inStream.read(this.bufferC, 0, blockSize);
                    } else if (this.activeChunk == 3) {
                        if (blockSize > this.bufferD.length) {
                            this.bufferD = new byte[blockSize];
                        }
                        inStream.read(this.bufferD, 0, blockSize);
                    }
                    inStream.close();
                }
            } catch (Exception e) {
                Log.e("mc14", e.getMessage(), e);
            }

            // Each chunk starts with one 2-byte offset entry per node. For example, node 4099 is
            // entry 3 of chunk 2, at byte 6.
            this.readPos = (startId % 2048) << 1;
            // Java evaluates operands left to right, so readPos is read after readLevelShort() has
            // run and includes any advance it makes. The stored short is biased by 0x7fff, so
            // stored values -32768..32767 give offsets -1..65534.
            this.readPos = this.readLevelShort() + 0x7fff + this.readPos;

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
            this.pointCount = (short) b;

            // For example, degree byte -3 means three edges of 4-byte absolute id plus cost.
            // Degree 3 means three edges of short relative id plus cost.
            if (this.pointCount < 0) {
                this.pointCount = (byte) -this.pointCount;
                for (int i = 0; this.pointCount - i > 0; i++) {
                    int pos = this.readPos;
                    this.colC[i] = (this.activeChunk == 0)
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
                    this.edgeCost[i] = this.readLevelShort();
                }
            } else {
                for (int i = 0; this.pointCount - i > 0; i++) {
                    // The id is relative to the node itself. For example, stored -3 from node
                    // 10000 gives neighbour 9997.
                    this.colC[i] = this.readLevelShort() + startId;
                    this.edgeCost[i] = this.readLevelShort();
                }
            }
        }
    }

    // Estimated cost from a node to the target (tileX, tileY). Taken from the
    // preloaded table, or from a per-cell cache read from "s<row % 10>/<row>.<column>".
    private final int getNodeAltitude(int startId) {
        int altitude;
        if (this.cacheLoaded) {
            // The addition binds tighter than the shift, so this is (s + 0x7fff) << 6. For
            // example, stored -32767 gives 0, and stored 32767 gives 65534 * 64 = 4194176.
            altitude = ((int) this.altitudes[startId]) + 0x7fff << 6;
            if (this.mapType == 1) {
                altitude /= 10;
            }
        } else {
            // A negative result means the node is not in the cell cache currently held. Only a
            // miss replaces the cache, so it holds one cell at a time.
            altitude = binarySearch(this.pathIds, this.pathCount, startId);
            if (altitude >= 0) {
                altitude = ((int) this.pathShorts[altitude]) + 0x7fff << 6;
                if (this.mapType == 1) {
                    altitude /= 10;
                }
            } else {
                int j;
                // loadTile overwrites readBuffer and readPos, so it must run before the cell file
                // is read into the same buffer.
                this.loadTile(startId);
                int snapX = this.candX / this.cellWidth;
                int snapY = this.candY / this.cellHeight;
                int originX = snapX * this.cellWidth;
                int originY = snapY * this.cellHeight;

                try {
                    InputStream inputStream = this.loader.openEntry("s" + Integer.toString(snapY % 10) + "/" + Integer.toString(snapY) + "." + Integer.toString(snapX));
                    inputStream.read(this.readBuffer, 0, 2);
                    this.readPos = 0;
                    this.pathCount = this.readShort();
                    // Each entry is 8 bytes: an int node id, then x and y as shorts relative to
                    // the cell origin. readBuffer must hold pathCount * 8 bytes.
                    inputStream.read(this.readBuffer, 0, this.pathCount * 8);
                    this.readPos = 0;
                    inputStream.close();
                } catch (Exception e) {
                    Log.e("mc15", e.getMessage(), e);
                }
                this.pathIds = new int[this.pathCount];
                this.pathShorts = new short[this.pathCount];
                for (j = 0; j < this.pathCount; j++) {
                    this.pathIds[j] = this.readInt();
                    // The x value is taken modulo 2900 before the cell origin is added.
                    int pointX = this.readShort() % 2900 + originX;
                    int pointY = this.readShort() + originY;
                    // Encodes the estimate in 64-unit steps, clamped at 65534 and biased by
                    // -0x7fff so it fits a short. The decoding in this method undoes exactly this.
                    this.pathShorts[j] = (short) (Math.min(this.estimateDistance(pointX, pointY, this.tileX, this.tileY) >> 6, 65534) - 0x7fff);
                }
                // The cell cache now holds the entries of the cell that contains the node.
                j = binarySearch(this.pathIds, this.pathCount, startId);
                altitude = this.pathShorts[j];
                altitude = (altitude + 0x7fff << 6);
                if (this.mapType == 1) {
                    altitude /= 10;
                }
            }
        }
        return altitude;
    }

    /**
     * Zooms in one step: negative zoomLevel values climb toward 0 first, then scale rises up to
     * 30. postInvalidate runs even when nothing changed.
     */
    final void updateViewport() {
        int arg;
        int x;
        if (this.zoomLevel < 0) {
            this.redrawPending = true;
            // The world point under the cursor is taken before the zoom changes, and scroll is
            // recomputed so that point stays under the cursor.
            arg = this.toWorldX(this.cursorX2);
            x = this.yToTime(this.cursorY2);
            this.zoomLevel++;
            this.scrollX = this.scaleDistance(arg) - this.cursorX2;
            this.scrollY = this.scaleDistanceInverse(x) + this.cursorY2;
            this.updateVisibleArea();
            this.drawMap();
        } else if (this.scale < 30) {
            this.redrawPending = true;
            arg = this.toWorldX(this.cursorX2);
            x = this.yToTime(this.cursorY2);
            this.scale++;
            this.scrollX = this.scaleDistance(arg) - this.cursorX2;
            this.scrollY = this.scaleDistanceInverse(x) + this.cursorY2;
            this.updateVisibleArea();
            this.drawMap();
        }
        this.postInvalidate();
    }

    // Formats a map distance in miles or kilometres with three decimals.
    private final String formatDistance(int value) {
        // The scaled value is read as thousandths and padded to three decimals. For example, 5
        // becomes "0.005" and 1234 becomes "1.234". scaleFactor must be at least 1000, or the
        // divisor is zero.
        String s;
        if (this.useMiles) {
            StringBuffer buffer = new StringBuffer().append(value * 68 / (this.scaleFactor / 1000));
            if (buffer.length() == 1) {
                buffer.insert(0, "0.00");
            } else if (buffer.length() == 2) {
                buffer.insert(0, "0.0");
            } else if (buffer.length() == 3) {
                buffer.insert(0, "0.");
            } else {
                buffer.insert(buffer.length() - 3, ".");
            }
            s = buffer.append(" mi").toString();
        } else {
            StringBuffer buffer = new StringBuffer().append(value * 111 / (this.scaleFactor / 1000));
            if (buffer.length() == 1) {
                buffer.insert(0, "0.00");
            } else if (buffer.length() == 2) {
                buffer.insert(0, "0.0");
            } else if (buffer.length() == 3) {
                buffer.insert(0, "0.");
            } else {
                buffer.insert(buffer.length() - 3, ".");
            }
            s = buffer.append(" km").toString();
        }
        return s;
    }

    /**
     * Zooms out one step, the reverse of updateViewport: scale falls to 1, then zoomLevel falls to
     * -2.
     */
    final void stepZoom() {
        int sourceX;
        int rectY;

        if (this.scale == 1) {
            if (this.zoomLevel > -2) {
                this.redrawPending = true;
                sourceX = this.toWorldX(this.cursorX2);
                rectY = this.yToTime(this.cursorY2);
                this.zoomLevel--;
                this.scrollX = this.scaleDistance(sourceX) - this.cursorX2;
                this.scrollY = this.scaleDistanceInverse(rectY) + this.cursorY2;

                this.updateVisibleArea();

                this.drawMap();
            }
        } else if (this.scale > 1) {
            this.redrawPending = true;
            sourceX = this.toWorldX(this.cursorX2);
            rectY = this.yToTime(this.cursorY2);
            this.scale--;
            this.scrollX = this.scaleDistance(sourceX) - this.cursorX2;
            this.scrollY = this.scaleDistanceInverse(rectY) + this.cursorY2;
            this.updateVisibleArea();
            this.drawMap();
        }
        this.postInvalidate();
    }

    /**
     * Runs the route search between the start and end points, then animates the result. A value of
     * -1 in startX or endX means that point is not set.
     */
    private final void runRouteSearch() {
        byte i;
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
            // Zooms in until scale is at least 8 before searching.
            while (this.scale < 8) {
                this.updateViewport();
            }
            block43:
            {
                // A route is searched only when none is held. Otherwise the held route is animated
                // again.
                if (this.pathLength == 0) {
                    try {
                        // Keeps the scale in effect before the search so it can be restored
                        // afterwards.
                        i = this.scale;
                        this.distance = approxDistance(this.startX, this.startY, this.endX, this.endY);
                        if (this.nodeCount == 0) {
                            this.dirty = true;
                            this.statusText = this.getMessage(5);
                            this.infoText = "";
                            this.postInvalidate();
                        } else if (this.allowLongRoute || this.distance <= 5000) {
                            this.targetX = this.endX;
                            this.targetY = this.endY;
                            this.centerOn(this.targetX, this.targetY);
                            this.redrawPending = true;
                            this.drawMap();
                            // The end node is found before the start node.
                            this.findNearestPoint(this.endX, this.endY);
                            int i2 = this.candX;
                            int i3 = this.candY;
                            this.endNode = this.findNearestNode(1, i2, i3);
                            if (this.endNode == -1) {
                                this.dirty = true;
                                this.readRecord(9);
                                this.postInvalidate();
                            } else {
                                // With the preloaded cache, the estimate for every node is
                                // computed once here. This must come after the end node is found
                                // and before findRoute runs.
                                if (this.cacheLoaded && this.nodeCount > 0) {
                                    try {
                                        int i4 = this.nodeCount / 4096;
                                        int i5 = 0;
                                        while (i5 < i4) {
                                            InputStream inputStream = this.loader.openEntry("n/" + Integer.toString(i5));
                                            inputStream.read(this.readBuffer, 0, this.loader.length);
                                            this.readPos = 0;
                                            inputStream.close();
                                            int n = this.readInt();
                                            int n2 = this.readInt();
                                            int n3;
                                            int n4;
                                            if (n < 0) {
                                                n4 = i5 * 4096;
                                                while (n4 < (i5 + 1) * 4096) {
                                                    n3 = this.readInt();
                                                    int n5 = this.readInt();
                                                    this.altitudes[n4] = (short) ( Math.min(this.estimateDistance(n3, n5, this.tileX, this.tileY) >> 6, 65534) - 0x7fff);
                                                    ++n4;
                                                }
                                            } else {
                                                n4 = i5 * 4096;
                                                while (n4 < (i5 + 1) * 4096) {
                                                    n3 = this.readShort() + n;
                                                    int n5 = this.readShort() + n2;
                                                    this.altitudes[n4] = (short) ( Math.min(this.estimateDistance(n3, n5, this.tileX, this.tileY) >> 6, 65534) - 0x7fff);
                                                    ++n4;
                                                }
                                            }
                                            ++i5;
                                        }
                                        // The last entry holds the remaining nodes up to
                                        // nodeCount. For example, nodeCount 10000 gives full
                                        // entries 0 and 1 and 1808 nodes from "n/2".
                                        InputStream inputStream = this.loader.openEntry("n/" + Integer.toString(i4));
                                        inputStream.read(this.readBuffer, 0, this.loader.length);
                                        this.readPos = 0;
                                        inputStream.close();
                                        int n = this.readInt();
                                        int n6 = this.readInt();
                                        int n7;
                                        int n8;
                                        if (n < 0) {
                                            n7 = i4 * 4096;
                                            while (n7 < this.nodeCount) {
                                                n8 = this.readInt();
                                                int n9 = this.readInt();
                                                this.altitudes[n7] = (short) ( Math.min(this.estimateDistance(n8, n9, this.tileX, this.tileY) >> 6, 65534) - 0x7fff);
                                                ++n7;
                                            }
                                        } else {
                                            n7 = i4 * 4096;

                                            while (n7 < this.nodeCount) {
                                                n8 = this.readShort() + n;
                                                int n10 = this.readShort() + n6;
                                                this.altitudes[n7] = (short) ( Math.min(this.estimateDistance(n8, n10, this.tileX, this.tileY) >> 6, 65534) - 0x7fff);
                                                ++n7;
                                            }
                                        }
                                    } catch (Exception exception) {
                                        Log.e("mc5", exception.getMessage(), exception);
                                    }
                                }
                                this.dirty = true;
                                if (this.mapType == 1) {
                                    this.statusText = this.getMessage(11);
                                } else {
                                    this.statusText = this.getMessage(12);
                                }
                                this.infoText = "";
                                this.targetX = this.startX;
                                this.targetY = this.startY;
                                this.centerOn(this.targetX, this.targetY);
                                this.redrawPending = true;
                                this.drawMap();
                                this.postInvalidate();
                                this.findNearestPoint(this.startX, this.startY);
                                int i6 = this.candX;
                                int i7 = this.candY;
                                this.lastRouteId = this.findNearestNode(0, i6, i7);
                                if (this.lastRouteId == -1) {
                                    this.dirty = true;
                                    this.readRecord(13);
                                    this.postInvalidate();
                                } else {
                                    // The polyline arrays are shrunk to one slot and memory is
                                    // collected so the search has as much heap as possible.
                                    this.cursor.kind = 0;
                                    this.cursor.xs = new int[1];
                                    this.cursor.ys = new int[1];
                                    System.gc();

                                    try {
                                        this.hasTarget = true;
                                        long l = System.currentTimeMillis();
                                        // findRoute's success is kept in dirty. The failure branch
                                        // below clears the route.
                                        this.dirty = this.findRoute(this.lastRouteId, this.endNode);
                                        this.hasTarget = false;

                                        System.out.println(new StringBuffer().append("Search time (ms): ").append(System.currentTimeMillis() - l).toString());
                                        System.out.println(new StringBuffer().append("Cost ").append(this.distance).toString());
                                        // The chunk buffers are shrunk back to one byte and the
                                        // cell cache is dropped after every search. nextChunkSlot
                                        // -1 makes the next miss fill slot 0.
                                        this.bufferA = new byte[1];
                                        this.bufferB = new byte[1];
                                        this.bufferC = new byte[1];
                                        this.bufferD = new byte[1];
                                        this.nextChunkSlot = -1;
                                        for (int j = 0; j < 4; j++) {
                                            this.chunkIds[j] = -1;
                                        }
                                        this.pathIds = null;
                                        this.pathShorts = null;
                                        this.pathCount = 0;
                                    } catch (OutOfMemoryError outOfMemoryError) {
                                        this.bufferA = new byte[1];
                                        this.bufferB = new byte[1];
                                        this.bufferC = new byte[1];
                                        this.bufferD = new byte[1];
                                        this.nextChunkSlot = -1;
                                        for (int j = 0; j < 4; j++) {
                                            this.chunkIds[j] = -1;
                                        }
                                        this.pathIds = null;
                                        this.pathShorts = null;
                                        this.pathCount = 0;
                                        this.pathLength = 0;
                                        this.cursor.id = 0;
                                        this.readRecord(15);
                                        // Forces the failure path below, so an out-of-memory
                                        // search ends with no route.
                                        this.dirty = false;
                                        Log.v("mc10", new StringBuffer().append(this.statusText).append(this.infoText).toString());
                                    }
                                    System.gc();
                                    this.cursor.xs = new int[this.boundB];
                                    this.cursor.ys = new int[this.boundB];
                                    String string = null;
                                    if (this.dirty) {
                                        // A found route gets 2048 slots for its polyline.
                                        this.cursor.xs = new int[2048];
                                        this.cursor.ys = new int[2048];
                                        string = this.statusText;
                                        this.dirty = true;
                                        this.targetX = this.startX;
                                        this.targetY = this.startY;
                                        this.centerOn(this.targetX, this.targetY);
                                        this.redrawPending = true;
                                        this.drawMap();
                                        this.postInvalidate();
                                    } else {
                                        this.pathLength = 0;
                                        this.cursor.id = 0;
                                        this.dirty = true;
                                        this.targetX = this.startX;
                                        this.targetY = this.startY;
                                        this.centerOn(this.targetX, this.targetY);
                                        this.redrawPending = true;
                                        this.drawMap();
                                        this.postInvalidate();
                                    }
                                    if (this.pathLength != 0) {
                                        this.cursor.kind = 2;
                                        this.cursor.xs[0] = this.startX;
                                        this.cursor.ys[0] = this.startY;
                                        // The polyline starts at the start point, then the start
                                        // snapped onto the network.
                                        this.cursor.xs[1] = i6;
                                        this.cursor.ys[1] = i7;
                                        this.computeBounds();
                                        boolean bl = false;
                                        int j = 0;
                                        // Walks consecutive pairs of route nodes, so pathLength
                                        // nodes give pathLength - 1 segments.
                                        while (this.pathLength - j - 1 > 0) {
                                            this.loadTile(this.hashKeys[j]);
                                            int prevX = this.candX;
                                            int prevY = this.candY;
                                            // The first time a route node lies more than a screen
                                            // height (Manhattan distance) from the start, the view
                                            // returns to the start at scale 10. After that, bounds
                                            // are no longer recomputed per segment.
                                            if (!bl && Math.abs(prevX - this.startX) + Math.abs(prevY - this.startY) > this.height) {
                                                this.targetX = this.startX;
                                                this.targetY = this.startY;
                                                this.centerOn(this.targetX, this.targetY);
                                                this.redrawPending = true;
                                                this.drawMap();
                                                this.statusText = string;
                                                this.postInvalidate();
                                                bl = true;
                                                this.scale = 10;
                                            }
                                            this.loadTile(this.hashKeys[j + 1]);
                                            int i8 = this.candX;
                                            int i9 = this.candY;
                                            this.targetX = i8;
                                            this.targetY = i9;
                                            this.centerOn(this.targetX, this.targetY);
                                            this.redrawPending = true;
                                            this.collectVisibleNodes();
                                            // On success, targetX and targetY are reused as the
                                            // first and last index of the segment in pathX/pathY,
                                            // no longer as coordinates.
                                            this.dirty = this.selectRouteSegment(prevX, prevY, i8, i9);
                                            if (this.dirty) {
                                                this.hashNames[j] = this.statusText;
                                                int i10;
                                                if (this.targetX < this.targetY) {
                                                    i10 = this.targetX;
                                                    while (i10 < this.targetY) {
                                                        if (this.pathX[i10] == prevX && this.pathY[i10] == prevY) {
                                                            // Overwrites the node id in hashKeys[j] with the
                                                            // polyline index where that node's point was
                                                            // appended. Iteration j has already loaded
                                                            // hashKeys[j], and iteration j + 1 still reads an
                                                            // unreplaced id, so the order is safe.
                                                            this.hashKeys[j] = this.cursor.kind;
                                                        }
                                                        this.cursor.xs[this.cursor.kind] = this.pathX[i10];
                                                        this.cursor.ys[this.cursor.kind] = this.pathY[i10];
                                                        ++this.cursor.kind;
                                                        // Stops at 2045 so the three closing points below
                                                        // land in slots 2045..2047 of the 2048-slot arrays.
                                                        if (this.cursor.kind == 2045) break;
                                                        ++i10;
                                                    }
                                                } else {
                                                    i10 = this.targetX;
                                                    while (i10 > this.targetY) {
                                                        if (this.pathX[i10] == prevX && this.pathY[i10] == prevY) {
                                                            this.hashKeys[j] = this.cursor.kind;
                                                        }
                                                        this.cursor.xs[this.cursor.kind] = this.pathX[i10];
                                                        this.cursor.ys[this.cursor.kind] = this.pathY[i10];
                                                        ++this.cursor.kind;
                                                        if (this.cursor.kind == 2045) break;
                                                        --i10;
                                                    }
                                                }
                                                if (!bl) {
                                                    this.computeBounds();
                                                }
                                                ++j;
                                                continue;
                                            }
                                            // A segment that cannot be matched restores the scale,
                                            // clears the route and skips straight to the animation
                                            // part.
                                            this.scale = i;
                                            this.pathLength = 0;
                                            this.cursor.id = 0;
                                            this.cursor.kind = 0;
                                            this.statusText = this.getMessage(24);
                                            this.dirty = true;
                                            this.targetX = this.startX;
                                            this.targetY = this.startY;
                                            this.centerOn(this.targetX, this.targetY);
                                            this.redrawPending = true;
                                            this.drawMap();
                                            this.postInvalidate();
                                            break block43;
                                        }
                                        // The polyline is closed with the last route node, the end
                                        // snapped onto the network, and the end point.
                                        this.scale = i;
                                        this.loadTile(this.hashKeys[this.pathLength - 1]);
                                        this.cursor.xs[this.cursor.kind] = this.candX;
                                        this.cursor.ys[this.cursor.kind] = this.candY;
                                        ++this.cursor.kind;
                                        this.cursor.xs[this.cursor.kind] = i2;
                                        this.cursor.ys[this.cursor.kind] = i3;
                                        ++this.cursor.kind;
                                        this.cursor.xs[this.cursor.kind] = this.endX;
                                        this.cursor.ys[this.cursor.kind] = this.endY;
                                        ++this.cursor.kind;
                                        this.computeBounds();
                                    }
                                }
                            }
                        } else {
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
            // These flags are set only for the duration of animateRoute.
            this.hasTarget = true;
            this.routeDone = true;
            this.announcedId = -1;
            this.animateRoute();
            this.hasTarget = false;
            this.routeDone = false;
            this.redrawPending = true;
            this.drawMap();
            this.postInvalidate();
        }
    }

    /**
     * Screen state 1 opens the search view with the "sl" string, and any other state uses "sp". If
     * reading fails, the view gets an empty string.
     */
    private final void setMode(int screenState) {
        this.gps.screenState = screenState;
        if (this.gps.screenState == 1) {
            String string = "";
            try {
                DataInputStream dataInputStream = new DataInputStream(this.loader.openEntry("sl"));
                // readUTF expects a 2-byte length followed by modified UTF-8 text.
                string = dataInputStream.readUTF();
                dataInputStream.close();
            } catch (Exception exception) {
                Log.e("mc18", exception.getMessage(), exception);
            }
            this.activeDialog = new MapSearchView(this.gps.screenState, string, this);
        } else {
            String string = "";
            try {
                DataInputStream dataInputStream = new DataInputStream(this.loader.openEntry("sp"));
                string = dataInputStream.readUTF();
                dataInputStream.close();
            } catch (Exception exception) {
                Log.e("mc19", exception.getMessage(), exception);
            }
            this.activeDialog = new MapSearchView(this.gps.screenState, string, this);
        }
        this.gps.setContentView(this.activeDialog);
    }
}
