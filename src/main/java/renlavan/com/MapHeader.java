/*
 * Plain record of one map feature: label data, type and one-way flags, a start point with x and y
 * deltas, ids and a name.
 */
package renlavan.com;

public final class MapHeader {
    int labelSize;
    short labelStart;
    short labelEnd;
    byte featureType;
    byte oneWay;
    short pointCount;
    int labelY;
    int labelX;
    int firstX;
    int firstY;
    short[] deltaX;
    short[] deltaY;
    int crossingListId;
    int id;
    String name;
}
