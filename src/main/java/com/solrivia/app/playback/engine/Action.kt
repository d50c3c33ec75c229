package com.solrivia.app.playback.engine

/** Side effects a reducer step asks the caller to perform. */
sealed class Action {
    /** Arm the no-video timer carrying [armId], to fire after [delayMs]. */
    data class ArmNoVideo(val armId: Int, val delayMs: Long) : Action()
    /**
     * Carries no arm id, so it cancels whichever no-video timer is currently armed.
     */
    object CancelNoVideo : Action()

    /** Arm the opening watchdog carrying [armId]. */
    data class ArmOpening(val armId: Int) : Action()
    object CancelOpening : Action()

    /** Arm the stall watchdog carrying [armId]. */
    data class ArmStall(val armId: Int) : Action()
    object CancelStall : Action()

    object ReportReady : Action()
    object ReportEnded : Action()
    object ReportRendered : Action()
    object ReportTracks : Action()
    /**
     * The only report action with a payload: the failure kind and its message.
     */
    data class ReportFailure(val kind: VlcFailureKind, val message: String) : Action()

    /** Drop every armed watchdog. */
    object CancelAll : Action()
}
