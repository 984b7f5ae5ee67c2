/*
 * Holds one name string fixed at construction; the no-argument constructor leaves it null.
 */
package renlavan.com;

public final class StringHolder {
    private String name;

    public StringHolder() {
    }

    public StringHolder(String name1) {
        this.name = name1;
    }

    public final String getName() {
        return this.name;
    }
}
