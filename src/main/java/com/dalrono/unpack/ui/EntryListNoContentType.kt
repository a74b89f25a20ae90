package com.dalrono.unpack.ui

// Default content type of an entry row: none.
internal object EntryListNoContentType : (Any) -> Nothing? {
    /**
     * Returns null for every entry, so all rows share one content type.
     */
    override fun invoke(entry: Any): Nothing? = null
}
