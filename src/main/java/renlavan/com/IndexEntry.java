package renlavan.com;

/**
 * Plain field holder. xs and ys are parallel coordinate arrays.
 */
public final class IndexEntry {
    int id;
    short kind;
    int[] xs;
    int[] ys;
}
