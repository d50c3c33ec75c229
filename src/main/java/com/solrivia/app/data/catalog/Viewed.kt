/*
 * Pairs a ContentItem with a Long value; as a data class, equality compares both.
 */
package com.solrivia.app.data.catalog

data class Viewed(val item: ContentItem, val at: Long)
