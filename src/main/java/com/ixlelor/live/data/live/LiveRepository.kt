package com.ixlelor.live.data.live

/** Live channels first, then by viewer count, highest first. */
fun List<LiveChannel>.sortedLiveFirst(): List<LiveChannel> =
    sortedWith(
        compareByDescending<LiveChannel> { it.isLive }
            .thenByDescending { it.viewers },
    )
