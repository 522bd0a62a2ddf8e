/*
 * Checks that the launcher intent starts MainActivity and that this activity registers the bridge,
 * shown by "activado" replying "ok".
 */
package com.evvoza.syncronize

import com.evvoza.app.DartSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherStartsMainActivityWithTheBridge() {
        val dart = DartSide()
        assertEquals(MainActivity::class.java, dart.activity.javaClass)
        assertEquals(listOf("ok", true), dart.call("activado"))
    }
}
