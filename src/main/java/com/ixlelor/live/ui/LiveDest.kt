/*
 * Names the four destinations that the bottom navigation bar can select.
 */
package com.ixlelor.live.ui

internal enum class LiveDest { DISCOVER, CHANNEL, STUDIO, PROFILE }
