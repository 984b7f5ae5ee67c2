/*
 * Plain holder of one point list: parallel x and y arrays, a point count and a resume index.
 */
package renlavan.com;

public final class IndexEntry {
    int resumeIndex;
    short pointCount;
    int[] xs;
    int[] ys;
}
