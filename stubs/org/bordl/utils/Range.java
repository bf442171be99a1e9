// Stand-in for the org.bordl library's Range (not served by any registry): a small working
// replacement with only the members this project calls. Integers from..to, both ends included,
// ascending; empty when from > to.
package org.bordl.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class Range implements Iterable<Integer> {

    private final int from;
    private final int to;

    public Range(int from, int to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            private long next = from;

            @Override
            public boolean hasNext() {
                return next <= to;
            }

            @Override
            public Integer next() {
                if (next > to) {
                    throw new NoSuchElementException();
                }
                return (int) next++;
            }
        };
    }

    @Override
    public String toString() {
        return from + ".." + to;
    }
}
