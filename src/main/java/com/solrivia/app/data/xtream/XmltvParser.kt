/*
 * Reads XMLTV guide feeds in a single SAX pass and turns channel rows and programme elements into
 * either in-memory maps of EpgProgram lists or calls on a sink. Each of the five stream entry
 * points wraps the raw input the same way: checkedPrologue inspects the leading bytes and rewinds,
 * TokenBound meters every byte as the parser pulls it, and newSaxParser supplies a reader whose
 * external lookups resolve to nothing. A handler per entry point then filters programmes to the
 * fromSec..toSec window, converts start and stop with parseTimestamp on its own UTC calendar, and
 * caps text lengths; the map-building handlers also cap programme counts. A programme without a
 * stop is resolved against other starts: the map builders end it at the channel's next known
 * start, while the streaming handlers emit it with stop 0 and report the channel's earliest start
 * beyond the window. After parsing, each entry point throws NotAGuide if no root was reported and
 * then collects the handler's result.
 */
package com.solrivia.app.data.xtream

import com.solrivia.app.data.catalog.GuideSink
import java.io.BufferedInputStream
import java.io.InputStream
import java.io.StringReader
import java.util.GregorianCalendar
import java.util.TimeZone
import javax.xml.XMLConstants
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.EntityResolver
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * Streaming XMLTV reader: <channel id> with <display-name>,
 * and <programme channel start stop> with <title> and optional <desc>.
 *
 * Timestamps are "YYYYMMDDHHMMSS" + optional " ±HHMM" zone. Without a zone the
 * timestamp is read as UTC, so every timestamp is resolved on a UTC calendar.
 *
 * The input is checked before parsing:
 *  - Prologue refuses UTF-16/32 input and a DOCTYPE with an internal subset;
 *  - TokenBound refuses any single token, comment, CDATA section or PI over 1 MiB;
 *  - external entities and DTDs are switched off and resolve to empty text;
 *  - element nesting is capped.
 */
object XmltvParser {

    /**
     * One channel row: the id attribute, trimmed, and the text of its first display-name, cut to
     * MAX_TITLE_CHARS and trimmed.
     */
    data class XmltvChannel(val id: String, val displayName: String)

    /**
     * Deepest element nesting the handlers accept; the tv root is depth 1, channel and programme
     * elements depth 2, their children depth 3, and depth 33 throws Refused.
     */
    private const val MAX_DEPTH = 32

    /**
     * Ceiling on programmes that FeedHandler and Handler store in total; once their counter
     * reaches it they stop creating entries and only replace entries inside lists or slots that
     * already exist.
     */
    const val MAX_PROGRAMS = 300_000

    /**
     * Upper bound on programmes per channel; FeedHandler and Handler lower it so that the limit
     * spread over all channels still fits in MAX_PROGRAMS, e.g. 300000 / 5000 channels gives 60.
     */
    const val MAX_PER_CHANNEL = 96

    /**
     * Most channel rows kept by FeedHandler and ChannelHandler, most ids tracked in FeedHandler's
     * latestPastStart, and the default for streamFeed's maxChannels.
     */
    const val MAX_CHANNELS = 50_000

    /**
     * Longest id in characters; FeedHandler and FeedStreamHandler replace a longer id with an
     * empty one, which skips the row or programme, and StreamHandler treats a longer programme
     * channel id as unknown.
     */
    const val MAX_ID_CHARS = 256
    /**
     * Title and display-name text is cut to this many characters while it streams in, before
     * trimming, so the kept string can end up shorter.
     */
    const val MAX_TITLE_CHARS = 200
    /**
     * Description text of one programme is cut to this many characters the same way.
     */
    const val MAX_DESC_CHARS = 200

    /** Total description characters kept across the whole feed. */
    const val MAX_DESC_TOTAL_CHARS = 12_000_000

    /** Total title and description characters held for past open-ended programmes while streaming. */
    const val HELD_TEXT_CHARS = 4_000_000L

    /**
     * Longest run TokenBound lets through, in bytes, between two '<' bytes or inside one comment,
     * CDATA section or PI.
     */
    private const val TOKEN_MAX = 1 shl 20   // 1 MiB
    /**
     * Prologue gives up once it has consumed this many bytes without reaching the root element;
     * checkedPrologue sizes its mark window from it.
     */
    private const val PROLOGUE_MAX = 1 shl 20

    /**
     * 36 hours in seconds: 36 * 3600 = 129600.
     */
    const val FORWARD_SEC = 36 * 60 * 60L

    /**
     * Matches the whole normalised text: 14 digits (with seconds) or 12 (without), then optionally
     * whitespace, a sign and a four-digit HHMM offset; group 1 holds the digits, group 2 the sign,
     * groups 3 and 4 the offset hours and minutes.
     */
    private val TS_RE = Regex("^(\\d{14}|\\d{12})(?:\\s*([+-])(\\d{2})(\\d{2}))?$")

    // Zone abbreviations accepted after a timestamp, as numeric offsets.
    private val NAMED_ZONES = mapOf(
        "UTC" to " +0000", "GMT" to " +0000", "Z" to " +0000", "WET" to " +0000",
        "WEST" to " +0100", "CET" to " +0100", "MET" to " +0100",
        "CEST" to " +0200", "MEST" to " +0200", "EET" to " +0200", "SAST" to " +0200",
        "EEST" to " +0300", "MSK" to " +0300",
        "HKT" to " +0800", "AWST" to " +0800",
        "JST" to " +0900", "KST" to " +0900",
        "AEST" to " +1000", "AEDT" to " +1100",
        "NZST" to " +1200", "NZDT" to " +1300",
        "AKST" to " -0900", "AKDT" to " -0800", "HST" to " -1000",
    )
    /**
     * Finds one of the names above at the very end of the string, with any whitespace before it
     * and in any letter case; each replacement starts with a space, which TS_RE accepts before the
     * sign.
     */
    private val NAMED_ZONE =
        Regex("\\s*(${NAMED_ZONES.keys.joinToString("|")})$", RegexOption.IGNORE_CASE)

    /** The document root is not `<tv>`. */
    class NotAGuide : SAXException("not an XMLTV document")

    /** Input refused before or while parsing. */
    class Refused(why: String) : SAXException(why)

    /**
     * Thrown by ChannelHandler at the first programme to end the parse early; parseChannels
     * catches it and keeps what was collected.
     */
    private class DoneChannels : SAXException("channels done")
    /**
     * With namespace processing off the parser reports the raw tag in qName, so local is only a
     * fallback and uri is ignored; both missing gives an empty name, which matches no element
     * test.
     */
    private fun nodeName(uri: String?, local: String?, qName: String?): String =
        if (!qName.isNullOrEmpty()) qName else local ?: ""

    /**
     * Whole seconds since the epoch, or null if the timestamp is malformed.
     * The calendar is not lenient, so a date that does not exist (Feb 30)
     * throws from the getter and gives the same null.
     */
    fun parseTimestamp(ts: String, cal: GregorianCalendar = utcCalendar()): Long? {
        // A named zone ("CEST") becomes its numeric offset. Anything else
        // that is not a time passes through to the regex, which rejects it.
        val normalised = NAMED_ZONE.replace(ts.trim()) { named ->
            NAMED_ZONES.getValue(named.groupValues[1].uppercase())
        }
        // matchEntire needs the whole normalised string to fit, so leftover text such as an
        // unknown zone name yields null.
        val m = TS_RE.matchEntire(normalised) ?: return null
        var full = m.groupValues[1]
        if (full.length == 12) full += "00" // short form without seconds
        val year = full.substring(0, 4).toInt()
        val month = full.substring(4, 6).toInt()
        val day = full.substring(6, 8).toInt()
        var hour = full.substring(8, 10).toInt()
        val min = full.substring(10, 12).toInt()
        val sec = full.substring(12, 14).toInt()
        // 24:00:00 is midnight at the end of the day, i.e. 00:00:00 of the next one.
        val plusDay: Long
        // Only exactly 24:00:00 is rewritten; 24:30 or 24:00:01 keeps hour 24 and fails the range
        // check below. The extra day is added after the calendar has converted the date, so the
        // calendar never has to roll the day over itself.
        if (hour == 24 && min == 0 && sec == 0) { hour = 0; plusDay = 86_400L } else plusDay = 0L
        // Day 31 passes here even for a 30-day month; the non-lenient calendar rejects such a day
        // below.
        if (month !in 1..12 || day !in 1..31 || hour > 23 || min > 59 || sec > 59) return null
        // clear() drops every field left by the previous call, since each handler reuses one
        // calendar for all its timestamps.
        cal.clear()
        // Calendar months count from 0, hence month - 1.
        cal.set(year, month - 1, day, hour, min, sec)
        val epoch = try {
            // With the calendar in UTC this is the instant the digits name if read as UTC,
            // truncated to whole seconds.
            cal.timeInMillis / 1000
        } catch (_: IllegalArgumentException) {
            return null
        } + plusDay
        // Empty when no offset was written or named, and then the UTC reading stands.
        val zone = m.groupValues[2]
        if (zone.isEmpty()) return epoch
        val offH = m.groupValues[3].toLong()
        val offM = m.groupValues[4].toLong()
        // Real zone offsets top out around ±14:00.
        if (offH > 14 || offM > 59) return null
        // Offset in seconds, e.g. +0530 gives 5 * 3600 + 30 * 60 = 19800.
        val off = offH * 3600 + offM * 60
        // Local time minus a positive offset gives UTC: 12:00 at +0200 is 10:00 UTC, so epoch -
        // 7200; a minus sign flips it, so 12:00 at -0500 gives epoch + 18000.
        return epoch - if (zone == "-") -off else off
    }

    /**
     * Reads the prologue: refuses UTF-16/32 input and a DOCTYPE with an
     * internal subset, and stops at the root element or anything unexpected.
     */
    private class Prologue(private val input: InputStream) {
        /**
         * Bytes consumed so far; a read at end of stream is not counted.
         */
        private var read = 0
        /**
         * Every byte the check consumes goes through here, so the PROLOGUE_MAX cap holds for all
         * scanning loops and keeps reads inside checkedPrologue's mark window.
         */
        private fun next(): Int {
            if (read >= PROLOGUE_MAX) throw Refused("prologue over $PROLOGUE_MAX bytes")
            val b = input.read()
            if (b >= 0) read++
            return b
        }
        /**
         * Consumes bytes until s has been seen or the stream ends. On a mismatch the match
         * restarts at 1 if the byte equals s's first character, otherwise at 0, which suffices for
         * the two-byte "?>" it is called with: "??>" still ends after the '>'.
         */
        private fun skipPast(s: String) {
            var match = 0
            while (true) {
                val b = next()
                if (b < 0) break
                match = when (b) {
                    s[match].code -> match + 1
                    s[0].code -> 1
                    else -> 0
                }
                if (match == s.length) break
            }
        }
        /**
         * Consumes a comment body whose "<!--" is already read, returning after "-->" or at end of
         * stream. dashes saturates at 2, so any number of dashes directly before '>' closes it,
         * while any other byte resets the count.
         */
        private fun skipComment() {
            var dashes = 0
            while (true) {
                val b = next()
                if (b < 0) return
                if (b == '-'.code) dashes = minOf(dashes + 1, 2)
                else if (b == '>'.code && dashes >= 2) return else dashes = 0
            }
        }
        /**
         * Scans markup before the root element and returns at the first byte that is neither
         * whitespace nor a declaration, PI, comment or DOCTYPE; refusal happens only by throwing
         * Refused.
         */
        fun check() {
            var b = next()
            // 0xEF is taken as the start of a UTF-8 byte order mark: the next two bytes are
            // skipped unchecked and the byte after them is examined.
            if (b == 0xEF) { next(); next(); b = next() }   // UTF-8 BOM
            // UTF-16 and UTF-32 input starts with a zero byte or an FE/FF order-mark byte, none of
            // which can open UTF-8 XML.
            if (b == 0x00 || b == 0xFE || b == 0xFF) {
                throw Refused("an encoding this app does not read") // UTF-16/32
            }
            while (true) {
                // End of stream gives -1, which fails the '<' test and ends the check.
                while (b == 0x20 || b == 0x09 || b == 0x0A || b == 0x0D) b = next()
                if (b != '<'.code) return
                b = next()
                when (b) {
                    // A '<' followed by 0x00 is little-endian UTF-16 or UTF-32, where the first
                    // byte alone looked like ASCII.
                    0x00 -> throw Refused("an encoding this app does not read") // UTF-16/32
                    '?'.code -> skipPast("?>")              // declaration, PI
                    '!'.code -> when (next()) {
                        '-'.code -> if (next() == '-'.code) skipComment() else return
                        'D'.code -> {
                            // DOCTYPE: refuse an internal subset, skipping quoted ids
                            var quote = 0
                            // Reads to the DOCTYPE's closing '>'; quote holds the open quote
                            // character of a system or public id, so '[' or '>' inside quotes is
                            // ignored.
                            while (true) {
                                val b = next()
                                // End of stream inside the DOCTYPE ends the check and leaves the
                                // rest to the parser.
                                if (b < 0) return
                                if (quote != 0) { if (b == quote) quote = 0 }
                                else when (b) {
                                    '"'.code, '\''.code -> quote = b
                                    '['.code -> throw Refused("DOCTYPE with an internal subset")
                                    '>'.code -> break
                                }
                            }
                        }
                        else -> return
                    }
                    else -> return // the root element: the full parser takes it
                }
                // Byte after the item just skipped, then back to the whitespace loop.
                b = next()
            }
        }
    }

    /** Passes the document bytes through, tracking comments, CDATA and PIs,
     *  and refuses any token or skipped section longer than TOKEN_MAX bytes. */
    private class TokenBound(private val inner: InputStream) : InputStream() {
        /**
         * Shift register of the last 8 bytes, newest in the low byte, so the low 2, 3 or 4 bytes
         * can be compared with a start or end sequence in one step.
         */
        private var tail = 0L       // last 8 bytes, for the start sequences
        /**
         * Bytes since the '<' that opened the current token, or since the start of the current
         * comment, CDATA section or PI; back to 0 when such a section ends.
         */
        private var run = 0
        private var inComment = false
        private var inCdata = false
        private var inPi = false

        /**
         * Single-byte reads are counted too, so the bound holds however the parser pulls data.
         */
        override fun read(): Int {
            val b = inner.read()
            if (b >= 0) count(b)
            return b
        }
        /**
         * n is -1 at end of stream, and then the loop runs zero times.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val n = inner.read(b, off, len)
            for (i in 0 until n) count(b[off + i].toInt() and 0xFF)
            return n
        }
        private fun count(c: Int) {
            // Byte about to leave the register, needed because "<![CDATA[" is 9 bytes, one more
            // than tail holds.
            val dropped = (tail ushr 56) and 0xFF
            tail = (tail shl 8) or c.toLong()
            when {
                // a comment ends only at "-->", so "--- >" does not close it
                inComment -> if (tail and 0xFFFFFF == 0x2D2D3EL) { inComment = false; run = 0 }
                // A CDATA section ends at "]]>" and a PI at "?>"; each end resets run so the
                // following token starts fresh.
                inCdata -> if (tail and 0xFFFFFF == 0x5D5D3EL) { inCdata = false; run = 0 }
                inPi -> if (tail and 0xFFFF == 0x3F3EL) { inPi = false; run = 0 }
                // Start sequences are only looked for outside sections, so "<!--" inside CDATA or
                // "<?" inside a comment changes nothing.
                tail and 0xFFFFFFFFL == 0x3C212D2DL -> inComment = true   // <!--
                // "![CDATA[" fills all 8 bytes of tail; the '<' before it is the byte just shifted
                // out.
                tail == 0x215B43444154415BL && dropped == 0x3CL -> inCdata = true // <![CDATA[
                tail and 0xFFFF == 0x3C3FL -> inPi = true                 // <?
                // < starts a new token
                c == '<'.code -> run = 0
            }
            // every byte counts except a < outside comments, CDATA and PIs
            if (c != '<'.code || inComment || inCdata || inPi) {
                if (++run > TOKEN_MAX) throw Refused("a token over $TOKEN_MAX bytes")
            }
        }
        /**
         * Closing the wrapper closes the stream beneath it.
         */
        override fun close() = inner.close()
    }

    /**
     * A fresh non-validating parser per call.
     */
    private fun newSaxParser(): javax.xml.parsers.SAXParser {
        val factory = SAXParserFactory.newInstance().apply {
            // Without namespace processing the reader reports each raw tag as qName, which
            // nodeName relies on.
            isNamespaceAware = false
            isValidating = false
            // Each feature is set inside runCatching, so an implementation that does not know a
            // feature name still yields a parser instead of failing.
            for (f in listOf(
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd",
            )) runCatching { setFeature(f, false) }
            runCatching { setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true) }
        }
        val parser = factory.newSAXParser()
        // The resolver answers every external entity or DTD lookup with an empty reader, so
        // anything that still reaches resolution expands to no text.
        runCatching {
            parser.xmlReader.entityResolver =
                EntityResolver { _, _ -> InputSource(StringReader("")) }
        }
        return parser
    }

    /** The prologue inspection, then a mark/reset seam for the parser. The
     *  mark window cannot overflow: Prologue stops reading at its own cap. */
    private fun checkedPrologue(input: InputStream): InputStream {
        // BufferedInputStream grows its buffer up to the mark limit, so a 16 KiB start still lets
        // reset cover the whole prologue.
        val buffered = BufferedInputStream(input, 16 * 1024)
        buffered.mark(PROLOGUE_MAX + 4)
        Prologue(buffered).check()
        // Rewinds to the first byte, so the SAX parser reads the BOM, declaration and DOCTYPE that
        // Prologue already consumed.
        buffered.reset()
        return buffered
    }

    /**
     * Programmes of the channels in [tvgToStreamIds], keyed by stream id, that
     * overlap [fromSec]..[toSec]. A programme without a stop ends where the
     * channel's next known programme starts.
     */
    fun parse(
        input: InputStream,
        tvgToStreamIds: Map<String, List<Int>>,
        fromSec: Long,
        toSec: Long,
    ): Map<Int, List<EpgProgram>> {
        // The work happens inside the parse call; result() then ends held open-ended programmes
        // and sorts every list.
        val handler = Handler(tvgToStreamIds, fromSec, toSec)
        // The raw stream is buffered and prologue-checked first; TokenBound then counts the same
        // bytes again as the parser reads them from the start.
        newSaxParser().parse(InputSource(TokenBound(checkedPrologue(input))), handler)
        // startElement already throws for a wrong root; this covers a parse that returns without
        // reporting any root.
        if (!handler.sawRoot) throw NotAGuide()
        return handler.result()
    }

    /**
     * The channel list and the programmes per channel id of a whole feed,
     * with the latest stop time in seconds.
     */
    fun parseFeed(input: InputStream, fromSec: Long, toSec: Long): ParsedFeed {
        val handler = FeedHandler(fromSec, toSec)
        newSaxParser().parse(InputSource(TokenBound(checkedPrologue(input))), handler)
        if (!handler.sawRoot) throw NotAGuide()
        val byTvg = handler.result()
        // Latest stop over every kept programme, in seconds; an empty result gives 0. Each stopMs
        // here is non-zero because result() gave open-ended entries their next start or dropped
        // them.
        val windowToSec = byTvg.values.maxOfOrNull { l -> l.maxOfOrNull { it.stopMs } ?: 0L }
            ?.div(1000) ?: 0L
        return ParsedFeed(handler.channelList(), byTvg, windowToSec)
    }

    /**
     * channels keeps document order of first-seen ids; programsByTvg is keyed by the programme's
     * channel attribute exactly as written.
     */
    data class ParsedFeed(
        val channels: List<XmltvChannel>,
        val programsByTvg: Map<String, List<EpgProgram>>,
        val windowToSec: Long,
    )

    /**
     * Hands the programmes of the given channels to [sink] as they complete.
     * Returns, per channel with an open-ended programme, the earliest start
     * after [toSec].
     */
    fun stream(
        input: InputStream, channels: Set<String>,
        fromSec: Long, toSec: Long, sink: GuideSink,
    ): Map<String, Long> {
        /**
         * StreamHandler pushes programmes to sink during the parse; finish() then sends the held
         * pre-window open-ended programmes and builds the returned map, so it must come after
         * parse.
         */
        val handler = StreamHandler(channels, fromSec, toSec, sink)
        newSaxParser().parse(InputSource(TokenBound(checkedPrologue(input))), handler)
        if (!handler.sawRoot) throw NotAGuide()
        return handler.finish()
    }

    /**
     * Like [stream], for every channel of the feed up to [maxChannels], and
     * also hands each channel row to [sink].
     */
    fun streamFeed(
        input: InputStream, fromSec: Long, toSec: Long,
        sink: FeedSink, maxChannels: Int = MAX_CHANNELS,
    ): Map<String, Long> {
        // maxChannels bounds only the per-channel programme state; channel rows still go to
        // sink.channel for every channel element with a non-empty id.
        val handler = FeedStreamHandler(fromSec, toSec, sink, maxChannels)
        newSaxParser().parse(InputSource(TokenBound(checkedPrologue(input))), handler)
        if (!handler.sawRoot) throw NotAGuide()
        return handler.finish()
    }

    /** Receives channel rows as well as programmes while a feed is streamed. */
    interface FeedSink : GuideSink {
        /**
         * Called once per channel element with a non-empty trimmed id; repeated ids are passed on
         * as they occur.
         */
        fun channel(id: String, displayName: String)
    }

    /** Streams channels and in-window programmes to the sink. Per channel it keeps
     *  only the latest open-ended programme before the window, emitted at the end. */
    private class FeedStreamHandler(
        private val fromSec: Long,
        private val toSec: Long,
        private val sink: FeedSink,
        private val maxChannels: Int,
    ) : DefaultHandler() {
        /**
         * Created by state() only while fewer than maxChannels ids are known; programmes of later
         * ids are ignored.
         */
        private val channels = HashMap<String, Channel>()
        /**
         * Sum of title and description lengths currently held in Channel.lastPast over all
         * channels, checked against HELD_TEXT_CHARS.
         */
        private var heldChars = 0L
        var sawRoot = false

        /**
         * An open-ended programme that began before fromSec, held until finish() knows whether a
         * later pre-window start supersedes it.
         */
        private class Held(val startSec: Long, val title: String, val desc: String)
        private class Channel {
            var lastPast: Held? = null        // latest open-ended event before fromSec
            var pending = false               // emitted event still awaiting its end
            /**
             * Latest start before fromSec of any valid programme of the channel, emitted or not;
             * Long.MIN_VALUE when none.
             */
            var latestPastStart = Long.MIN_VALUE
            /**
             * Earliest start after toSec; Long.MAX_VALUE while none has been seen.
             */
            var minBeyondStart = Long.MAX_VALUE
        }

        /**
         * Raised at each start tag and lowered at the end of endElement, so end-tag tests see the
         * depth of the element closing.
         */
        private var depth = 0
        /**
         * inChannel and curChId describe the open channel element; nameDone lets only the first
         * display-name count.
         */
        private var inName = false; private var nameDone = false; private var inChannel = false; private var curChId = ""
        private val cname = StringBuilder()
        /**
         * wanted marks that the open programme passed the window filter; channel, startSec and
         * stopSec are meaningful only then.
         */
        private var wanted = false; private var channel = ""
        /**
         * stopSec 0 stands for a programme without a stop.
         */
        private var startSec = 0L; private var stopSec = 0L
        private var inTitle = false; private var titleDone = false; private val title = StringBuilder()
        private var inDesc = false; private var descDone = false; private val desc = StringBuilder()
        /**
         * Own calendar, cleared and reused by parseTimestamp for every start and stop.
         */
        private val cal = utcCalendar()

        override fun startElement(uri: String?, local: String?, qName: String?, a: Attributes?) {
            val n = nodeName(uri, local, qName)
            // Depth is raised before the check, so the 33rd nested level throws.
            if (++depth > MAX_DEPTH) throw Refused("nesting over $MAX_DEPTH")
            if (depth == 1) {
                if (n != "tv") throw NotAGuide()
                sawRoot = true
                return
            }
            when {
                depth == 2 && n == "channel" -> {
                    // An id longer than MAX_ID_CHARS becomes empty, and the row is then skipped at
                    // the end tag.
                    inChannel = true; curChId = (a?.getValue("id") ?: "").let { if (it.length <= MAX_ID_CHARS) it else "" }
                    cname.setLength(0); nameDone = false
                }
                depth == 2 && n == "programme" -> {
                    // Programme channel ids are trimmed here, like the ids sent with channel rows.
                    val id = (a?.getValue("channel") ?: "").trim().let { if (it.length > MAX_ID_CHARS) "" else it }
                    val start = parseTimestamp(a?.getValue("start") ?: "", cal)
                    val stopAttr = a?.getValue("stop")
                    // A missing or blank stop marks an open-ended programme; a stop that is
                    // present but unparsable or not after the start makes the programme invalid.
                    val stopSkipped = stopAttr.isNullOrBlank()
                    val stop = if (stopAttr.isNullOrBlank()) null else parseTimestamp(stopAttr, cal)
                    // Only valid programmes look up or create channel state, and state() returns
                    // null once maxChannels ids are tracked, which drops the programme.
                    val c = if (id.isNotEmpty() && start != null && (stopSkipped || (stop != null && stop > start))) state(id) else null
                    if (c != null && start != null) {
                        // Starts outside the window are recorded whether or not the programme is
                        // emitted: the latest before fromSec can supersede a held open-ended
                        // programme, and the earliest after toSec is reported by finish().
                        if (start < fromSec || start > toSec) {
                            if (start < fromSec) { if (start > c.latestPastStart) c.latestPastStart = start } else if (start < c.minBeyondStart) c.minBeyondStart = start
                        }
                    }
                    // Wanted when it starts no later than toSec and either has no stop or stops
                    // after fromSec. With fromSec 1000 and toSec 2000: 900..1100 is wanted,
                    // 900..1000 is not, a start of 2100 is not, and 500 with no stop is wanted but
                    // held.
                    wanted = c != null && start != null && start <= toSec && (stopSkipped || (stop != null && stop > start && stop > fromSec))
                    if (wanted) {
                        channel = id
                        // stop is null here only in the open-ended case, stored as 0.
                        startSec = start!!; stopSec = stop ?: 0L
                        title.setLength(0); titleDone = false; desc.setLength(0); descDone = false
                    }
                }
                // Only the first display-name, title and desc directly inside the open element are
                // read; the Done flags ignore later ones.
                depth == 3 && inChannel && !nameDone && n == "display-name" -> inName = true
                depth == 3 && wanted && !titleDone && n == "title" -> inTitle = true
                depth == 3 && wanted && !descDone && n == "desc" -> inDesc = true
            }
        }

        override fun characters(ch: CharArray?, s: Int, l: Int) {
            if (ch == null) return
            // SAX may split text over several calls; each append takes only what still fits, e.g.
            // 190 characters kept and a 30-character chunk adds 10.
            if (inName && cname.length < MAX_TITLE_CHARS) cname.append(ch, s, minOf(l, MAX_TITLE_CHARS - cname.length))
            if (inTitle && title.length < MAX_TITLE_CHARS) title.append(ch, s, minOf(l, MAX_TITLE_CHARS - title.length))
            if (inDesc && desc.length < MAX_DESC_CHARS) desc.append(ch, s, minOf(l, MAX_DESC_CHARS - desc.length))
        }

        override fun endElement(uri: String?, local: String?, qName: String?) {
            val n = nodeName(uri, local, qName)
            if (inName && depth == 3 && n == "display-name") { inName = false; nameDone = true }
            if (inTitle && depth == 3 && n == "title") { inTitle = false; titleDone = true }
            if (inDesc && depth == 3 && n == "desc") { inDesc = false; descDone = true }
            // Channel rows go straight to the sink with no duplicate check.
            if (depth == 2 && n == "channel") {
                val id = curChId.trim()
                if (id.isNotEmpty()) sink.channel(id, cname.toString().trim())
                inChannel = false; curChId = ""
            }
            if (depth == 2 && n == "programme") {
                if (wanted) {
                    val t = title.toString().trim(); val d = desc.toString().trim()
                    val stop = stopSec
                    // An open-ended programme that began before the window is not sent yet; per
                    // channel only the latest-starting one is held.
                    if (stop == 0L && startSec < fromSec) {
                        val c = channels[channel]
                        // On a tie in start the entry already held stays.
                        if (c != null && (c.lastPast == null || startSec > c.lastPast!!.startSec)) {
                            // cost is the text of the entry being replaced, freed from heldChars
                            // before the new text is added.
                            val cost = (c.lastPast?.let { it.title.length + it.desc.length } ?: 0)
                            // Over the held-text budget the programme is kept without its text.
                            val nt = if (heldChars - cost + t.length + d.length <= HELD_TEXT_CHARS) Held(startSec, t, d) else Held(startSec, "", "")
                            // Example: 3999990 characters held, replacing an entry of 10 with one
                            // of 50 would give 4000030, over the budget, so the start is held with
                            // empty text and heldChars drops by 10.
                            heldChars += nt.title.length + nt.desc.length - cost; c.lastPast = nt
                        }
                    } else {
                        // An open-ended programme inside the window is emitted with stop 0 and the
                        // channel marked pending, so finish() can report a start after the window
                        // for it.
                        if (stop == 0L) channels[channel]?.pending = true
                        sink.program(channel, startSec, stop, t, d)
                    }
                }
                // Cleared at each programme end so title or desc children of a later channel
                // element are not read as programme text.
                wanted = false
            }
            depth--
        }

        /**
         * Call after the parse. Each held pre-window programme is emitted only if no other
         * programme started later before fromSec; its own start counts too, hence >=. Example,
         * fromSec 1000: held start 700 and a programme 800..900 give latestPastStart 800, so the
         * held one is dropped.
         */
        fun finish(): Map<String, Long> {
            val out = HashMap<String, Long>()
            for ((id, c) in channels) {
                c.lastPast?.let { if (it.startSec >= c.latestPastStart) { sink.program(id, it.startSec, 0L, it.title, it.desc); c.pending = true } }
                // Channels without an emitted open-ended programme, or without any start after
                // toSec, are left out of the map.
                if (c.pending && c.minBeyondStart != Long.MAX_VALUE) out[id] = c.minBeyondStart
            }
            return out
        }

        /**
         * Existing state is returned even at the cap; new ids get state only below maxChannels.
         */
        private fun state(id: String): Channel? = channels[id] ?: if (channels.size < maxChannels) Channel().also { channels[id] = it } else null
    }

    /**
     * Same streaming rules as FeedStreamHandler, limited to ids in wantedChannels: ids are
     * compared untrimmed, channel rows are not read, and there is no held-text budget.
     */
    private class StreamHandler(
        private val wantedChannels: Set<String>, private val fromSec: Long,
        private val toSec: Long, private val sink: GuideSink,
    ) : DefaultHandler() {
        private class Held(val startSec: Long, val title: String, val desc: String)
        /**
         * Same fields and meanings as FeedStreamHandler's Channel.
         */
        private class Channel { var lastPast: Held? = null; var pending = false; var latestPastStart = Long.MIN_VALUE; var minBeyondStart = Long.MAX_VALUE }
        private val channels = HashMap<String, Channel>()
        private var depth = 0; var sawRoot = false
        private var channel = ""; private var startSec = 0L; private var stopSec = 0L
        private var wanted = false; private var inTitle = false; private var titleDone = false
        private val title = StringBuilder(); private val desc = StringBuilder()
        private var inDesc = false; private var descDone = false
        private val cal = utcCalendar()

        override fun startElement(uri: String?, local: String?, qName: String?, a: Attributes?) {
            val n = nodeName(uri, local, qName)
            if (++depth > MAX_DEPTH) throw Refused("nesting over $MAX_DEPTH")
            if (depth == 1) {
                if (n != "tv") throw NotAGuide()
                sawRoot = true
                return
            }
            if (depth == 2 && n == "programme") {
                val id = a?.getValue("channel") ?: ""
                // An id longer than MAX_ID_CHARS counts as unknown even if the set contains it.
                val known = id.length <= MAX_ID_CHARS && id in wantedChannels
                val s = parseTimestamp(a?.getValue("start") ?: "", cal)
                val stopAttr = a?.getValue("stop")
                val stopSkipped = stopAttr.isNullOrBlank()
                val stop = if (stopAttr.isNullOrBlank()) null else parseTimestamp(stopAttr, cal)
                // s !in fromSec..toSec is the same outside-window test as s < fromSec || s >
                // toSec; only known, valid programmes record starts.
                if (known && s != null && (stopSkipped || (stop != null && stop > s)) && (s !in fromSec..toSec)) {
                    val c = state(id)
                    if (s < fromSec) { if (s > c.latestPastStart) c.latestPastStart = s } else if (s < c.minBeyondStart) c.minBeyondStart = s
                }
                // Same window filter as in FeedStreamHandler.
                wanted = known && s != null && s <= toSec && (stopSkipped || (stop != null && stop > s && stop > fromSec))
                if (wanted) { channel = id; startSec = s!!; stopSec = stop ?: 0L
                    title.setLength(0); titleDone = false; desc.setLength(0); descDone = false }
            } else if (depth == 3 && wanted && !titleDone && n == "title") inTitle = true
            else if (depth == 3 && wanted && !descDone && n == "desc") inDesc = true
        }

        override fun characters(ch: CharArray?, s: Int, l: Int) {
            if (inTitle && ch != null && title.length < MAX_TITLE_CHARS) title.append(ch, s, minOf(l, MAX_TITLE_CHARS - title.length))
            if (inDesc && ch != null && desc.length < MAX_DESC_CHARS) desc.append(ch, s, minOf(l, MAX_DESC_CHARS - desc.length))
        }

        override fun endElement(uri: String?, local: String?, qName: String?) {
            val n = nodeName(uri, local, qName)
            if (inTitle && depth == 3 && n == "title") { inTitle = false; titleDone = true }
            if (inDesc && depth == 3 && n == "desc") { inDesc = false; descDone = true }
            if (depth == 2 && n == "programme") {
                if (wanted) {
                    val t = title.toString().trim(); val d = desc.toString().trim()
                    // Pre-window open-ended programmes are held, one per channel, keeping the
                    // latest start.
                    if (stopSec == 0L && startSec < fromSec) {
                        val c = state(channel)
                        // Held text is not budgeted here; each channel holds at most one entry and
                        // only ids from wantedChannels get state.
                        if (c.lastPast == null || startSec > c.lastPast!!.startSec) c.lastPast = Held(startSec, t, d)
                    } else {
                        // Marks the channel so finish() reports its earliest start after toSec.
                        if (stopSec == 0L) state(channel).pending = true
                        sink.program(channel, startSec, stopSec, t, d)
                    }
                }
                wanted = false
            }
            depth--
        }

        fun finish(): Map<String, Long> {
            val out = HashMap<String, Long>()
            for ((id, c) in channels) {
                // Same supersede rule as FeedStreamHandler.finish(): the held programme goes out
                // only when no later pre-window start exists.
                c.lastPast?.let { if (it.startSec >= c.latestPastStart) { sink.program(id, it.startSec, 0L, it.title, it.desc); c.pending = true } }
                if (c.pending && c.minBeyondStart != Long.MAX_VALUE) out[id] = c.minBeyondStart
            }
            return out
        }

        /**
         * Every caller has already passed the wantedChannels check, so the map never holds more
         * ids than that set.
         */
        private fun state(id: String) = channels.getOrPut(id) { Channel() }
    }

    /** Whole-feed parse for [parseFeed]: every channel row and the programmes per channel id. */
    internal class FeedHandler(private val fromSec: Long, private val toSec: Long) : DefaultHandler() {
        var sawRoot = false
        private var depth = 0
        /**
         * count is programmes stored in progs plus slots in past; capped latches once it reaches
         * MAX_PROGRAMS. descCharsKept totals kept description text.
         */
        private var capped = false; private var count = 0; private var descCharsKept = 0
        /**
         * Channel rows in document order, first occurrence of each id only.
         */
        private val channels = ArrayList<XmltvChannel>()
        private val seenCh = HashSet<String>()
        /**
         * Programmes per channel id, bounded by perChannel() and the global count.
         */
        private val progs = HashMap<String, ArrayList<EpgProgram>>()
        // Per channel, the latest open-ended programme that starts before fromSec.
        private val past = HashMap<String, EpgProgram>()
        // Per channel, the latest start before fromSec of any valid programme.
        private val latestPastStart = HashMap<String, Long>()
        private var inChannel = false; private var inName = false; private var nameDone = false; private var curChId = ""
        private val cname = StringBuilder()
        private var progChan: String? = null
        private var startSec = 0L; private var stopSec = 0L
        private var inTitle = false; private var titleDone = false; private val title = StringBuilder()
        private var inDesc = false; private var descDone = false; private val desc = StringBuilder()
        private val cal = utcCalendar()

        /**
         * The same list the handler fills during the parse.
         */
        fun channelList(): List<XmltvChannel> = channels

        /**
         * Call after the parse. Per channel id it joins the held pre-window programme, unless a
         * later pre-window start supersedes it, with the stored ones, sorts by start, gives each
         * open-ended programme the next start as its stop, drops one with no successor, and keeps
         * only those ending after fromSec.
         */
        fun result(): Map<String, List<EpgProgram>> {
            val fromMs = fromSec * 1000
            val keys = HashSet(progs.keys)
            keys.addAll(past.keys)
            val out = HashMap<String, List<EpgProgram>>(keys.size)
            for (key in keys) {
                val list = ArrayList<EpgProgram>()
                val p = past[key]
                // An id missing from latestPastStart compares against Long.MIN_VALUE, so its held
                // programme is kept.
                if (p != null && p.startMs / 1000 >= (latestPastStart[key] ?: Long.MIN_VALUE)) list.add(p)
                progs[key]?.let { list.addAll(it) }
                val sorted = list.sortedBy { it.startMs }
                val kept = ArrayList<EpgProgram>(sorted.size)
                for (i in sorted.indices) {
                    val prog = sorted[i]
                    // An open-ended programme ends where the next one starts.
                    val stopMs = if (prog.stopMs > 0L) prog.stopMs else sorted.getOrNull(i + 1)?.startMs ?: continue
                    // A programme ending exactly at fromSec is dropped.
                    if (stopMs > fromMs) {
                        // A new EpgProgram is built only when the stop was filled in.
                        kept.add(if (stopMs != prog.stopMs) EpgProgram(prog.title, prog.description, prog.startMs, stopMs) else prog)
                    }
                }
                if (kept.isNotEmpty()) out[key] = kept
            }
            return out
        }

        override fun startElement(uri: String?, local: String?, qName: String?, a: Attributes?) {
            val n = nodeName(uri, local, qName)
            if (++depth > MAX_DEPTH) throw Refused("nesting over $MAX_DEPTH")
            if (depth == 1) {
                if (n != "tv") throw NotAGuide()
                sawRoot = true
                return
            }
            if (depth == 2 && n == "channel") {
                inChannel = true
                // An id longer than MAX_ID_CHARS becomes empty, so the row is skipped at the end
                // tag.
                curChId = (a?.getValue("id") ?: "").let { if (it.length <= MAX_ID_CHARS) it else "" }
                cname.setLength(0); nameDone = false
                return
            }
            if (depth == 2 && n == "programme") {
                // Programme channel ids are not trimmed here, while channel row ids are, so
                // programsByTvg keys are the raw attribute.
                val id = (a?.getValue("channel") ?: "").let { if (it.length > MAX_ID_CHARS) "" else it }
                val start = parseTimestamp(a?.getValue("start") ?: "", cal)
                val stopAttr = a?.getValue("stop")
                val stopSkipped = stopAttr.isNullOrBlank()
                val stop = if (stopAttr.isNullOrBlank()) null else parseTimestamp(stopAttr, cal)
                // Latest pre-window start per id, counting programmes that are not kept; new ids
                // stop being added once MAX_CHANNELS are tracked, while existing ones still
                // update.
                if (id.isNotEmpty() && start != null && start < fromSec && (stopSkipped || (stop != null && stop > start))) {
                    val prev = latestPastStart[id]
                    if (prev != null) { if (start > prev) latestPastStart[id] = start } else if (latestPastStart.size < MAX_CHANNELS) latestPastStart[id] = start
                }
                // Same window filter as the streaming handlers: starts by toSec and either has no
                // stop or stops after fromSec.
                progChan = if (id.isNotEmpty() && start != null && start <= toSec &&
                    (stopSkipped || (stop != null && stop > start && stop > fromSec))) id else null
                if (progChan != null) {
                    startSec = start!!; stopSec = stop ?: 0L
                    title.setLength(0); titleDone = false; desc.setLength(0); descDone = false
                }
                return
            }
            // Only the first display-name of a channel element is read.
            if (depth == 3 && inChannel && !nameDone && n == "display-name") inName = true
            if (depth == 3 && progChan != null && !titleDone && n == "title") inTitle = true
            if (depth == 3 && progChan != null && !descDone && n == "desc") inDesc = true
        }

        override fun characters(ch: CharArray?, s: Int, l: Int) {
            if (ch == null) return
            if (inName && cname.length < MAX_TITLE_CHARS) cname.append(ch, s, minOf(l, MAX_TITLE_CHARS - cname.length))
            if (inTitle && title.length < MAX_TITLE_CHARS) title.append(ch, s, minOf(l, MAX_TITLE_CHARS - title.length))
            if (inDesc && desc.length < MAX_DESC_CHARS) desc.append(ch, s, minOf(l, MAX_DESC_CHARS - desc.length))
        }

        override fun endElement(uri: String?, local: String?, qName: String?) {
            val n = nodeName(uri, local, qName)
            if (inName && depth == 3 && n == "display-name") { inName = false; nameDone = true }
            if (inTitle && depth == 3 && n == "title") { inTitle = false; titleDone = true }
            if (inDesc && depth == 3 && n == "desc") { inDesc = false; descDone = true }
            if (depth == 2 && n == "channel") {
                val id = curChId.trim()
                // seenCh.add runs last, so an id is marked seen only when its row is actually
                // added; once the list is full no more ids are recorded.
                if (id.isNotEmpty() && channels.size < MAX_CHANNELS && seenCh.add(id)) {
                    channels.add(XmltvChannel(id, cname.toString().trim()))
                }
                inChannel = false; curChId = ""
            }
            if (depth == 2 && n == "programme") {
                val chan = progChan
                if (chan != null) {
                    // The description passes the feed-wide budget before the programme is kept.
                    val d = budgetDesc(desc.toString().trim())
                    val t = title.toString().trim()
                    // Pre-window open-ended programmes go to past, one per channel, so result()
                    // can decide whether they survive.
                    if (stopSec == 0L && startSec < fromSec) {
                        keepLatestPast(chan, EpgProgram(t, d, startSec * 1000, 0L))
                    } else {
                        store(chan, EpgProgram(t, d, startSec * 1000, stopSec * 1000))
                    }
                }
                progChan = null
            }
            depth--
        }

        /**
         * Keeps d whole or drops it: once the total would pass MAX_DESC_TOTAL_CHARS the
         * description becomes empty, though a shorter later one can still fit. Empty text is never
         * counted.
         */
        private fun budgetDesc(d: String): String {
            if (d.isNotEmpty() && descCharsKept + d.length <= MAX_DESC_TOTAL_CHARS) {
                descCharsKept += d.length
                return d
            }
            return ""
        }

        /**
         * One slot per channel; a new slot counts against MAX_PROGRAMS, while replacing it with a
         * later start costs nothing.
         */
        private fun keepLatestPast(chan: String, program: EpgProgram) {
            val existing = past[chan]
            if (existing == null) {
                if (capped || count >= MAX_PROGRAMS) return
                past[chan] = program
                if (++count >= MAX_PROGRAMS) capped = true
            } else if (program.startMs > existing.startMs) {
                past[chan] = program
            }
        }

        /**
         * Derived from the channel rows seen so far: 5000 rows give min(96, 300000 / 5000) = 60,
         * 10 rows give 96, 50000 rows give 6, and no rows yet gives 96. The value can fall as rows
         * arrive, and lists already longer are not shrunk.
         */
        private fun perChannel(): Int =
            if (channels.isNotEmpty()) maxOf(1, minOf(MAX_PER_CHANNEL, MAX_PROGRAMS / channels.size)) else MAX_PER_CHANNEL

        /**
         * The first programme of a channel needs only global budget, not room under perChannel().
         */
        private fun store(chan: String, program: EpgProgram) {
            val list = progs[chan]
            if (list == null) {
                if (!capped && count < MAX_PROGRAMS) {
                    progs[chan] = arrayListOf(program)
                    if (++count >= MAX_PROGRAMS) capped = true
                }
                return
            }
            if (list.size < perChannel()) {
                if (capped || count >= MAX_PROGRAMS) return
                list.add(program)
                if (++count >= MAX_PROGRAMS) capped = true
            } else {
                // Full: the new programme replaces the latest one if it starts earlier.
                var latest = 0
                // Linear scan for the latest start; with the swap below a full list keeps the
                // earliest starts whatever the document order, and count does not change.
                for (i in 1 until list.size) if (list[i].startMs > list[latest].startMs) latest = i
                if (program.startMs < list[latest].startMs) list[latest] = program
            }
        }
    }

    /** Catalogue parse for [parse]: programmes of the mapped channels, keyed by stream id. */
    internal class Handler(
        private val map: Map<String, List<Int>>,
        private val fromSec: Long,
        private val toSec: Long,
    ) : DefaultHandler() {
        /**
         * An open-ended programme awaiting its end; ids is the stream-id list that map gives for
         * its channel.
         */
        private class Held(val ids: List<Int>, val startSec: Long, val title: String, val desc: String)
        /**
         * Per tvg channel id: the held pre-window programme, the bounding starts outside the
         * window, and held in-window open-ended programmes.
         */
        private class Channel {
            var lastPast: Held? = null
            var latestPastStart = Long.MIN_VALUE
            var minBeyondStart = Long.MAX_VALUE
            val held = ArrayList<Held>()
        }

        var sawRoot = false
        private var depth = 0
        /**
         * count is stored entries, one per stream id; heldCount is entries waiting in
         * Channel.held; capped latches once count reaches MAX_PROGRAMS.
         */
        private var capped = false; private var count = 0; private var heldCount = 0
        private var descCharsKept = 0
        /**
         * Split over every stream id in map, not per tvg id: 4000 stream ids give min(96, 300000 /
         * 4000) = 75, and more than 300000 ids still give 1.
         */
        private val perChannel = maxOf(1, minOf(MAX_PER_CHANNEL, MAX_PROGRAMS / maxOf(1, map.values.sumOf { it.size })))
        private val epg = HashMap<Int, ArrayList<EpgProgram>>()
        private val channels = HashMap<String, Channel>()
        // Stored and held programmes share this budget.
        private val budget = map.size + MAX_PROGRAMS
        private var wanted: List<Int>? = null; private var channel = ""
        private var startSec = 0L; private var stopSec = 0L
        private var inTitle = false; private var titleDone = false; private val title = StringBuilder()
        private var inDesc = false; private var descDone = false; private val desc = StringBuilder()
        private val cal = utcCalendar()

        override fun startElement(uri: String?, local: String?, qName: String?, a: Attributes?) {
            val n = nodeName(uri, local, qName)
            if (++depth > MAX_DEPTH) throw Refused("nesting over $MAX_DEPTH")
            if (depth == 1) {
                if (n != "tv") throw NotAGuide()
                sawRoot = true
                return
            }
            if (depth == 2 && n == "programme") {
                // Looked up as written, with no trimming or length check.
                val id = a?.getValue("channel") ?: ""
                val ids = map[id]
                val start = parseTimestamp(a?.getValue("start") ?: "", cal)
                val stopAttr = a?.getValue("stop")
                // Only a missing stop attribute means open-ended here; a blank stop fails to parse
                // and drops the programme.
                val stop = if (stopAttr == null) null else parseTimestamp(stopAttr, cal)
                // Only valid programmes of mapped channels record starts outside the window.
                if (ids != null && start != null && (stopAttr == null || (stop != null && stop > start)) &&
                    (start < fromSec || start > toSec)
                ) {
                    val c = channels.getOrPut(id) { Channel() }
                    if (start < fromSec) { if (start > c.latestPastStart) c.latestPastStart = start } else if (start < c.minBeyondStart) c.minBeyondStart = start
                }
                // Starts by toSec and either has no stop or stops after fromSec.
                wanted = if (ids != null && start != null && start <= toSec &&
                    (stopAttr == null || (stop != null && stop > start && stop > fromSec))
                ) ids else null
                if (wanted != null) {
                    channel = id; startSec = start!!; stopSec = stop ?: 0L
                    title.setLength(0); titleDone = false; desc.setLength(0); descDone = false
                }
                return
            }
            if (depth == 3 && wanted != null && !titleDone && n == "title") inTitle = true
            if (depth == 3 && wanted != null && !descDone && n == "desc") inDesc = true
        }

        override fun characters(ch: CharArray?, s: Int, l: Int) {
            if (inTitle && ch != null && title.length < MAX_TITLE_CHARS) title.append(ch, s, minOf(l, MAX_TITLE_CHARS - title.length))
            if (inDesc && ch != null && desc.length < MAX_DESC_CHARS) desc.append(ch, s, minOf(l, MAX_DESC_CHARS - desc.length))
        }

        override fun endElement(uri: String?, local: String?, qName: String?) {
            val n = nodeName(uri, local, qName)
            if (inTitle && depth == 3 && n == "title") { inTitle = false; titleDone = true }
            if (inDesc && depth == 3 && n == "desc") { inDesc = false; descDone = true }
            if (depth == 2 && n == "programme") {
                val ids = wanted
                if (ids != null) {
                    val t = title.toString().trim(); val d = budgetDesc(desc.toString().trim())
                    // Every open-ended programme, before or inside the window, waits until
                    // result(), since its end depends on starts that may appear later in the
                    // document.
                    if (stopSec == 0L) {
                        hold(channel, Held(ids, startSec, t, d))
                    } else {
                        store(ids, startSec, stopSec, t, d)
                    }
                }
                wanted = null
            }
            depth--
        }

        private fun budgetDesc(d: String): String {
            if (d.isNotEmpty() && descCharsKept + d.length <= MAX_DESC_TOTAL_CHARS) {
                descCharsKept += d.length
                return d
            }
            return ""
        }

        /**
         * Stores the same EpgProgram object under each stream id of the channel, each costing one
         * against the budget, with the same add-or-replace rule as FeedHandler.store.
         */
        private fun store(ids: List<Int>, startSec: Long, stopSec: Long, title: String, desc: String) {
            val program = EpgProgram(title, desc, startSec * 1000, stopSec * 1000)
            for (id in ids) {
                val list = epg[id]
                if (list == null) {
                    // Held entries are counted too, so room stays for them when result() stores
                    // them after lowering heldCount.
                    if (!capped && count + heldCount < budget) {
                        epg[id] = arrayListOf(program)
                        if (++count >= MAX_PROGRAMS) capped = true
                    }
                    continue
                }
                if (list.size < perChannel) {
                    if (!capped && count + heldCount < budget) {
                        list.add(program)
                        if (++count >= MAX_PROGRAMS) capped = true
                    }
                    continue
                }
                // Full: the new programme replaces the latest one if it starts earlier.
                var latest = 0
                for (i in 1 until list.size) if (list[i].startMs > list[latest].startMs) latest = i
                if (program.startMs < list[latest].startMs) list[latest] = program
            }
        }

        // Open-ended programmes wait here until result() knows where they end.
        private fun hold(chan: String, h: Held) {
            val c = channels.getOrPut(chan) { Channel() }
            // Before the window only the latest-starting programme is kept, outside the budget.
            if (h.startSec < fromSec) {
                val last = c.lastPast
                if (last == null || h.startSec > last.startSec) c.lastPast = h
                return
            }
            val held = c.held
            if (held.size < perChannel) {
                // A held entry is refused when stored plus held entries already fill the budget.
                if (count + heldCount >= budget) return
                held.add(h)
                heldCount++
                return
            }
            var latest = 0
            for (i in 1 until held.size) if (held[i].startSec > held[latest].startSec) latest = i
            // Full: keep the earliest starts, as store() does; heldCount is unchanged.
            if (h.startSec < held[latest].startSec) held[latest] = h
        }

        /**
         * Call once after the parse: for each channel it collects the known starts, ends each held
         * programme at the next start after its own, stores it, and removes the channel, so a
         * second call finds nothing held.
         */
        fun result(): Map<Int, List<EpgProgram>> {
            val iter = channels.values.iterator()
            while (iter.hasNext()) {
                val c = iter.next()
                val last = c.lastPast
                // A channel that only recorded outside-window starts has nothing to end.
                if (last == null && c.held.isEmpty()) {
                    iter.remove()
                    continue
                }
                // Every known start of the channel; an open-ended programme ends at the next one.
                val starts = HashSet<Long>()
                for (h in c.held) starts.add(h.startSec)
                // Every Held of a channel carries the same list from map, so whichever exists
                // names all its stream ids, whose stored starts are then added.
                for (id in (last ?: c.held[0]).ids) {
                    epg[id]?.forEach { starts.add(it.startMs / 1000) }
                }
                // The earliest start after toSec can end the last open-ended programme in the
                // window.
                if (c.minBeyondStart != Long.MAX_VALUE) starts.add(c.minBeyondStart)
                val sorted = ArrayList(starts)
                sorted.sort()
                // A held pre-window programme survives only if no later pre-window start exists
                // and its end falls after fromSec. Example, fromSec 1000: held start 700 with
                // known starts {700, 1200} is stored as 700..1200.
                if (last != null && last.startSec >= c.latestPastStart) {
                    val end = next(sorted, last.startSec)
                    if (end != null && end > fromSec) store(last.ids, last.startSec, end, last.title, last.desc)
                }
                // heldCount drops before the stores below so these entries can use the budget they
                // kept free.
                heldCount -= c.held.size
                for (h in c.held) {
                    val end = next(sorted, h.startSec)
                    // A held programme with no later known start is dropped.
                    if (end != null) store(h.ids, h.startSec, end, h.title, h.desc)
                }
                iter.remove()
            }
            // Lists are sorted here because stores, replacements and held entries arrive out of
            // order.
            return epg.mapValues { (_, list) -> list.sortedBy { it.startMs } }
        }

        // The first start strictly after [after], or null.
        private fun next(sorted: List<Long>, after: Long): Long? {
            // Example with [100, 200, 300]: after 200 finds index 1 and steps to 300; after 150
            // gives insertion point 1 and returns 200; after 300 returns null.
            var i = sorted.binarySearch(after)
            if (i < 0) i = -(i + 1)
            while (i < sorted.size && sorted[i] <= after) i++
            return sorted.getOrNull(i)
        }
    }

    /**
     * Reads only channel rows; the parse normally stops through DoneChannels at the first
     * programme, while Refused and NotAGuide still propagate.
     */
    fun parseChannels(input: InputStream): List<XmltvChannel> {
        val handler = ChannelHandler()
        val parser = newSaxParser()
        try {
            parser.parse(InputSource(TokenBound(checkedPrologue(input))), handler)
        } catch (_: DoneChannels) {
            // Keep the bounded channel list accumulated before the first programme.
        }
        if (!handler.sawRoot) throw NotAGuide()
        return handler.channels
    }

    /**
     * Reads only the channel list. Stops at the first programme;
     * XMLTV lists every channel before them.
     */
    private class ChannelHandler : DefaultHandler() {
        private var depth = 0
        private var inName = false
        private val name = StringBuilder()
        private var nameDone = false
        val channels = ArrayList<XmltvChannel>()
        // Reject repeated identifiers before channel count can amplify strings.
        private val seen = HashSet<String>()
        /**
         * Non-null only while a channel element is open, which also gates reading display-name.
         */
        private var curId: String? = null
        var sawRoot = false
            private set

        override fun startElement(uri: String?, local: String?, qName: String?, a: Attributes?) {
            val n = nodeName(uri, local, qName)
            if (++depth > MAX_DEPTH) throw Refused("nesting over $MAX_DEPTH")
            when {
                depth == 1 -> {
                    if (n != "tv") throw NotAGuide()
                    sawRoot = true
                }
                // Throwing stops the SAX parse at once, so no programme data is read.
                depth == 2 && n == "programme" -> throw DoneChannels()
                depth == 2 && n == "channel" -> {
                    // No length limit is applied to the id here.
                    curId = a?.getValue("id") ?: ""; name.setLength(0); nameDone = false
                }
                depth == 3 && curId != null && !nameDone && n == "display-name" -> inName = true
            }
        }
        override fun characters(ch: CharArray?, s: Int, l: Int) {
            // Text is clamped to MAX_TITLE_CHARS across all chunks of the display-name.
            if (!inName || ch == null || name.length >= MAX_TITLE_CHARS) return
            name.append(ch, s, minOf(l, MAX_TITLE_CHARS - name.length))
        }
        override fun endElement(uri: String?, local: String?, qName: String?) {
            val n = nodeName(uri, local, qName)
            if (inName && depth == 3 && n == "display-name") {
                inName = false; nameDone = true
            }
            if (depth == 2 && n == "channel") {
                // A channel with no id attribute gets an empty id and is skipped.
                val id = curId?.trim() ?: ""
                // Keep at most the channel limit of first-seen identifiers.
                if (!id.isEmpty() && channels.size < MAX_CHANNELS && seen.add(id)) {
                    channels.add(XmltvChannel(id, name.toString().trim()))
                }
                curId = null
            }
            depth--
        }
    }

    /**
     * Non-lenient UTC calendar: an out-of-range field makes timeInMillis throw instead of rolling
     * over, which parseTimestamp turns into null.
     */
    private fun utcCalendar(): GregorianCalendar =
        GregorianCalendar(TimeZone.getTimeZone("UTC")).also { it.isLenient = false }
}
