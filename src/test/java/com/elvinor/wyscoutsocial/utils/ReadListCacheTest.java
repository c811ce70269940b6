package com.elvinor.wyscoutsocial.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadListCacheTest {

    @Test
    public void marksUnmarksAndClears() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(ReadListCache.isRead("po_1", context));
        ReadListCache.markAsRead("po_1", context);
        ReadListCache.markAsRead("po_2", context);
        assertTrue(ReadListCache.isRead("po_1", context));
        assertFalse(ReadListCache.isRead("po_10", context));
        ReadListCache.unmarkAsRead("po_1", context);
        assertFalse(ReadListCache.isRead("po_1", context));
        assertTrue(ReadListCache.isRead("po_2", context));
        ReadListCache.clearReadList(context);
        assertFalse(ReadListCache.isRead("po_2", context));
    }
}
