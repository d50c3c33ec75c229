package com.solrivia.app.data.catalog

import com.solrivia.app.data.parental.LibraryHides

// Default hides: an empty LibraryHides, which hides nothing.
internal fun emptyLibraryHides() = LibraryHides()
