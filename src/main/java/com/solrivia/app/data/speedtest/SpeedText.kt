package com.solrivia.app.data.speedtest

import java.util.Locale

/**
 * Numbers and sentences for speed test results.
 */
object SpeedText {

    /**
     * Below 10 shows one decimal (9.46 → "9.5 Mbps"), otherwise none (42.4 → "42 Mbps"). Locale.US
     * keeps the decimal point a dot.
     */
    fun mbps(v: Double): String =
        if (v < 10) String.format(Locale.US, "%.1f Mbps", v)
        else String.format(Locale.US, "%.0f Mbps", v)

    private fun times(v: Double): String = String.format(Locale.US, "%.1f×", v)

    private fun seconds(ms: Long): String = String.format(Locale.US, "%.1f s", ms / 1000.0)

    /** One line of raw numbers for a request. */
    fun numbers(r: SpeedResult): String = buildList {
        add(mbps(r.mbps))
        r.streamMbps?.let { add("stream ${mbps(it)}${r.resolution?.let { res -> " ($res)" } ?: ""}") }
        r.firstByteMs?.let { add(if (r.kind == SpeedKind.INTERNET) "ping $it ms" else "first byte $it ms") }
        // Pauses under one second are left out.
        if (r.longestPauseMs >= 1000) add("longest pause ${seconds(r.longestPauseMs)}")
    }.joinToString(" · ")

    /** What a measured speed can carry. */
    fun capacity(mbps: Double): String = when {
        mbps >= 25 -> "Enough for 4K and several streams at once."
        mbps >= 12 -> "Enough for HD. 4K may buffer."
        mbps >= 5 -> "Enough for most HD channels. 4K and Multi-Screen will buffer."
        else -> "Slow. Even HD may buffer."
    }

    /**
     * The verdict for one channel: its own stream, plus the internet test when it ran, which
     * tells whether a slow stream is limited by the connection or by the server.
     */
    fun channelVerdict(stream: SpeedResult, internet: SpeedResult?): String = buildList {
        val headroom = stream.headroom
        // Without a stream rate, the download average stands in for the internet comparison.
        val streamMbps = stream.streamMbps ?: stream.mbps
        var slow = true
        when {
            // An HLS pause of 4 s or more wins over the headroom, even a good one.
            headroom != null && stream.kind == SpeedKind.HLS && stream.longestPauseMs >= 4000 -> add(
                "The stream stopped for ${seconds(stream.longestPauseMs)} during the test, so it will buffer.",
            )
            headroom != null -> {
                // Same 1.5 cut as the "Good" sentence, so only a "Good" verdict counts as not
                // slow.
                slow = headroom < 1.5
                add(
                    when {
                        headroom >= 1.5 -> "Good. This channel downloads ${times(headroom)} faster than it plays."
                        headroom >= 1.1 -> "Tight. This channel downloads only ${times(headroom)} faster than it plays, so it may buffer at busy times."
                        headroom >= 1.0 -> "Too slow. This channel downloads barely faster than it plays (${times(headroom)}), so it will buffer."
                        else -> "Too slow. This channel downloads slower than it plays (${times(headroom)}), so it will buffer."
                    },
                )
            }

            // An HLS result with no stream rate is reported as too slow.
            stream.kind == SpeedKind.HLS -> add(
                "Too slow. Not one part of the stream finished downloading during the test, so it will buffer.",
            )

            else -> {
                // With no headroom, only a pause of 2 s or more counts as slow.
                slow = stream.longestPauseMs >= 2000
                add(
                    if (slow) "The stream stopped for ${seconds(stream.longestPauseMs)} during the test, so it will buffer."
                    else "The stream kept flowing during the test.",
                )
                if (stream.kind == SpeedKind.PROGRESSIVE) {
                    add("This kind of stream is sent at about its own bitrate, so the test can't show spare speed.")
                }
            }
        }
        internet?.let {
            add(
                when {
                    !slow -> "Your internet tested at ${mbps(it.mbps)}."
                    // An internet speed at least 3× the stream's blames the server: a 5 Mbps
                    // stream with 15 Mbps internet does.
                    it.mbps >= streamMbps * 3 -> "Your internet tested at ${mbps(it.mbps)}, so the slowdown is between you and this provider's server, not your connection."
                    else -> "Your internet tested at ${mbps(it.mbps)}, so your own connection is the limit."
                },
            )
        }
    }.joinToString(" ")

    /** The verdict for a server's own speed, with the internet test where it ran. */
    fun serverVerdict(server: SpeedResult, internet: SpeedResult?): String {
        val base = capacity(server.mbps)
        return internet?.let {
            // At 25 Mbps and above the server is never blamed, since capacity already calls that
            // enough for 4K.
            val slow = server.mbps < 25 && it.mbps >= server.mbps * 3
            "$base Your internet tested at ${mbps(it.mbps)}" +
                if (slow) ", so the server or its own connection is the limit." else "."
        } ?: base
    }

    /** The technical line for the developer log: every number, one line, no interpretation. */
    fun logLine(label: String, r: SpeedResult): String =
        "$label ${r.kind} ${numbers(r)} bytes=${r.bytes} ms=${r.transferMs}"
}
