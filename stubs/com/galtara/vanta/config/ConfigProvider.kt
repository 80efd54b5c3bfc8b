/*
 * STAND-IN for the family's config app, which can't be had here: a small working ContentProvider
 * under the authority com.galtara.vanta.config. It keeps each key's value in memory, answers
 * VantaConfig's reads (content://com.galtara.vanta.config/values/KEY, one "value" column) and
 * writes (insert with a "value"), and notifies observers of the key's URI on each change.
 * Tests install it in Robolectric; the app itself never ships it.
 */
package com.galtara.vanta.config

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.util.concurrent.ConcurrentHashMap

class ConfigProvider : ContentProvider() {

    private val values = ConcurrentHashMap<String, String>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf("value")).apply { values[key(uri)]?.let { addRow(arrayOf(it)) } }

    override fun insert(uri: Uri, cv: ContentValues?): Uri? {
        val value = cv?.getAsString("value") ?: return null
        values[key(uri)] = value
        context?.contentResolver?.notifyChange(uri, null)
        return uri
    }

    // VantaConfig neither updates nor deletes.
    override fun update(uri: Uri, cv: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    override fun getType(uri: Uri): String? = null

    private fun key(uri: Uri) = uri.lastPathSegment.orEmpty()
}
