/*
 * Constants for the wire protocol: handshake magic values and version, the default port, codec
 * ids, packet and control message types, and link-mode preferences.
 */
package com.garberia.tablet

/**
 * Wire protocol constants.
 */
object Proto {
    const val MAGIC_SERVER = 0x534D5331  // 'SMS1'
    const val MAGIC_CLIENT = 0x534D4331  // 'SMC1'
    const val VERSION = 1
    /**
     * Fallback port for Link and MacDiscovery.
     */
    const val DEFAULT_PORT = 27183

    const val CODEC_H264 = 1
    const val CODEC_HEVC = 2

    /**
     * Packet types.
     */
    const val PKT_CONFIG = 0
    const val PKT_FRAME = 1
    const val PKT_PING = 2
    const val PKT_LINK = 3
    const val PKT_DOCK = 4
    const val PKT_APPS = 5

    /**
     * Control message types.
     */
    const val CTL_REQUEST_KEYFRAME = 1
    const val CTL_PONG = 2
    const val CTL_STATS = 3
    const val CTL_FRAME_ACK = 4
    const val CTL_INPUT = 5
    const val CTL_LAUNCH = 6
    const val CTL_LIST_APPS = 7
    const val CTL_SET_DOCK = 8
    const val CTL_APP_ACTION = 9
    const val CTL_REFRESH = 10

    /** Link mode preference. */
    const val LINK_AUTO = 0
    /**
     * Mapped from the "usb" and "wifi" intent keys; LINK_AUTO is the stored default.
     */
    const val LINK_USB = 1
    const val LINK_WIFI = 2
}
