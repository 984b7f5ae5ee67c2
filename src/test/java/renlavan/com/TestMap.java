/*
 * Builds a small synthetic map zip from the static tables below: node coordinates, four streets,
 * two areas and two POIs, plus the menu, settings and status texts. write is the only entry point;
 * it streams each zip entry through put and builds the byte blocks with Out and the encoders utfs,
 * bstr, geom, table, header, tile and edges. SP is the single source for streets: line records,
 * junction lists, the street index, tile boxes and routing edges are all derived from it, so
 * changing one street's node list changes all of them consistently.
 */
package renlavan.com;

import java.io.*;
import java.util.Arrays;
import java.util.zip.*;

/**
 * Test data: writes a tiny map zip in the layouts of data-and-file-formats.md section 3. One s tile
 * ("s0/0.0", origin 0,0) holds every feature; "z0/0.0" the same without places.
 */
public final class TestMap {
    /** Street names; the index is the line id, the j-list id and the street-index position. */
    public static final String MAIN_STREET = "Main Street", LAKE_ROAD = "Lake Road 10",
            CHURCH_STREET = "Church Street", MILL_LANE = "Mill Lane";
    /** The one-way street (driveable only from Main Street to Lake Road). */
    public static final String ONE_WAY_STREET = MILL_LANE;
    /** Name of the only named area (type 0, id 0). */
    public static final String PARK_NAME = "Town Park";
    /** POI 0: name, type (spot code type) and world position. */
    public static final String CAFE_NAME = "Cafe Centrale";
    /**
     * Packed later as type*1024000 + y, so the cafe's p entry is 2*1024000 + 1050 = 2049050.
     */
    public static final int CAFE_TYPE = 2, CAFE_X = 1000, CAFE_Y = 1050;
    /** POI 1: name, type and world position. */
    public static final String HOTEL_NAME = "Hotel Alpino 10";
    /**
     * The hotel packs to 5*1024000 + 1950 = 5121950; the POIs are listed sorted by type, since 2 <
     * 5.
     */
    public static final int HOTEL_TYPE = 5, HOTEL_X = 1900, HOTEL_Y = 1950;
    /** Map bounds in world units (header hitLeft, mapMinY, mapMaxX, mapMaxY). */
    public static final int MIN_X = 0, MIN_Y = 0, MAX_X = 4000, MAX_Y = 4000;
    /** Tile size (header cellWidth/cellHeight). */
    public static final int CELL = 2900;
    /** Projection: x = lon*LON_SCALE - X_ORIGIN, y = lat*LAT_SCALE - Y_ORIGIN (map origin 45.0N 10.0E). */
    public static final int LAT_SCALE = 111000, LON_SCALE = 78489, X_ORIGIN = 784890, Y_ORIGIN = 4995000;
    /** A lat/lon inside the map and its world x/y as the app computes it ((int) of the formula). */
    public static final double IN_LAT = 45.0123, IN_LON = 10.0234;
    /**
     * Traced: 10.0234*78489 - 784890 = 1836.6 and 45.0123*111000 - 4995000 = 1365.3, truncated to
     * 1836 and 1365; the origins are 10*LON_SCALE and 45*LAT_SCALE.
     */
    public static final int IN_X = 1836, IN_Y = 1365;
    /** A lat/lon well outside the map. */
    public static final double OUT_LAT = 46.0, OUT_LON = 11.0;
    /** Crossing of Main Street and Church Street (routing node 1). */
    public static final int CROSS_X = 1400, CROSS_Y = 1000;
    /** Route start: crossing of Main Street and Mill Lane (node 2). */
    public static final int START_X = 2200, START_Y = 1000;
    /** Route end: crossing of Lake Road and Mill Lane (node 5); start->end is 1200 via Mill Lane. */
    public static final int END_X = 2200, END_Y = 2200;
    /** Routing graph totals (header nodeCount/edgeCount). */
    public static final int NODE_COUNT = 8, EDGE_COUNT = 15;

    /** Routing nodes: every street vertex (all are crossings or street ends), by node id. */
    static final int[] NX = {600, 1400, 2200, 600, 1400, 2200, 1400, 1400};
    /**
     * Node 1 at (1400,1000) lies on both Main Street and Church Street; every coordinate here is
     * below CELL, which is why one tile holds everything.
     */
    static final int[] NY = {1000, 1000, 1000, 2000, 2000, 2200, 600, 2600};
    /** Streets by line id: name, type (2..4), one-way flag, vertices as node ids. */
    static final String[] SN = {MAIN_STREET, LAKE_ROAD, CHURCH_STREET, MILL_LANE};
    /**
     * Street types are multiplied by 5000 for the line count field and by 200000000 for the tile
     * box code.
     */
    static final int[] ST = {2, 3, 4, 3};
    /**
     * Only Mill Lane is one-way: edges() emits its edge from node 2 to node 5 but not the reverse,
     * and geom stores its count negated.
     */
    static final boolean[] ONE_WAY = {false, false, false, true};
    /**
     * A node id that appears in two lists is a crossing; the junction lists and the routing edges
     * are both built from these shared ids.
     */
    static final int[][] SP = {{0, 1, 2}, {3, 4, 5}, {6, 1, 4, 7}, {2, 5}};
    /** Areas by area id: name, type, closed ring. */
    static final String[] AN = {PARK_NAME, ""};
    static final int[] AT = {0, 1};
    /**
     * Each ring repeats its first point at the end, so the park has five points and four sides.
     */
    static final int[][] AX = {{700, 1300, 1300, 700, 700}, {1600, 2700, 2700, 1600, 1600}};
    static final int[][] AY = {{1100, 1100, 1900, 1900, 1100}, {2400, 2400, 2750, 2750, 2400}};
    /** POIs by index (sorted by type). */
    static final String[] PN = {CAFE_NAME, HOTEL_NAME};
    static final int[] PT = {CAFE_TYPE, HOTEL_TYPE}, PX = {CAFE_X, HOTEL_X}, PY = {CAFE_Y, HOTEL_Y};

    /**
     * Separator written after each name and after each index in the index strings and junction
     * lists.
     */
    static final String D = "\u00b3";

    static final String[] CM = {"Back", "Search", "Show on map", "OK", "Set as start",
        "Set as destination", "Swap start/destination", "Reset all"};
    static final String[] MN = {"Zoom in", "Zoom out", "Find street", "Find place", "Way points",
        "Route", "Drive", "Settings", "Exit", "GPS follow"};
    static final String[] SL = {"Streets", ""};
    static final String[] SPT = {"Places", "Airports", "Banks", "Cafes", "Fuel", "Hospitals", "Hotels",
        "Museums", "Parking", "Pharmacies", "Police", "Post offices", "Schools", "Shops", "Sports",
        "Cinemas", "Tourist info", "Train stations", "Bus stops", "Churches", "Parks", "Car repair",
        "Libraries", "Town halls", "Towns", "Other", "All types", "By name", "By distance",
        "1", "2", "3", "4", "5", "Any distance", ""};
    static final String[] STT = {"Settings", "Large font", "Names in capitals", "Show place names",
        "Show street names", "Night mode", "Show areas", "Show paths", "Show markers", "Miles",
        "Heading up", "Snap to road", "Sound", "Preload routing data", "Route type", "Shortest",
        "Fastest", "Extra seconds per crossing", "0", "5", "10", "15", "Route search speed",
        "Colours", "Choose a colour", "Background", "Park areas", "Water areas", "Marker lines",
        "Cursor lines", "Highlight lines", "Streets", "Street names", "Place names", "Spare",
        "Route", "Crosshair", "Dark preset", "Default preset", "Hex value (RRGGBB)", "",
        new StringBuffer("TestMap: synthetic map, test data only").reverse().toString(),
        "Total memory KB: ", "Free memory KB: ", "GPS on"};
    /** "ms" status texts 0..85 ("" = number unused by the app); INFO holds the second UTF of INFO_N. */
    static final String[] MS = {"Ready", "Trial version: routes up to 5 km", "", "", "Marker set ",
        "This map has no road data", "Too far apart (max 3.1 mi)", "Too far apart (max 5 km)",
        "Full version needed", "No road near the destination", "", "Calculating fastest route...",
        "Calculating shortest route...", "No road near the start", "", "Out of memory", "",
        "You have arrived", "Route too long", "Fastest route found", "Travel time ", " h",
        "Shortest route found", "Travel distance ", "No route found", "Marker type ", " selected", "",
        "Start not set", "Destination not set", "", "", "", "Sound not available", "",
        "Routing cache not loaded", "", "New marker", "", "", "Start set", "", "Marker list is full",
        "Marker already exists here", "Destination set", "", "", "", "Deleted", "All reset", "",
        "Data loaded", "", "", "Start and destination swapped", "Nothing to save", "Saved", "", "",
        "Enter a name", "Searching...", "Nothing found", " found", "", "", "", "Start", "Destination",
        "Add marker", "Delete", "Waiting for", "GPS fix", "Speed", "Time left", "Remaining ",
        "Enter latitude and longitude in degrees", "Latitude", "Longitude", "Invalid latitude",
        "Invalid longitude", " (outside the map)", "No road nearby", "First point", "Middle point",
        "Last point", "Crossing"};
    /**
     * Status numbers that carry a second text; INFO[i] belongs to INFO_N[i], so status 9 gets the
     * first one.
     */
    static final int[] INFO_N = {9, 13, 15, 33, 35};
    static final String[] INFO = {"Move the destination nearer a road", "Move the start nearer a road",
        "Route search stopped", "Sound files missing", "Not enough memory"};

    /** Writes the map zip and returns it. */
    public static File write(File zipFile) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
        // The text lists are plain runs of writeUTF strings with no count, so the number of
        // entries is set only by the array lengths.
        put(zip, "cm", utfs(CM));
        put(zip, "mn", utfs(MN));
        put(zip, "sl", utfs(SL));
        put(zip, "sp", utfs(SPT));
        put(zip, "st", utfs(STT));
        put(zip, "wp", utfs("Way points"));
        put(zip, "m", header());
        put(zip, "s0/0.0", tile(true));
        put(zip, "z0/0.0", tile(false));
        // ms: 86 s16 T[n] = recordOffset - (2n + 2), then records {UTF status, UTF info}
        Out o = new Out(), r = new Out();
        for (int n = 0; n < 86; n++) {
            // Offset of record n, counted from the end of its own table entry: for n = 0 the
            // records start at byte 172 (86 two-byte entries) and the entry ends at byte 2, giving
            // 170.
            o.writeShort(2 * 86 + r.size() - (2 * n + 2));
            // Only the statuses in INFO_N get a second text; the others get an empty one, so every
            // record is exactly two UTF strings.
            int i = indexOf(INFO_N, n);
            r.write(utfs(MS[n], i < 0 ? "" : INFO[i]));
        }
        o.write(r.bytes());
        put(zip, "ms", o.bytes());
        // l, j and street index (l/n0 text, l/0 {lineId, x, y}); one-way: negative count
        byte[][] lines = new byte[SN.length][], jl = new byte[SN.length][], areas = new byte[AN.length][];
        // The street index text starts with D, then holds name, D, line id, D for each street.
        String idx = D;
        Out loc = new Out();
        for (int s = 0; s < SN.length; s++) {
            // The count field packs the type with the vertex count, so Main Street gives 2*5000 +
            // 3 = 10003; mid is the middle vertex, node 1 for Main Street and node 4 for Church
            // Street (index 4/2 = 2).
            int n = SP[s].length, c = ST[s] * 5000 + n, mid = SP[s][n / 2];
            String j = "";
            for (int i = 0; i < n; i++)
                for (int t = 0; t < SN.length; t++)
                    if (t != s && indexOf(SP[t], SP[s][i]) >= 0) j += SN[t] + D + i + D;
            // Mill Lane's count is negated to -(3*5000 + 2) = -15002, and the line id s is written
            // last as its j-list id.
            lines[s] = geom(SN[s], ONE_WAY[s] ? -c : c, pts(SP[s], NX), pts(SP[s], NY), s);
            jl[s] = bstr(j);
            idx += SN[s] + D + s + D;
            // Each street's l/0 entry is its id followed by the point of its middle vertex.
            ints(loc, s, NX[mid], NY[mid]);
        }
        // Areas pass jId -1, so no trailing id is written, and their count is type*5000 plus the
        // ring length.
        for (int a = 0; a < AN.length; a++) areas[a] = geom(AN[a], AT[a] * 5000 + AX[a].length, AX[a], AY[a], -1);
        // Lines and j-lists use 256-entry offset tables and areas use 128; ids past the four
        // streets or two areas get 0.
        put(zip, "l0/0", table(lines, 256));
        put(zip, "g0/0", table(areas, 128));
        put(zip, "j0/0", table(jl, 256));
        put(zip, "l/n0", utfs(idx));
        put(zip, "l/0", loc.bytes());
        // n: absolute form, int -1, int 0, then {int x, int y} per node
        o = new Out();
        ints(o, -1, 0);
        for (int i = 0; i < NX.length; i++) ints(o, NX[i], NY[i]);
        put(zip, "n/0", o.bytes());
        // r/0 holds the routing edges, built from the same street lists.
        put(zip, "r/0", edges());
        // p: {int x, int type*1024000 + y} per POI, then the UTF name index
        o = new Out();
        idx = D;
        for (int p = 0; p < PN.length; p++) {
            // The type shares one int with y; the factor 1024000 leaves room for any y up to
            // 1023999 before y spills into the type.
            ints(o, PX[p], PT[p] * 1024000 + PY[p]);
            idx += PN[p] + D + p + D;
        }
        // The name index follows the last POI pair directly, as one UTF string.
        o.writeUTF(idx);
        put(zip, "p/0", o.bytes());
        zip.close();
        return zipFile;
    }

    /** A DataOutputStream over a byte array. */
    static final class Out extends DataOutputStream {
        /**
         * DataOutputStream writes go straight to the array stream, so bytes() sees everything
         * written without a flush.
         */
        Out() { super(new ByteArrayOutputStream()); }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
    }

    static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        // Each entry uses the stream's default DEFLATED method.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    static int indexOf(int[] a, int v) {
        // Linear search that returns -1 when the value is absent; for INFO_N that -1 means the
        // status has no info text.
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return -1;
    }

    /** Coordinates c[] of the given node ids. */
    static int[] pts(int[] ids, int[] c) {
        int[] r = new int[ids.length];
        for (int i = 0; i < ids.length; i++) r[i] = c[ids[i]];
        return r;
    }

    static void shorts(Out o, int... v) throws IOException {
        for (int x : v) o.writeShort(x);
    }

    static void ints(Out o, int... v) throws IOException {
        for (int x : v) o.writeInt(x);
    }

    /**
     * writeUTF puts a u16 length before each string and uses modified UTF-8, unlike bstr; the two
     * differ only for NUL and supplementary characters, and none of the texts here contain them.
     */
    static byte[] utfs(String... s) throws IOException {
        Out o = new Out();
        for (String t : s) o.writeUTF(t);
        return o.bytes();
    }

    /** BSTR: u16 byte length, then UTF-8 bytes. */
    static byte[] bstr(String s) throws IOException {
        byte[] t = s.getBytes("UTF-8");
        Out o = new Out();
        // The length counts bytes, not characters; D alone takes two bytes in UTF-8.
        o.writeShort(t.length);
        o.write(t);
        return o.bytes();
    }

    /** l/g record: BSTR name, s16 count, int x0, y0, s16 deltas; lines (jId >= 0) end with int jId. */
    static byte[] geom(String name, int count, int[] xs, int[] ys, int jId) throws IOException {
        Out o = new Out();
        o.write(bstr(name));
        // count is not recomputed from xs; callers pass it already packed with the type and the
        // sign.
        o.writeShort(count);
        ints(o, xs[0], ys[0]);
        // Every later point is a 16-bit delta from the previous one; the largest here is 1200, on
        // Mill Lane.
        for (int i = 1; i < xs.length; i++) shorts(o, xs[i] - xs[i - 1], ys[i] - ys[i - 1]);
        if (jId >= 0) o.writeInt(jId);
        return o.bytes();
    }

    /** n u32 entries T[k] = recordOffset - (4k + 4) (0 for unused ids), then the records. */
    static byte[] table(byte[][] recs, int n) throws IOException {
        Out o = new Out();
        // Offsets count from the end of entry k: with n = 256 the records start at byte 1024, so
        // T[0] = 1020, and each later entry adds the lengths of the records before it minus 4 for
        // each entry passed.
        int off = 4 * n;
        for (int k = 0; k < n; k++) {
            // Unused ids get 0, and the records are laid out in id order right after the table.
            o.writeInt(k < recs.length ? off - (4 * k + 4) : 0);
            if (k < recs.length) off += recs[k].length;
        }
        for (byte[] r : recs) o.write(r);
        return o.bytes();
    }

    static byte[] header() throws IOException {
        Out o = new Out();
        // Stored reversed; the reader reverses it: chars 53..55 "7.6", 59..82 hashed.
        String r = "TestMap map header, reversed by the reader, layout = 7.6 (test data for renlavan.com)";
        // Reversed here so that reversing it again on read yields the text above.
        o.writeUTF(new StringBuffer(r).reverse().toString());
        // tile width, height; max spots, lines, areas, places per tile; max points per line, per area
        shorts(o, CELL, CELL, 16, 16, 16, 64, 64, 64);
        ints(o, MAX_Y, LAT_SCALE, X_ORIGIN); // mapMaxY (max y), latScale, x origin
        o.writeLong(0); // ignored
        o.writeInt(0); // ignored
        o.writeInt(Y_ORIGIN);
        o.writeByte(0); // firstRow
        ints(o, PN.length, MIN_X, 0); // poiCount (POIs), hitLeft (min x), startNode (0/2 = line 0, area 0)
        o.writeByte(1); // secondRow
        // With POI types 2 and 5, t of 0 or 1 gives 0, t from 2 to 4 gives 1, and t from 5 to 24
        // gives 2.
        for (int t = 0; t < 25; t++) { // typeEnds: cumulative POI end index per type
            int c = 0;
            for (int p : PT) if (p <= t) c++;
            o.writeInt(c);
        }
        ints(o, SN.length, 0, MIN_Y, MAX_X); // streetCount (street entries), startLine, min y, max x
        o.writeByte(8); // levelCount >= max node degree (4)
        ints(o, NODE_COUNT, EDGE_COUNT, 73729); // node and edge totals, readBuffer request
        // 91 rows of three ints, one row per whole degree.
        for (int i = 0; i <= 90; i++) { // sin, cos, tan * 10000, interleaved
            double a = Math.toRadians(i);
            o.writeInt((int) Math.round(Math.sin(a) * 10000));
            o.writeInt((int) Math.round(Math.cos(a) * 10000));
            // Math.round returns a long, and the tangent at 90 degrees is too large to narrow to
            // an int, so Integer.MAX_VALUE is written directly.
            o.writeInt(i == 90 ? Integer.MAX_VALUE : (int) Math.round(Math.tan(a) * 10000));
        }
        for (int i = 0; i < 18; i++) o.writeInt(0);
        o.writeInt(LON_SCALE);
        return o.bytes();
    }

    /** Tile at origin (0,0): places (s tile only), then spots, lines, areas. */
    static byte[] tile(boolean places) throws IOException {
        Out o = new Out();
        // The z tile writes 0 here and skips the loop; the rest of the tile is identical.
        o.writeShort(places ? NX.length : 0);
        for (int id = 0; places && id < NX.length; id++) {
            int ptype = 0; // number of streets through the node (free choice)
            for (int[] s : SP) if (indexOf(s, id) >= 0) ptype++;
            o.writeInt(id);
            // The street count sits above x in steps of 2900: node 1, on two streets, gives 2*2900
            // + 1400 = 7200, and since every x is below 2900 the two parts separate.
            shorts(o, ptype * 2900 + NX[id], NY[id]);
        }
        shorts(o, PN.length, SN.length, AN.length);
        for (int p = 0; p < PN.length; p++) {
            shorts(o, PX[p], PY[p]);
            // Unlike the p entry, the tile packs the POI index rather than y under the type, so
            // the cafe gives 2*1024000 + 0.
            o.writeInt(PT[p] * 1024000 + p);
            o.writeByte(0); // kind (only used for types >= 23)
        }
        // Box codes pack type and id, so Church Street gives 4*200000000 + 2 = 800000002; a type
        // above 10 would overflow an int.
        for (int s = 0; s < SN.length; s++) box(o, pts(SP[s], NX), pts(SP[s], NY), ST[s] * 200000000 + s);
        for (int a = 0; a < AN.length; a++) box(o, AX[a], AY[a], AT[a] * 200000000 + a);
        return o.bytes();
    }

    /** minX, minY, maxX, maxY, code. */
    static void box(Out o, int[] xs, int[] ys, int code) throws IOException {
        // Writing the bounds as shorts works because every coordinate is under 4000.
        shorts(o, Arrays.stream(xs).min().getAsInt(), Arrays.stream(ys).min().getAsInt(),
                Arrays.stream(xs).max().getAsInt(), Arrays.stream(ys).max().getAsInt());
        o.writeInt(code);
    }

    /**
     * r: s16 T[k] = recordOffset - (2k + 2) - 0x7fff, records contiguous in node order right after
     * the table (T[0] = 2N - 32769): s8 d, d x {s16 target - node, s16 cost}; the cost is the
     * length in map units (the shortest route sums it, the fastest divides it by 10).
     * Both directions along a street, forwards only on a one-way street.
     */
    static byte[] edges() throws IOException {
        Out o = new Out(), r = new Out();
        int n = NX.length;
        for (int a = 0; a < n; a++) {
            // For a = 1 the offset is 16 + 5 - 4 - 32767 = -32750, because node 0's record is one
            // count byte plus one 4-byte edge.
            o.writeShort(2 * n + r.size() - (2 * a + 2) - 0x7fff);
            Out e = new Out();
            for (int s = 0; s < SP.length; s++) {
                int i = indexOf(SP[s], a);
                // Adds a forward edge to the next vertex on each street through the node, then a
                // backward edge unless the street is one-way; node 2 gets 2 to 1 (cost 800) and 2
                // to 5 (cost 1200), while node 5 gets no edge back to 2.
                if (i >= 0 && i + 1 < SP[s].length) edge(e, a, SP[s][i + 1]);
                if (i > 0 && !ONE_WAY[s]) edge(e, a, SP[s][i - 1]);
            }
            // The degree is stored as one byte; the largest is 4, at nodes 1 and 4.
            r.writeByte(e.size() / 4); // 4 bytes per edge
            r.write(e.bytes());
        }
        // Summed over all nodes there are 15 edges, matching EDGE_COUNT: 4 each on Main Street and
        // Lake Road, 6 on Church Street and 1 on Mill Lane.
        o.write(r.bytes());
        return o.bytes();
    }

    static void edge(Out e, int from, int to) throws IOException {
        // The target is stored relative to the source node, and the cost is the rounded
        // straight-line length; for example 4 to 5 on Lake Road is hypot(800, 200) = 824.6, stored
        // as 825.
        shorts(e, to - from, (int) Math.round(Math.hypot(NX[to] - NX[from], NY[to] - NY[from])));
    }
}
