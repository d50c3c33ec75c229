package com.solrivia.app.data.sports

import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream

/**
 * Sorts event/PPV live streams into sports using keyword rules on their titles.
 */
object SportsEventClassifier {

    // PPV/event category names are open-ended ("US PPV EVENTS",
    // "NBA PPV Streams", "PPV 01", "Boxing PPV", "ESPN PPV"), so PPV-category
    // detection is keyword-based; a real league inside the name rejects the
    // whole category first.
    private val EVENT_CATEGORY_HINTS = listOf("event", "ppv", "espnplus", "espn plus", "espn+")
    private val LEAGUE_MARKERS = listOf(
        "nfl", "nba", "mlb", "nhl", "ncaa", "wnba", "mls", "milb", "echl", "ufc", "pfl", "bellator",
        "rizin", "ksw", "lfa", "cage warriors",
    )

    /** True when the category holds PPV/event streams rather than live 24/7
     *  channels. A real league in the name ("NBA PPV Cup") rejects it. */
    fun isEventCategory(name: String): Boolean {
        val s = name.lowercase()
        // A plain substring test rather than containsWord, checked before the hints so "NBA PPV"
        // is rejected even though it contains "ppv".
        if (LEAGUE_MARKERS.any { s.contains(it) }) return false
        return EVENT_CATEGORY_HINTS.any { s.contains(it) }
    }

    /** Event categories only, in provider order (stable category order). */
    fun eventCategories(categories: List<XtCategory>): List<XtCategory> =
        categories.filter { isEventCategory(it.name) }

    /**
     * A digit must come before the colon, and [^:]* stops at the first colon, so only the slot tag
     * is removed and a later "NFL:" tag survives.
     */
    private val SLOT_PREFIX = Regex("^(?:events?|espn\\s*\\+|espnplus|ppv)[^:]*\\d\\s*:\\s*", RegexOption.IGNORE_CASE)
    private val LEADING_TIME = Regex("^\\s*\\d{1,2}(:\\d{2})?\\s*[ap]m\\b[\\s.\\-]*", RegexOption.IGNORE_CASE)
    /**
     * Only a parenthesised group that contains a yyyy-mm-dd date at the very end is removed; other
     * parentheses stay.
     */
    private val TRAILING_TIMESTAMP = Regex("\\s*\\([^)]*\\d{4}-\\d{2}-\\d{2}[^)]*\\)\\s*$")

    /** "PPV 141: 11 am. NFL: Eagles vs. Packers (2026-09-07 19:00:00)" →
     *  "NFL: Eagles vs. Packers". Strips the slot prefix, leading start time,
     *  and the trailing parenthesized timestamp. */
    fun cleanTitle(rawName: String): String {
        var s = rawName.trim()
        // Order matters: the slot prefix must go first so the start time sits at the front, where
        // LEADING_TIME is anchored. For example "PPV 141: 11 am. NFL: Eagles vs. Packers (…)"
        // loses "PPV 141: " here, then its trailing timestamp, then "11 am. ".
        s = SLOT_PREFIX.replaceFirst(s, "")
        s = TRAILING_TIMESTAMP.replaceFirst(s, "")
        s = LEADING_TIME.replaceFirst(s, "")
        return s.trim()
    }

    /**
     * Declaration order is the order of groups returned by group().
     */
    enum class Sport(val label: String) {
        RACING("Racing"), BOXING("Boxing"), MMA("MMA"), WRESTLING("Wrestling"),
        SOCCER("Soccer"), FOOTBALL("Football"), BASKETBALL("Basketball"),
        BASEBALL("Baseball"), HOCKEY("Hockey"), TENNIS("Tennis"), GOLF("Golf"),
        RUGBY("Rugby"), VOLLEYBALL("Volleyball"), COLLEGE("College Sports"), OTHER("Other Events"),
    }

    /** Events from the Motorsport source are always racing; otherwise the
     *  league decides, then the event name (with the matchup fallback). */
    fun sportForEvent(league: String, name: String, source: String = ""): Sport {
        if (source.equals("Motorsport", ignoreCase = true)) return Sport.RACING
        // The league is scanned without the matchup fallback, so only the event name can fall back
        // to BOXING.
        return keywordSport(league) ?: keywordSport(name, allowFightFallback = true) ?: Sport.OTHER
    }

    /**
     * Classify a raw event title. Stream titles are often "Tag: Event Title";
     * the tag names the league or fight promotion.
     */
    fun classify(rawName: String): EventChannel? =
        classify(XtLiveStream(streamId = 0, name = rawName, num = 0, categoryId = ""))

    fun classify(channel: XtLiveStream): EventChannel? {
        val line = cleanTitle(channel.name)
        // A bare "PPV 03" has no colon, so SLOT_PREFIX leaves it intact; EMPTY_SLOT catches those
        // rows, and group() drops them through mapNotNull.
        if (line.isEmpty() || EMPTY_SLOT.matches(line)) return null // empty provider rows

        // Tests the raw name because cleanTitle has already stripped the "ESPN…:" slot prefix from
        // line.
        if (channel.name.trimStart().startsWith("ESPN", ignoreCase = true)) {
            val c = line.indexOf(':')
            if (c > 0) {
                val cat = line.substring(0, c).trim()
                val title = line.substring(c + 1).trim().ifEmpty { cat }
                // A sport named by the tag wins over keywords anywhere in the title.
                tagSport(cat)?.let { return EventChannel(channel, it, title) }
                if (looksCollegiate(cat)) {
                    return EventChannel(channel, keywordSport(line) ?: Sport.COLLEGE, title)
                }
            }
            // No matchup fallback here, so an unrecognised ESPN "Team vs Team" stays OTHER.
            return EventChannel(channel, keywordSport(line) ?: Sport.OTHER, line)
        }
        val sport = keywordSport(line, allowFightFallback = true) ?: Sport.OTHER
        return EventChannel(channel, sport, line)
    }

    private val EMPTY_SLOT =
        Regex("^(?:events?|espn\\s*\\+|espnplus|ppv)\\s*\\d+\\s*$", RegexOption.IGNORE_CASE)

    /** Sport from the tag ("NHL" → HOCKEY) or league phrase ("Women's
     *  National Basketball Association" → BASKETBALL); no hit → caller scans. */
    private fun tagSport(tag: String): Sport? = keywordSport(tag)

    private fun looksCollegiate(tag: String): Boolean {
        val t = tag.lowercase()
        if ("conference" in t || t.startsWith("ncaa")) return true
        return COLLEGIATE_LEAGUES.any { it in t }
    }

    data class EventChannel(
        val channel: XtLiveStream,
        val sport: Sport,
        val title: String,
    )

    data class Group(
        val sport: Sport,
        val channels: List<EventChannel>,
    )

    /**
     * Classifies the channels of the event categories and groups them by
     * sport, in Sport order, each group sorted by channel number.
     * Unclassifiable titles stay in OTHER, never hidden.
     */
    fun group(channels: List<XtLiveStream>, categories: List<XtCategory>): List<Group> {
        val ppvIds = eventCategories(categories).map { it.id }.toSet()
        val classified = channels.filter { it.categoryId in ppvIds }.mapNotNull { classify(it) }
        val bySport = classified.groupBy { it.sport }
        /**
         * Sports with no channels are omitted; sortedBy is stable, so equal channel numbers keep
         * provider order.
         */
        return Sport.entries.mapNotNull { s ->
            bySport[s]?.let { Group(s, it.sortedBy { ev -> ev.channel.num }) }
        }
    }

    // ---- keyword rules (order matters) ------------------------------------

    private val MMA_WORDS = listOf(
        "mma", "ufc", "bellator", "rizin", "ksw", "lfa", "cage warriors", "cage fury",
        "pfl", "dwcs", "octagon", "one championship", "one friday fights", "one fc",
        "invicta", "glory", "oktagon", "gamebred", "aca", "fight club rush", "eternal mma",
    )
    private val WRESTLING_WORDS = listOf(
        "wrestling", "wrestlemania", "wwe", "aew", "nxt", "njpw", "roh", "impact wrestling", "lucha",
    )
    private val BOXING_WORDS = listOf(
        "boxing", "prizefighter", "title fight", "heavyweight", "welterweight", "knockout", "bkfc",
    )
    private val RACING_WORDS = listOf(
        "motor sports", "motorsports", "motoamerica",
        "nascar", "indycar", "arca", "formula 1", "formula1", "grand prix", "moto gp", "motogp",
        "supercross", "motocross", "superbike", "xfinity", "truck series", "usac", "imca",
        "hlr", "high limit", "world of outlaws", "outlaw", "sprint", "midget", "silver crown",
        "late model", "modified", "street stock", "hobby stock", "dirt track", "short track",
        "speedway", "raceway", "autodrome", "dragway", "motorplex", "drag racing", "pdra",
        "nhra", "world 100", "race of champions", "rally", "thunder road",
    )
    // Generic racing words, checked only after every other sport.
    private val AMBIGUOUS_RACING_WORDS = listOf("nationals", "shootout", "racing")

    private val SOCCER_WORDS = listOf(
        "soccer", "futbol", "fc", "football club", "premier league", "la liga", "bundesliga", "serie a",
        "mls", "uefa", "champions league", "europa league", "conference league", "racing club",
        "racing louisville", "racing santander",
    )
    private val FOOTBALL_WORDS = listOf(
        "ncaa football", "college football", "football", "cfb", "gridiron", "gameday", "nfl",
    )
    private val BASKETBALL_WORDS = listOf("basketball", "ncaa basketball", "nba", "wnba", "hoops")
    private val BASEBALL_WORDS = listOf("baseball", "mlb", "softball", "world series")
    private val HOCKEY_WORDS = listOf("hockey", "nhl")
    private val TENNIS_WORDS = listOf("tennis", "us open", "wimbledon", "roland garros", "atp", "wta")
    private val GOLF_WORDS = listOf("golf", "pga", "lpga", "liv golf", "ryder cup")
    private val RUGBY_WORDS = listOf("rugby")
    private val VOLLEYBALL_WORDS = listOf("volleyball")
    private val COLLEGIATE_LEAGUES = listOf("ivy league", "patriot league", "summit league", "horizon league")

    /** "Team vs Team" / "Team v Team": a matchup with no league named. */
    private val FIGHT_MATCHUP = Regex("""[\p{L}\p{N}']+\s+vs?\.?\s+[\p{L}\p{N}']+""")

    private fun containsWord(text: String, kw: String): Boolean {
        var i = text.indexOf(kw)
        while (i >= 0) {
            // The keyword must start at a word boundary; the end boundary is
            // enforced only for short keywords (4 characters or fewer).
            val startOk = i == 0 || !text[i - 1].isLetterOrDigit()
            val end = i + kw.length
            // Long keywords may match as prefixes ("sprint" in "sprints"). Short ones must end at
            // a boundary, so "fc" does not hit "fcs".
            val endOk = kw.length > 4 || end >= text.length || !text[end].isLetterOrDigit()
            if (startOk && endOk) return true
            // Resumes after a rejected occurrence so a later standalone occurrence still matches.
            i = text.indexOf(kw, i + 1)
        }
        return false
    }

    private fun any(text: String, words: List<String>): Boolean = words.any { containsWord(text, it) }

    /**
     * The first matching list wins. MMA precedes boxing, so "UFC heavyweight" is MMA. Soccer
     * precedes football, so "football club" is soccer.
     */
    private fun keywordSport(text: String, allowFightFallback: Boolean = false): Sport? {
        val t = text.lowercase()
        if (any(t, MMA_WORDS)) return Sport.MMA
        if (any(t, WRESTLING_WORDS)) return Sport.WRESTLING
        if (any(t, BOXING_WORDS)) return Sport.BOXING
        if (any(t, RACING_WORDS)) return Sport.RACING
        if (any(t, SOCCER_WORDS)) return Sport.SOCCER
        if (any(t, FOOTBALL_WORDS)) return Sport.FOOTBALL
        if (any(t, BASKETBALL_WORDS)) return Sport.BASKETBALL
        if (any(t, BASEBALL_WORDS)) return Sport.BASEBALL
        if (any(t, HOCKEY_WORDS)) return Sport.HOCKEY
        if (any(t, GOLF_WORDS)) return Sport.GOLF
        if (any(t, TENNIS_WORDS)) return Sport.TENNIS
        if (any(t, RUGBY_WORDS)) return Sport.RUGBY
        if (any(t, VOLLEYBALL_WORDS)) return Sport.VOLLEYBALL
        // Checked last so soccer names such as "Racing Club" are claimed by SOCCER_WORDS first.
        if (any(t, AMBIGUOUS_RACING_WORDS)) return Sport.RACING
        // Any "X vs Y" with no sport keyword becomes BOXING, but only when the caller allows it.
        if (allowFightFallback && FIGHT_MATCHUP.containsMatchIn(t)) return Sport.BOXING
        return null
    }
}
