/*
 * Checks ServiceProxy end to end against the stub binder, which stores the events it counts and
 * answers each call. JUnit builds a new instance for each test, so every test starts with a fresh
 * stub whose counts are zero. The last tests pin which layout selectVersion returns for each
 * version range.
 */
package io.bidmachine.analytics.internal

import android.os.Bundle
import io.bidmachine.analytics.internal.AnalyticsService.ServiceProxy
import io.bidmachine.analytics.internal.AnalyticsService.ServiceProxy.ApiVersion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsServiceTest {
    /**
     * 6.0.0 selects Version20, as the range test below checks.
     */
    private val version = ServiceProxy.selectVersion(SemanticVersion(6, 0, 0))
    private val proxy = ServiceProxy(RemoteAnalyticsService(version), version)
    private val data = Bundle().apply { putString("screen", "home") }

    @Test
    fun getStatusCountsTheEventsOfItsCategoryAndAction() {
        proxy.sendRequest("ads", "load", data)
        proxy.sendCallback("ads", "load", data)
        // The stub gives 0 for a key it has never stored, so an action that was never sent reads
        // as zero.
        assertEquals(2, proxy.getStatus("ads", "load"))
        assertEquals(0, proxy.getStatus("ads", "show"))
    }

    @Test
    fun sendRequestRepliesWithTheEntriesAndCount() {
        // As the first event under this key, it replies with the data's entries and a count of 1.
        val reply = proxy.sendRequest("ads", "load", data)!!
        assertEquals("home", reply.getString("screen"))
        assertEquals(1, reply.getInt("count"))
    }

    @Test
    fun sendCallbackRepliesWithTheEntriesAndCount() {
        // The earlier request makes this callback the second event, so its count is 2.
        proxy.sendRequest("ads", "load", data)
        val reply = proxy.sendCallback("ads", "load", data)!!
        assertEquals("home", reply.getString("screen"))
        assertEquals(2, reply.getInt("count"))
    }

    @Test
    fun sendRequestWithExtrasRepliesWithBothBundles() {
        // The stub merges both bundles into one reply, so the extras' keys come back next to the
        // data's.
        val reply = proxy.sendRequestWithExtras("ads", "load", data, Bundle().apply { putInt("attempt", 2) })!!
        assertEquals("home", reply.getString("screen"))
        assertEquals(2, reply.getInt("attempt"))
        assertEquals(1, reply.getInt("count"))
    }

    @Test
    fun anEmptyBundleGivesANullReply() {
        // With no entries the stub writes a 0 flag in place of a bundle, and the proxy gives null,
        // yet the event is still counted.
        assertNull(proxy.sendRequest("ads", "load", Bundle()))
    }

    @Test
    fun theExceptionTheServiceWritesIsRethrown() {
        // The stub reads in the VersionBase layout while the proxy writes Version17's, so the stub
        // rejects the value, writes an IllegalArgumentException, and the proxy rethrows it.
        val other = ServiceProxy(RemoteAnalyticsService(ServiceProxy.VersionBase), ServiceProxy.Version17)
        assertThrows(IllegalArgumentException::class.java) { other.getStatus("ads", "load") }
    }

    @Test
    fun selectVersionPicksTheLayoutOfEachRange() {
        // The pairs 5.1.9 and 5.2.0, 5.9.9 and 6.0.0, and 8.0.0 and 8.0.1 sit on either side of a
        // range boundary.
        assertEquals(ServiceProxy.Version19, ServiceProxy.selectVersion(SemanticVersion(5, 9, 9)))
        assertEquals(ServiceProxy.Version20, ServiceProxy.selectVersion(SemanticVersion(6, 0, 0)))
        assertEquals(ServiceProxy.Version17, ServiceProxy.selectVersion(SemanticVersion(5, 1, 9)))
        assertEquals(ServiceProxy.Version19, ServiceProxy.selectVersion(SemanticVersion(5, 2, 0)))
        // assertSame shows that selectVersion returns these exact shared instances, not equal
        // copies.
        assertSame(ServiceProxy.Version25, ServiceProxy.selectVersion(SemanticVersion(8, 0, 0)))
        assertSame(ServiceProxy.VersionBase, ServiceProxy.selectVersion(SemanticVersion(8, 0, 1)))
        assertEquals(ApiVersion(1, 17, 11, 9, 9, 6, 901, 17), ServiceProxy.Version17)
        // Version25 holds the same values as VersionBase, so 8.0.0 and 8.0.1 use one layout even
        // though they fall in different ranges.
        assertEquals(ServiceProxy.VersionBase, ServiceProxy.Version25)
    }
}
