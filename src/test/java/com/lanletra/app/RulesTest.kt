/*
 * Plain JVM unit tests of two rules: how a typed server address becomes a base URL, and how
 * PollState turns a failed poll into a message, a reconnect flag and back-off.
 */
package com.lanletra.app

import com.lanletra.app.data.api.LanletraApiException
import com.lanletra.app.ui.common.PollState
import com.lanletra.app.util.UrlUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the screens rest on: address normalising and poll failure handling. */
class RulesTest {
    @Test fun addressesAreNormalisedOrRefused() {
        assertEquals("http://nas:8265", UrlUtil.normalizeBase(" nas "))
        assertEquals("https://nas.lan:443", UrlUtil.normalizeBase("HTTPS://nas.lan:443/api/v2/?x=1#y"))
        // A port that is not a number gives way to 8265, and the trailing path is dropped.
        assertEquals("http://10.0.0.2:8265", UrlUtil.normalizeBase("10.0.0.2:abc/api"))
        // A sub-path behind a reverse proxy stays after the port.
        assertEquals("http://proxy:8080/tdarr", UrlUtil.normalizeBase("proxy:8080/tdarr/api"))
        assertNull(UrlUtil.normalizeBase("   "))
        assertNull(UrlUtil.normalizeBase("http:///"))
        assertNull(UrlUtil.normalizeBase(":8080"))
    }

    @Test fun pollFailuresReconnectOnlyWithDataAndBackOffAfterThree() {
        val poll = PollState()
        val network = LanletraApiException(LanletraApiException.Kind.NETWORK, "down")
        // With no data on screen, a network failure returns its message. With data (the next
        // call), it returns null and only sets reconnecting.
        assertEquals("down", poll.failure(network, hasData = false))
        assertFalse(poll.reconnecting)
        assertNull(poll.failure(network, hasData = true))
        assertTrue(poll.reconnecting)
        assertFalse(poll.backedOff)
        // The third failure in a row, here an auth one, sets backedOff. An auth failure gives its
        // fixed text and clears reconnecting.
        assertEquals("Auth failed - check API key or login",
            poll.failure(LanletraApiException(LanletraApiException.Kind.AUTH, "401"), hasData = true))
        assertFalse(poll.reconnecting)
        assertTrue(poll.backedOff)
        poll.success()
        assertFalse(poll.backedOff)
    }
}
