/*
 * Reads and writes the family's shared settings through the config app's content provider
 * (authority com.galtara.vanta.config): one row per key, its text in the "value" column.
 */
package com.galtara.vanta.core

import android.content.ContentValues
import android.content.Context
import android.database.ContentObserver
import android.net.Uri

class VantaConfig(private val context: Context) {

    /** def when the provider holds no value for key. */
    fun get(key: String, def: String): String =
        context.contentResolver.query(uri(key), arrayOf(VALUE), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: def

    /** Throws when the provider refuses the write. */
    fun put(key: String, value: String) {
        val values = ContentValues().apply { put(VALUE, value) }
        checkNotNull(context.contentResolver.insert(uri(key), values)) { "config refused $key" }
    }

    /** Calls onChange on a change to any key; the caller unregisters the returned observer. */
    fun observe(onChange: () -> Unit): ContentObserver {
        val observer = object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) = onChange()
        }
        context.contentResolver.registerContentObserver(ROOT, true, observer)
        return observer
    }

    private fun uri(key: String): Uri = ROOT.buildUpon().appendPath(key).build()

    companion object {
        const val VALUE = "value"
        val ROOT: Uri = Uri.parse("content://com.galtara.vanta.config/values")
    }
}
