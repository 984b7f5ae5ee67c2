package renlavan.com;

/**
 * Plain field holder with package-private fields and no behavior.
 */
public final class MapHeader {
    int dataSize;
    short minLevel;
    short maxLevel;
    byte flagsA;
    byte flagsB;
    short scale;
    int minLat;
    int minLon;
    int offsetX;
    int offsetY;
    short[] indexX;
    short[] indexY;
    int recordCount;
    int version;
    String name;
}
