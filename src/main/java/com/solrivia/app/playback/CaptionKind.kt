package com.solrivia.app.playback

/** The family a caption track belongs to: CEA-608, CEA-708, or anything else. */
enum class CaptionKind {
    CEA608,
    CEA708,
    /**
     * Every track that is neither CEA-608 nor CEA-708 falls here.
     */
    OTHER,
}
