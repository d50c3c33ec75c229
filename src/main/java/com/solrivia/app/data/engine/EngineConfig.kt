package com.solrivia.app.data.engine

/**
 * Playback engine settings: the account-wide default engine, per-channel
 * engine choices and the per-channel [AutoMemory] entries.
 */
data class EngineConfig(
  val accountDefault: String = "auto",
  val channels: Map<String, String> = emptyMap(),
  val auto: Map<String, AutoMemory> = emptyMap(),
)
