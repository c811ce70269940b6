package com.elvinor.wyscoutsocial.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local cache: one copy per url and access token. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    @Test
    public void savesOverwritesAndKeepsCopiesPerToken() throws Exception {
        LocalDatabase db = new LocalDatabase(RuntimeEnvironment.getApplication());
        assertNull(db.getCachedJson("nav-drilldown", "t1"));

        db.saveJson("nav-drilldown", "t1", "[{\"tag\":\"c_europe\"}]", 1L);
        db.saveJson("nav-drilldown", "t1", "[{\"tag\":\"n_italy\"}]", 2L);
        db.saveJson("nav-drilldown", "t2", "[]", 3L);
        db.saveJson("favourites/nav-drilldown", "t1", "[1]", 4L);

        assertEquals("[{\"tag\":\"n_italy\"}]", db.getCachedJson("nav-drilldown", "t1").toString());
        assertEquals("[]", db.getCachedJson("nav-drilldown", "t2").toString());
        assertEquals("[1]", db.getCachedJson("favourites/nav-drilldown", "t1").toString());
        assertNull(db.getCachedJson("favourites/nav-drilldown", "t2"));
        db.close();
    }
}
