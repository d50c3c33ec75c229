package com.solrivia.app.data.catalog

import kotlinx.serialization.Serializable

/**
 * One Cloud TV section, identified by its account key.
 *
 * @property displayName    Name of the section.
 * @property hasLive        Whether the section offers Live TV.
 * @property hasRecordings  Whether the section offers recordings.
 */
@Serializable
data class CloudTvSection(
    val accountKey: String,
    val displayName: String,
    val hasLive: Boolean,
    val hasRecordings: Boolean,
)
