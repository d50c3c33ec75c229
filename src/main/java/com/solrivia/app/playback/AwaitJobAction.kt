/*
 * Suspends the calling coroutine until the held job finishes, by joining it.
 */
package com.solrivia.app.playback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class AwaitJobAction(private val job: Job, ) {
    suspend operator fun invoke(scope: CoroutineScope) {
        job.join()
    }
}
