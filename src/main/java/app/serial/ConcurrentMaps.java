/*
 * Creates a ConcurrentHashMap with the given initial capacity and returns it as a raw, untyped
 * Map.
 */
package app.serial;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ConcurrentMaps {

    public static final Map newConcurrentMap(final int size)
    {
        return new ConcurrentHashMap(size);
    }
}
