/*
 * Lists the connection phases that MirrorViewModel's polling loop publishes.
 */
package com.cynelin.secondscreen.mirror

/**
 * A failed poll sets RECONNECTING; a successful poll sets LIVE.
 */
enum class ConnState { CONNECTING, LIVE, RECONNECTING }
