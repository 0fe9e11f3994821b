/*
 * Runs each of the proxy's four calls once against the stub binder, in process, and prints each
 * reply so its contents can be read off; the three send calls share category and action, so their
 * events accumulate under one key.
 */
package io.bidmachine.analytics.internal

import android.os.Bundle
import io.bidmachine.analytics.internal.AnalyticsService.ServiceProxy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// A caller's part: picks the layout for installed version 7.1.0, then calls the service through the proxy.
@RunWith(RobolectricTestRunner::class)
class AnalyticsServiceExample {
    /**
     * Sorting the keys makes the printed order stable, and associateWith keeps that order; a null
     * reply prints as null.
     */
    private fun Bundle?.entries() = this?.keySet()?.sorted()?.associateWith { this.get(it) }

    @Test
    fun run() {
        val version = ServiceProxy.selectVersion(SemanticVersion(7, 1, 0))
        // Building the proxy and the stub from the same version makes the stub read each call in
        // the layout the proxy writes it in.
        val proxy = ServiceProxy(RemoteAnalyticsService(version), version)
        val data = Bundle().apply { putString("screen", "home") }
        println("sendRequest: " + proxy.sendRequest("ads", "load", data).entries())
        // The stub adds a count key to each non-empty reply, and this is the second event under
        // ads and load.
        println("sendCallback: " + proxy.sendCallback("ads", "load", data).entries())
        val extras = Bundle().apply { putInt("attempt", 2) }
        println("sendRequestWithExtras: " + proxy.sendRequestWithExtras("ads", "load", data, extras).entries())
        // Should print 3, because the stub counts every call but getStatus under its category and
        // action.
        println("getStatus: " + proxy.getStatus("ads", "load"))
    }
}
