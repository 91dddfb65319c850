// The run command's entry (see README): starts the real app in its host, Robolectric, from a
// launch intent whose extras come from -Dlink, -Dhost and -Dport, and keeps it running until
// stopped, or for -Dseconds. The app's log goes to the terminal.
package com.garberia.stubs

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test fun run() {
        ShadowLog.stream = System.out
        DeviceHost.prepare()
        val extras = listOf("link", "host").mapNotNull { k -> System.getProperty(k)?.let { k to it } } +
            listOfNotNull(System.getProperty("port")?.let { "port" to it.toInt() })
        DeviceHost.launch(*extras.toTypedArray())
        val end = System.getProperty("seconds")?.let { System.currentTimeMillis() + it.toLong() * 1000 } ?: Long.MAX_VALUE
        // The app runs only while this loop pumps its main looper; a device needs no pumping.
        while (System.currentTimeMillis() < end) DeviceHost.pump()
    }
}
