/*
 * Checks PathGuard.safeSegments, which returns null for any name that could leave the destination
 * and otherwise returns the cleaned segments.
 */
package com.dalrono.unpack.archive

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PathGuardTest {
    @Test fun refusesEveryWayOutOfTheFolder() {
        for (name in listOf("../x", "a/../../x", "a\\..\\x", "/etc/x", "C:/x", "c:\\x", "//host/share/x", "a/.../x", "a/ /x", "a\u0000b")) {
            // Each name is also the assertion message, so a failure names the input that slipped
            // through.
            assertNull(name, PathGuard.safeSegments(name))
        }
    }

    @Test fun splitsSafeNamesIntoCleanSegments() {
        assertEquals(listOf("a", "b", "c.txt"), PathGuard.safeSegments("a/./b//c.txt"))
        assertEquals(listOf("a", "b"), PathGuard.safeSegments("a\\b\\"))
        assertEquals(listOf(".env"), PathGuard.safeSegments(".env"))
        // An empty name yields an empty list, not null.
        assertEquals(emptyList<String>(), PathGuard.safeSegments(""))
    }
}
