package com.solrivia.app.ui.live

import com.solrivia.app.data.cloudtv.DeviceLimitException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector

/**
 * Errors never escape emit, so the collecting flow keeps running after a failed sync.
 */
class SlotSyncCollector(private val model: MultiviewViewModel) : FlowCollector<Int> {
    /**
     * The emitted Int is unused. ensureActive rethrows only when this coroutine itself was
     * cancelled.
     */
    override suspend fun emit(value: Int) {
        // Repair using only the slots that already exist; other failures are ignored.
        try { model.syncSlots(false) }
        catch (e: CancellationException) { currentCoroutineContext().ensureActive() }
        catch (e: DeviceLimitException) {
            // The device limit was hit: renew the slots instead.
            try { model.renewSlots() }
            catch (e: CancellationException) { currentCoroutineContext().ensureActive() }
            catch (e: Exception) { }
        }
        catch (e: Exception) { }
    }
}
