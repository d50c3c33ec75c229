/*
 * Reads resources through the application Context under Robolectric. R constants are compared with
 * fixed integers, and a string is fetched by its literal id. A drawable must decode to a bitmap,
 * and the raw licence text must carry its title.
 */
package com.solrivia.app

import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The aapt-built resources load under the ids the first commit's R.java gave. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun pinnedIdsResolveToTheAppsResources() {
        assertEquals(2131623973, R.string.app_name)
        assertEquals("SolriVia", context.getString(2131623973))
        // Only the scheme of the manifest URL is checked.
        assertTrue(context.getString(R.string.update_manifest_url).startsWith("https://"))
        assertEquals(2131099781, R.drawable.ic_rail_home)
        assertNotNull(BitmapFactory.decodeResource(context.resources, R.drawable.ic_rail_home))
        val licence = context.resources.openRawResource(R.raw.lgpl_2_1).bufferedReader().readText()
        assertTrue(licence.contains("GNU LESSER GENERAL PUBLIC LICENSE"))
    }
}
