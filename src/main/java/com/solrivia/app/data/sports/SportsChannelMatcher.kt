package com.solrivia.app.data.sports

import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Ties the sports feed's games to the account's live channels.
 *
 * A game is found on a channel in one of three ways ([Via]): an event channel whose name names
 * the matchup, a channel of one of the game's broadcast networks, or a league "slot" channel
 * ("NBA 05") whose guide lists the game. Names are compared as lower-case word sequences with the
 * picture tags taken out, so "US| ESPN HD" carries ESPN while "ESPN 2" does not.
 *
 * The work is split so the screen can cache the costly part: [vocabulary] and [keep] pick the
 * sports rows out of a full channel read, [prepare] indexes them once per day, and [match] runs
 * again whenever more guide listings have arrived.
 */
object SportsChannelMatcher {

    /** How a channel was tied to a game. */
    enum class Via {
        /** The channel's name names the matchup, as event and PPV channels do. */
        EVENT,

        /** The channel is one of the game's broadcast networks. */
        NETWORK,

        /** A league channel whose guide lists the game. */
        SLOT,
    }

    /** [channel] carries the game; [epgConfirmed] when its guide lists the game at that time. */
    data class Match(
        val channel: XtLiveStream,
        val via: Via,
        val epgConfirmed: Boolean,
    )

    /**
     * [matches] by game id. [networkCandidates] lists, by game id, the stream ids of the game's
     * network channels, best first: their guides confirm or rule them out.
     */
    data class Result(
        val matches: Map<String, Match>,
        val networkCandidates: Map<String, List<Int>>,
    )

    /** The words that make a channel worth keeping for a day: networks, teams and leagues. */
    class Vocabulary internal constructor(internal val terms: Set<String>) {
        // Terms grouped by their first word, so a channel name is only tested against terms that
        // can start at one of its words.
        private val byFirstWord: Map<String, List<String>> = terms.groupBy { it.trim().substringBefore(' ') }

        /** True when every term of [other] is here, so channels kept for this day serve [other] too. */
        fun covers(other: Vocabulary): Boolean = terms.containsAll(other.terms)

        internal fun hits(key: String): Boolean =
            key.trim().split(' ').any { word -> byFirstWord[word]?.any { key.contains(it) } == true }
    }

    /** One channel row with its comparison [key] and picture [quality] (higher is better). */
    class Indexed internal constructor(
        val channel: XtLiveStream,
        internal val key: String,
        val quality: Int,
    )

    /** The day's sports channel rows, indexed once for repeated [match] passes. */
    class Prepared internal constructor(internal val rows: List<Indexed>) {
        val size: Int get() = rows.size
    }

    /** Best picture first, then the lower channel number. */
    private val ORDER: Comparator<Indexed> = ThenByChannelNumber(QualityDescending())

    fun vocabulary(day: SportsDay): Vocabulary {
        val aliases = aliasIndex(day.aliases)
        val terms = HashSet<String>()
        fun add(raw: String) {
            val k = key(raw)
            if (k.trim().length >= MIN_TERM_CHARS) terms += k
        }
        day.games.forEach { g ->
            (g.national + g.networks).forEach { n -> expand(n, aliases).forEach(::add) }
            listOf(g.home, g.away).forEach { t -> if (t.name.isNotBlank()) expand(t.name, aliases).forEach(::add) }
        }
        day.leagues.forEach { l -> terms += leagueTerms(l.id, day.leagues) }
        return Vocabulary(terms)
    }

    /** True when [stream]'s name holds one of [vocab]'s words. */
    fun keep(stream: XtLiveStream, vocab: Vocabulary): Boolean {
        val k = key(stream.name)
        return k.isNotEmpty() && vocab.hits(k)
    }

    fun prepare(rows: List<XtLiveStream>): Prepared =
        Prepared(rows.map { Indexed(it, key(it.name), quality(it.name)) })

    /** The categories named after one of the leagues [ids] ("US| NBA", "NHL Center Ice"). */
    fun leagueCategories(
        categories: List<XtCategory>,
        leagues: List<SportsLeague>,
        ids: Set<String>,
    ): List<XtCategory> {
        val terms = ids.flatMap { leagueTerms(it, leagues) }.toSet()
        if (terms.isEmpty()) return emptyList()
        return categories.filter { c -> key(c.name).let { k -> terms.any { k.contains(it) } } }
    }

    /** Stream ids of the slot channels of [games]' leagues: their guides can confirm a game. */
    fun slotChannels(
        games: List<SportsGame>,
        leagues: List<SportsLeague>,
        prepared: Prepared,
        cats: List<XtCategory>,
    ): Set<Int> =
        games.map { it.league }.distinct()
            .flatMap { slotRows(it, leagues, prepared, cats) }
            .mapTo(LinkedHashSet()) { it.channel.streamId }

    /**
     * Matches every game that isn't over. Per game the first of these wins: an event channel
     * naming the matchup; a network channel whose guide lists the game; a slot channel whose guide
     * lists it; the best network channel whose guide is not known yet (unconfirmed). A network
     * channel whose guide shows something else at kick-off is passed over. [epg] gives a
     * channel's listings by stream id, or null when they haven't been read.
     */
    fun match(
        games: List<SportsGame>,
        leagues: List<SportsLeague>,
        prepared: Prepared,
        cats: List<XtCategory>,
        aliases: Map<String, List<String>>,
        epg: (Int) -> List<EpgProgram>?,
    ): Result {
        val aliasIdx = aliasIndex(aliases)
        val slotsByLeague = HashMap<String, List<Indexed>>()
        val matches = LinkedHashMap<String, Match>()
        val candidates = LinkedHashMap<String, List<Int>>()
        for (g in games) {
            if (g.isOver) continue
            val idents = idents(g, aliasIdx)
            val network = networkRows(g, prepared, aliasIdx)
            candidates[g.id] = network.map { it.channel.streamId }.take(MAX_CANDIDATES)
            val verdicts = network.map { verdict(epg(it.channel.streamId), g, idents) }
            val match = eventMatch(g, idents, leagues, prepared, epg)
                ?: network.indices.firstOrNull { verdicts[it] == Verdict.SHOWS }
                    ?.let { Match(network[it].channel, Via.NETWORK, epgConfirmed = true) }
                ?: slotsByLeague.getOrPut(g.league) { slotRows(g.league, leagues, prepared, cats) }
                    .firstOrNull { verdict(epg(it.channel.streamId), g, idents) == Verdict.SHOWS }
                    ?.let { Match(it.channel, Via.SLOT, epgConfirmed = true) }
                ?: network.indices.firstOrNull { verdicts[it] == Verdict.UNKNOWN }
                    ?.let { Match(network[it].channel, Via.NETWORK, epgConfirmed = false) }
            if (match != null) matches[g.id] = match
        }
        return Result(matches, candidates)
    }

    // ---- matching steps ---------------------------------------------------------------------

    /** What a channel's guide says about a game. */
    private enum class Verdict { SHOWS, OTHER, UNKNOWN }

    /** The words that name each side of a game, or the game itself when it has no teams. */
    private class Idents(val home: List<String>, val away: List<String>, val title: String) {
        val hasTeams: Boolean get() = home.isNotEmpty() && away.isNotEmpty()

        fun mentionedIn(text: String): Boolean =
            if (hasTeams) (home + away).any { text.contains(it) }
            else title.isNotEmpty() && text.contains(title)
    }

    private fun idents(g: SportsGame, aliases: Map<String, List<String>>): Idents =
        Idents(teamIdents(g.home, aliases), teamIdents(g.away, aliases), key(g.name))

    /**
     * A team's full name, short name and nickname. A name that is only the start of the full name
     * (the city, "Los Angeles") is left out: it would also name the city's other teams.
     */
    private fun teamIdents(t: SportsTeam, aliases: Map<String, List<String>>): List<String> {
        val full = key(t.name)
        return (listOf(t.name, t.short, t.nick) + aliases[full].orEmpty())
            .map(::key)
            .filter { it.trim().length >= MIN_IDENT_CHARS }
            .filterNot { it != full && full.startsWith(it) }
            .distinct()
    }

    /**
     * An event channel naming both teams (or, without teams, the game's name) on the game's date.
     * A channel naming another of the day's leagues and not the game's own is left alone: team
     * names repeat across leagues (the Rangers, the Giants).
     */
    private fun eventMatch(
        g: SportsGame,
        idents: Idents,
        leagues: List<SportsLeague>,
        prepared: Prepared,
        epg: (Int) -> List<EpgProgram>?,
    ): Match? {
        val own = leagueTerms(g.league, leagues)
        val others = leagues.filter { it.id != g.league }.flatMap { leagueTerms(it.id, leagues) } - own.toSet()
        val named = prepared.rows.filter { r ->
            val otherLeague = others.any { r.key.contains(it) } && own.none { r.key.contains(it) }
            val byName = if (idents.hasTeams) {
                idents.home.any { r.key.contains(it) } && idents.away.any { r.key.contains(it) }
            } else {
                // A one-word game name is too loose to pick a channel by.
                idents.title.trim().contains(' ') && r.key.contains(idents.title)
            }
            byName && !otherLeague && onGameDate(r.channel.name, g.start)
        }
        val row = named.minWithOrNull(ORDER) ?: return null
        return Match(row.channel, Via.EVENT, verdict(epg(row.channel.streamId), g, idents) == Verdict.SHOWS)
    }

    /** Channels carrying the game's networks: national networks first, each network best first. */
    private fun networkRows(g: SportsGame, prepared: Prepared, aliases: Map<String, List<String>>): List<Indexed> {
        val out = ArrayList<Indexed>()
        val seen = HashSet<Int>()
        (g.national + g.networks).distinctBy(::key).forEach { network ->
            val terms = expand(network, aliases).map(::key).filter { it.trim().length >= MIN_TERM_CHARS }
            prepared.rows.filter { r -> terms.any { carries(r.key, it) } }
                .sortedWith(ORDER)
                .forEach { if (seen.add(it.channel.streamId)) out += it }
        }
        return out
    }

    /**
     * The rows of [leagueId]'s slot channels, best first: every row of a league category, and
     * rows that name the league and carry a number ("NFL Sunday Ticket 04").
     */
    private fun slotRows(
        leagueId: String,
        leagues: List<SportsLeague>,
        prepared: Prepared,
        cats: List<XtCategory>,
    ): List<Indexed> {
        val terms = leagueTerms(leagueId, leagues)
        if (terms.isEmpty()) return emptyList()
        val catIds = cats.filter { c -> key(c.name).let { k -> terms.any { k.contains(it) } } }.map { it.id }.toSet()
        return prepared.rows.filter { r ->
            r.channel.categoryId in catIds || (terms.any { r.key.contains(it) } && NUMBER_WORD.containsMatchIn(r.key))
        }.sortedWith(ORDER)
    }

    /**
     * SHOWS when a listing running at kick-off (or starting up to [LEAD_IN_MS] after it) mentions
     * the game; OTHER when listings cover kick-off but none mentions it; UNKNOWN without listings
     * for that time.
     */
    private fun verdict(programs: List<EpgProgram>?, g: SportsGame, idents: Idents): Verdict {
        if (programs.isNullOrEmpty()) return Verdict.UNKNOWN
        val startMs = g.start * 1000
        val atStart = programs.filter { it.startMs <= startMs + LEAD_IN_MS && it.stopMs > startMs }
        if (atStart.isEmpty()) return Verdict.UNKNOWN
        return if (atStart.any { idents.mentionedIn(key(it.title + " " + it.description)) }) Verdict.SHOWS
        else Verdict.OTHER
    }

    // ---- names ------------------------------------------------------------------------------

    /**
     * [term] occurs in [key] and is not followed by a number, so "espn" is not carried by
     * "espn 2" (a different network) unless the term itself ends in a number.
     */
    private fun carries(key: String, term: String): Boolean {
        var i = key.indexOf(term)
        while (i >= 0) {
            val next = key.substring(i + term.length).substringBefore(' ')
            if (next.isEmpty() || !next.all(Char::isDigit) || term.trim().last().isDigit()) return true
            i = key.indexOf(term, i + 1)
        }
        return false
    }

    /** A league's id and name as comparison keys; the id alone when the feed doesn't list it. */
    private fun leagueTerms(leagueId: String, leagues: List<SportsLeague>): List<String> {
        val name = leagues.firstOrNull { it.id == leagueId }?.name.orEmpty()
        return listOf(leagueId, name).map(::key).filter { it.trim().length >= MIN_TERM_CHARS }.distinct()
    }

    /** The feed's aliases by the key of the name they belong to. */
    private fun aliasIndex(aliases: Map<String, List<String>>): Map<String, List<String>> =
        aliases.entries.groupBy({ key(it.key) }, { it.value }).mapValues { (_, v) -> v.flatten() }

    private fun expand(name: String, aliases: Map<String, List<String>>): List<String> =
        listOf(name) + aliases[key(name)].orEmpty()

    /** True when [name] carries no date, or the date of the game's day (give or take 12 h for time zones). */
    private fun onGameDate(name: String, startSec: Long): Boolean {
        val date = DATE.find(name)?.value ?: return true
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return listOf(-HALF_DAY_MS, 0L, HALF_DAY_MS).any { fmt.format(Date(startSec * 1000 + it)) == date }
    }

    /**
     * Comparison key: accents folded, lower case, picture tags dropped, letters and digits split
     * into separate words ("ESPN2" and "ESPN 2" agree), padded with spaces so a contains test
     * matches whole words. "" for a name with no words.
     */
    internal fun key(raw: String): String {
        val folded = Normalizer.normalize(raw, Normalizer.Form.NFKD).replace(MARKS, "")
            .lowercase(Locale.ROOT).replace("+", " plus ").replace("&", " and ")
        val words = folded.split(NON_WORD)
            .filter { it.isNotEmpty() && it !in PICTURE_TAGS }
            .flatMap { it.split(LETTER_DIGIT) }
            .filter { it.isNotEmpty() }
        return if (words.isEmpty()) "" else words.joinToString(" ", prefix = " ", postfix = " ")
    }

    /** 3 for UHD, 2 for full HD, 1 for HD, 0 when the name doesn't say, -1 for SD. */
    internal fun quality(name: String): Int {
        val words = name.lowercase(Locale.ROOT).split(NON_WORD).toSet()
        return when {
            words.any { it in UHD } -> 3
            words.any { it in FHD } -> 2
            words.any { it in HD } -> 1
            words.any { it in SD } -> -1
            else -> 0
        }
    }

    private val UHD = setOf("4k", "uhd", "2160p")
    private val FHD = setOf("fhd", "1080p", "1080i", "1080")
    private val HD = setOf("hd", "720p", "720")
    private val SD = setOf("sd", "480p", "576p")
    private val PICTURE_TAGS = UHD + FHD + HD + SD + setOf("hevc", "h264", "h265", "hdr", "50fps", "60fps")

    private val MARKS = Regex("\\p{M}+")
    private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")
    private val LETTER_DIGIT = Regex("(?<=\\p{L})(?=\\p{N})|(?<=\\p{N})(?=\\p{L})")
    private val NUMBER_WORD = Regex(" \\d{1,3} ")
    private val DATE = Regex("\\d{4}-\\d{2}-\\d{2}")

    /** Shortest term, without its padding, that may pick channels ("cw", "fs 1"). */
    private const val MIN_TERM_CHARS = 2

    /** Shortest team name that may pick channels or listings. */
    private const val MIN_IDENT_CHARS = 3

    /** Network channels listed per game for guide checks. */
    private const val MAX_CANDIDATES = 8

    /** A listing may start this long after the announced start and still be the game. */
    private const val LEAD_IN_MS = 30 * 60_000L
    private const val HALF_DAY_MS = 12 * 3600_000L
}
