/*
 * Supplies the JVM default time zone, read afresh on every invocation.
 */
package com.solrivia.app.data.cloudtv

import java.util.TimeZone

internal object DefaultTimeZone : () -> TimeZone {
    override fun invoke(): TimeZone = TimeZone.getDefault()
}
