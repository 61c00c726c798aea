/*
 * Checks that ACache writes to its directory, so a second instance on the same folder reads
 * strings and serialized objects back. It must report null for missing keys or the wrong type, and
 * lose both values after remove.
 */
package com.xy.abus.service;

import com.xy.abus.bean.CityEntity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ACacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keepsValuesOnDiskAcrossInstances() {
        File dir = new File(folder.getRoot(), "ACache");
        ACache cache = new ACache(dir);
        cache.put("token", "abc");
        CityEntity city = new CityEntity();
        city.setId("1");
        city.setName("杭州");
        cache.put("selected_city", city);

        // A second instance on the same directory must read back what the first one wrote.
        ACache again = new ACache(dir);
        assertEquals("abc", again.getAsString("token"));
        assertEquals("杭州", ((CityEntity) again.getAsObject("selected_city")).getName());
        assertNull(again.getAsString("missing"));
        assertNull(again.getAsObject("missing"));
        // a plain string is not a serialized object
        assertNull(again.getAsObject("token"));

        cache.remove("token");
        cache.remove("selected_city");
        // Fresh instances confirm that the removal reached the directory.
        assertNull(new ACache(dir).getAsString("token"));
        assertNull(new ACache(dir).getAsObject("selected_city"));
    }
}
