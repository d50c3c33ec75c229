package com.solrivia.app.data.live

import com.solrivia.app.data.accounts.CloudTvAccount
import com.solrivia.app.data.cloudtv.CloudTvCatchupStore
import com.solrivia.app.data.cloudtv.CloudTvClient
import com.solrivia.app.data.cloudtv.CloudTvConfig
import com.solrivia.app.data.cloudtv.CloudTvEpgStore
import com.solrivia.app.data.cloudtv.CloudTvNativeSession
import com.solrivia.app.data.cloudtv.CloudTvRecordings
import com.solrivia.app.data.cloudtv.CtChannel
import com.solrivia.app.data.cloudtv.CtEpgEnvelope
import com.solrivia.app.data.cloudtv.RegisteredDevice
import com.solrivia.app.data.cloudtv.ScreenSlots
import com.solrivia.app.data.cloudtv.holdExtraSlots
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.GuideLoadProgress
import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.json.Json

/**
 * The live channels of one CloudTV account: the product's channel JSON, the day EPG (kept on disk
 * in [epgStore]) with the user's extra XMLTV feeds laid over it, catch-up days (kept in
 * [catchupStore]), Akamai-signed stream URLs, the cloud DVR and the account's device slots.
 *
 * Playing, and every Multi-Screen slot, holds a device lease through the account's
 * [CloudTvNativeSession], so the plan's screen limit surfaces as a
 * [com.solrivia.app.data.cloudtv.DeviceLimitException] from [streamUrl].
 */
class CloudTvLiveSource(
    internal val account: CloudTvAccount,
    private val client: CloudTvClient,
    private val json: Json,
    private val epgStore: CloudTvEpgStore,
    private val catchupStore: CloudTvCatchupStore,
    private val recordings: CloudTvRecordings,
    /** The account's native session ([com.solrivia.app.data.cloudtv.CloudTvSessionRegistry.get]). */
    private val session: suspend () -> CloudTvNativeSession,
    /** Scope the shared loads run in. */
    private val scope: CoroutineScope,
    /** The user's extra XMLTV feeds for this account, or null without any. */
    private val extraEpg: ExtraEpgOverlay? = null,
    private val zone: () -> TimeZone = { TimeZone.getDefault() },
    private val now: () -> Long = { System.currentTimeMillis() },
) : LiveSource {

    /** One day's EPG, keyed by channel id. */
    class EpgSnapshot(val day: String, val programs: Map<Int, List<EpgProgram>>)

    private val config = CloudTvConfig(
        account.cdnBase, account.ims, account.cms, account.crm, account.productId, account.akamaiKey,
    )

    override val displayName: String get() = account.displayName

    @Volatile private var channelsMemo = Memo(scope) { client.channels() }
    private val productMemo = Memo(scope) { client.product() }
    /** Today's EPG load, with the day it is for. */
    @Volatile private var epgMemo: Pair<String, Memo<EpgSnapshot>>? = null

    // ─── Channels ───────────────────────────────────────────────────────

    private suspend fun ctChannels(): List<CtChannel> =
        channelsMemo.get().tv.sortedBy { it.position }.flatMap { it.channels }

    /** The catalogue row of [id] when the channel list is already loaded; never fetches. */
    fun ctChannelIfLoaded(id: Int): CtChannel? =
        channelsMemo.peek()?.tv?.firstNotNullOfOrNull { c -> c.channels.firstOrNull { it.channelId == id } }

    private suspend fun ctChannel(id: Int): CtChannel =
        ctChannels().firstOrNull { it.channelId == id } ?: error("This channel is no longer offered.")

    private fun toStream(c: CtChannel, catchupDays: Int) = XtLiveStream(
        num = c.channelNumber,
        name = c.name,
        streamId = c.channelId,
        streamIcon = config.logoUrl(c.icon),
        categoryId = c.groupId.toString(),
        tvArchive = if (c.hasCatchup) 1 else 0,
        tvArchiveDuration = if (c.hasCatchup) catchupDays else 0,
    )

    /** Catch-up days of the product, 0 when the product document can't be read. */
    private suspend fun productCatchupDays(): Int = runCatching { productMemo.get().catchupDays }.getOrDefault(0)

    override suspend fun categories(): List<XtCategory> =
        channelsMemo.get().tv.sortedBy { it.position }.map { XtCategory(it.id.toString(), it.name) }

    override suspend fun channels(categoryId: String?): List<XtLiveStream> {
        val days = productCatchupDays()
        // The whole list, once read, is what the held search ([cachedSearchIndex]) looks in.
        return ctChannels()
            .filter { categoryId == null || it.groupId.toString() == categoryId }
            .map { toStream(it, days) }
            .also { if (categoryId == null) searchIndex = ChannelSearchIndex.of(it) }
    }

    /** The whole channel list as last read by [channels]; null until then. */
    @Volatile private var searchIndex: ChannelSearchIndex? = null

    override fun cachedSearchIndex(): ChannelSearchIndex? = searchIndex

    override suspend fun channelsByIds(ids: Collection<Int>): List<XtLiveStream> {
        val wanted = ids.toSet()
        return channels(null).filter { it.streamId in wanted }
    }

    override suspend fun refreshStreams() {
        channelsMemo = Memo(scope) { client.channels() }
        // The next search reads the refreshed list.
        searchIndex = null
    }

    // ─── Playback ───────────────────────────────────────────────────────

    /** Leases this box's screen, then signs the channel's URL unless the channel opts out. */
    override suspend fun streamUrl(channel: XtLiveStream): String {
        val c = ctChannel(channel.streamId)
        session().hold()
        return if (c.needsToken) client.signAkamaiUrl(c.streamUrl) else c.streamUrl
    }

    // ─── Guide ──────────────────────────────────────────────────────────

    private fun dayOf(ms: Long): String =
        SimpleDateFormat("dd_MM_yyyy", Locale.US).apply { timeZone = zone() }.format(Date(ms))

    /** The day's EPG from disk, else from the CDN (then stored), earliest programme first. */
    internal suspend fun buildEpg(day: String): EpgSnapshot {
        epgStore.load(day)?.let { return EpgSnapshot(day, it) }
        val byStart = BuildEpgStartComparator()
        val programs = client.epg(day).channels.associate { ch ->
            ch.id to ch.epgdata.map { it.toProgram() }.sortedWith(byStart)
        }
        epgStore.save(day, programs)
        return EpgSnapshot(day, programs)
    }

    /** Today's EPG, loaded once per day. */
    private suspend fun todayEpg(): EpgSnapshot {
        val day = dayOf(now())
        val memo = epgMemo?.takeIf { it.first == day }?.second
            ?: Memo(scope) { epgSnapshotBlock(day) }.also { epgMemo = day to it }
        return memo.get()
    }

    /** The base EPG and the overlay folded into one guide for now. */
    private suspend fun guide(nowMs: Long): CloudTvGuide {
        val base = runCatching { todayEpg().programs }
        return CloudTvGuide.of(
            base.getOrNull(),
            base.exceptionOrNull() as? Exception,
            extraEpg?.state(),
            nowMs,
        )
    }

    override suspend fun shortEpg(streamId: Int, limit: Int): List<EpgProgram> {
        val nowMs = now()
        return guide(nowMs).shortEpg(streamId, limit, nowMs)
    }

    override suspend fun guideEpg(streamId: Int, limit: Int): List<EpgProgram>? {
        val nowMs = now()
        return runCatching { guide(nowMs) }.getOrNull()?.guideEpg(streamId, limit, nowMs)
    }

    override suspend fun nowPlayingTitles(streamIds: List<Int>, nowMs: Long): Map<Int, String> =
        guide(nowMs).titles(streamIds, nowMs)

    override val guideUpdates: Flow<Set<Int>>
        get() = extraEpg?.updates ?: emptyFlow()

    override val guideLoadProgress: Flow<GuideLoadProgress?>
        get() = extraEpg?.progress ?: flowOf(null)

    // ─── Catch-up ───────────────────────────────────────────────────────

    override val supportsCatchup: Boolean get() = true

    override suspend fun catchupDays(): Int = productCatchupDays()

    override suspend fun catchupChannels(): List<XtLiveStream> = channels(null).filter { it.tvArchive == 1 }

    override fun catchupBackMs(channel: XtLiveStream): Long =
        channel.tvArchiveDuration.takeIf { it > 0 }?.let { it * 86_400_000L } ?: super.catchupBackMs(channel)

    /** The day's archive from disk, fetched and stored first when missing. */
    override suspend fun catchupDayPrograms(
        channel: XtLiveStream,
        dayStartMs: Long,
        dayEndMs: Long,
    ): List<EpgProgram> {
        val day = dayOf(dayStartMs)
        if (!catchupStore.has(day)) {
            val map = json.decodeFromString(CtEpgEnvelope.serializer(), client.catchupMap(day))
            catchupStore.save(day, map.channels.asSequence().map { ch -> ch.id to ch.epgdata.map { it.toProgram() } })
        }
        return catchupStore.loadChannel(day, channel.streamId).orEmpty()
            .filter { it.startMs in dayStartMs until dayEndMs }
            .sortedWith(CatchupDayStartComparator())
    }

    /** The channel's catch-up URL with the programme's start and the current time (seconds), signed
     *  like the live URL. */
    override suspend fun catchupUrl(channel: XtLiveStream, program: EpgProgram): String? {
        val c = ctChannel(channel.streamId)
        if (!c.hasCatchup) return null
        session().hold()
        val base = c.urlInteractiveTv
        val url = "$base${if ('?' in base) '&' else '?'}utc=${program.startMs / 1000}&lutc=${now() / 1000}"
        return if (c.needsToken) client.signAkamaiUrl(url) else url
    }

    // ─── Cloud DVR ──────────────────────────────────────────────────────

    override val canRecord: Boolean get() = recordings.canSchedule

    override suspend fun scheduledRecordings(): List<ScheduledRecording> =
        recordings.list().scheduled.map { ScheduledRecording(it.channelId, it.utStart, it.utEnd) }

    override suspend fun scheduleRecording(channel: XtLiveStream, program: EpgProgram): RecordOutcome =
        when (val r = recordings.schedule(channel.streamId, program.title, program.startMs / 1000, program.stopMs / 1000)) {
            CloudTvRecordings.ScheduleResult.Scheduled -> RecordOutcome(true, "Recording scheduled: ${program.title}")
            CloudTvRecordings.ScheduleResult.NotApproved ->
                RecordOutcome(false, "CloudTV did not approve this recording (check your recording space).")
            is CloudTvRecordings.ScheduleResult.Failed -> RecordOutcome(false, r.message)
        }

    // ─── Screens and devices ────────────────────────────────────────────

    override suspend fun multiviewSlots(): ScreenSlots = session().screenSlots()

    override suspend fun holdMultiviewSlots(extra: Int, onGeneration: (Long) -> Unit): Long {
        val s = session()
        return holdExtraSlots(s, s.hold(), onGeneration, extra)
    }

    override suspend fun releaseMultiviewSlots(generation: Long, shouldRelease: () -> Boolean): Boolean =
        session().releaseExtras(generation) { shouldRelease() }

    override suspend fun otherRegisteredDevices(): List<RegisteredDevice> = session().otherDevices()

    override suspend fun removeRegisteredDevice(uuid: String) = session().removeDevice(uuid)

    override suspend fun removeRegisteredDevices(uuids: Collection<String>) {
        val s = session()
        uuids.forEach { s.removeDevice(it) }
    }
}

/** A CDN programme row (unix seconds) as a guide programme. */
private fun com.solrivia.app.data.cloudtv.CtProgram.toProgram() =
    EpgProgram(title = n, description = d, startMs = s * 1000, stopMs = e * 1000)
