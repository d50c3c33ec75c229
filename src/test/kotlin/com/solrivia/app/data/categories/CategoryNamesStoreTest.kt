/*
 * Checks CategoryNamesStore renames. The new name is trimmed and inner runs of spaces are
 * collapsed, the rename applies only to the same account, kind and category id, and renaming back
 * to the original removes the custom entry.
 */
package com.solrivia.app.data.categories

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A live category shows under the viewer's name until renamed back. */
@RunWith(RobolectricTestRunner::class)
class CategoryNamesStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = CategoryNamesStore(context, Json { ignoreUnknownKeys = true })

    @Test
    fun renameShowsTheNewNameAndRenamingBackClearsIt() = runBlocking {
        store.rename("acc", CategoryKind.LIVE, "12", "  My   Sports ", original = "Sports")
        val names = store.names.first()
        assertEquals("My Sports", names.display("acc", CategoryKind.LIVE, "12", "Sports"))
        // The same account and id under CategoryKind.VOD keeps the panel name, so a rename is
        // scoped by kind.
        assertEquals("Sports", names.display("acc", CategoryKind.VOD, "12", "Sports"))
        // Renaming to the original name clears the entry, so custom returns null rather than the
        // original.
        store.rename("acc", CategoryKind.LIVE, "12", "Sports", original = "Sports")
        assertNull(store.names.first().custom("acc", CategoryKind.LIVE, "12"))
    }
}
