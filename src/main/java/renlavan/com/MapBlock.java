/*
 * Plain data for one map block: counts of spots, lines, areas and places, each with parallel short
 * coordinate arrays and int code arrays.
 */
package renlavan.com;

public final class MapBlock {
    short spotCount;
    short lineCount;
    short areaCount;
    short placeCount;
    short[] spotX;
    short[] spotY;
    byte[] spotKinds;
    int[] spotCodes;
    short[] lineMinY;
    short[] lineMaxX;
    int[] lineCodes;
    short[] lineMaxY;
    short[] lineMinX;
    short[] areaMinY;
    short[] areaMaxX;
    short[] areaMinX;
    int[] areaCodes;
    short[] areaMaxY;
    short[] placeY;
    short[] placeTypeX;
}
