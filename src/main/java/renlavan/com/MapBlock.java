package renlavan.com;

/**
 * Plain field holder. The parallel arrays are expected to share lengths per item.
 */
public final class MapBlock {
    short top;
    short left;
    short bottom;
    short right;
    short[] xCoords;
    short[] yCoords;
    byte[] types;
    int[] ids;
    short[] widths;
    short[] heights;
    int[] labelIds;
    short[] labelX;
    short[] labelY;
    short[] nameX;
    short[] nameY;
    short[] extraFlags;
    int[] extraIds;
    short[] extraX;
    short[] extraY;
    short[] lengths;
}
