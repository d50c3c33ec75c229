/*
 * Serializable record of a stamp, with optional reason, time and group.
 */
package com.solrivia.app.data.engine

import kotlinx.serialization.Serializable

@Serializable
data class AutoMemory(
  val stamp: String,
  val reason: String = "",
  val atMs: Long = 0,
  val group: String? = null,
)
