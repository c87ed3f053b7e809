/*
 * Checks that PrefsCache stores a list of string maps under one key and reads it back equal and in
 * the same order. It also checks that reading a JSON array that mixes an object with a bare number
 * yields only the object entries.
 */
package com.telmebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsCacheTest {

    @Test
    public void mapListsRoundTripInOrder() {
        PrefsCache cache = PrefsCache.getInstance(RuntimeEnvironment.getApplication());
        // Removing the key first makes the empty-list check independent of anything a previous run
        // stored under "sizes".
        cache.remove("sizes");
        assertTrue(cache.getMapList("sizes").isEmpty());

        List<Map<String, String>> sizes = new ArrayList<>();
        for (String[] wh : new String[][]{{"640", "480"}, {"320", "240"}}) {
            Map<String, String> m = new HashMap<>();
            m.put("width", wh[0]);
            m.put("height", wh[1]);
            sizes.add(m);
        }
        cache.putMapList("sizes", sizes);
        assertEquals(sizes, cache.getMapList("sizes"));

        // The raw string overwrites the key with a JSON array whose second element is the number
        // 5. The expected size of 1 shows that getMapList keeps only the element that is an
        // object.
        cache.putString("sizes", "[{\"width\":\"1\"},5]");
        assertEquals(1, cache.getMapList("sizes").size());
    }
}
