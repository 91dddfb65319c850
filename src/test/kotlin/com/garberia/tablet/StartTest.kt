/*
 * With nothing answering, an auto-link launch shows the home overlay with a looking-for status.
 */
package com.garberia.tablet

import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : Harness() {
    @Test fun homeScreenLooksForTheMac() {
        mac.close()
        launch("link" to "auto")
        waitFor("status") { status().startsWith("Looking for your Mac") }
        assertEquals(android.view.View.VISIBLE, home.visibility)
    }
}
