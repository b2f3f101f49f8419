package com.atlassian.bandana;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Bandana, Confluence's settings store: values per context and key, in memory.
 */
public class BandanaManager {

    private final Map<List<Object>, Object> values = new ConcurrentHashMap<>();

    public Object getValue(ConfluenceBandanaContext context, String key) {
        // Unlike Bandana, which falls back to parent contexts, a space context here never reads
        // the global value.
        return values.get(List.of(context, key));
    }

    public void setValue(ConfluenceBandanaContext context, String key, Object value) {
        values.put(List.of(context, key), value);
    }
}
