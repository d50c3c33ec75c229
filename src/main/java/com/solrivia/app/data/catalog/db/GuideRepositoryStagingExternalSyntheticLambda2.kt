/*
 * Wraps a repository, a staging, a flag and shared mutable holders in a Runnable that passes them
 * to Staging.fetchSpanStep when run. Those holders let fetchSpanStep update values that the
 * creator of this Runnable can then read.
 */
package com.solrivia.app.data.catalog.db

import kotlin.jvm.internal.Ref

/** Runnable that forwards its captured span-fetch state to the staging. */
class GuideRepositoryStagingExternalSyntheticLambda2(
    val repository: GuideRepository,
    val staging: GuideRepository.Staging,
    val intRef: Ref.IntRef,
    val firstObjectRef: Ref.ObjectRef<*>,
    val flag: Boolean,
    val longRef: Ref.LongRef,
    val secondObjectRef: Ref.ObjectRef<*>
) : Runnable {
    override fun run() {
        GuideRepository.Staging.fetchSpanStep(repository, staging, intRef, firstObjectRef, flag, longRef,
                secondObjectRef)
    }
}
