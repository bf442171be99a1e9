// Stand-in for the org.bordl library's CollectionUtils (not served by any registry):
// a small working replacement with only the members this project calls.
package org.bordl.utils;

import java.util.ArrayList;
import java.util.List;

public class CollectionUtils {

    public interface Closure<R, T> {
        R execute(T value);
    }

    public static <R, T> List<R> collect(Iterable<T> collection, Closure<R, T> closure) {
        List<R> result = new ArrayList<R>();
        for (T value : collection) {
            result.add(closure.execute(value));
        }
        return result;
    }
}
