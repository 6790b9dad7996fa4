/*
 * Keeps an in-memory list mirrored to one MMKV string. init replaces the list with the stored
 * array. Each mutator rewrites the whole array and then notifies observers. Records are told apart
 * only through idOf, so ids decide what update and delete touch.
 */
package com.garmeza.warrantynote.data.repo

import android.content.Context
import com.google.gson.Gson
import com.tencent.mmkv.MMKV

/**
 * A list of records kept in memory and persisted as one JSON array under [key] in MMKV.
 * Observers run after every change.
 */
open class JsonListStore<T : Any>(
    private val key: String,
    private val arrayType: Class<Array<T>>,
    private val idOf: (T) -> String
) : ObservableStore() {
    private val gson = Gson()
    private val items = mutableListOf<T>()

    /**
     * Call before the other methods. A missing or blank value leaves the store empty, and anything
     * already in memory is dropped.
     */
    fun init(context: Context) {
        val json = MMKV.defaultMMKV().decodeString(key, null)
        items.clear()
        if (!json.isNullOrBlank()) items.addAll(gson.fromJson(json, arrayType))
    }

    /**
     * Returns a copy, so later changes to the store do not alter a list the caller holds.
     */
    fun getAll(): List<T> = items.toList()

    fun findById(id: String): T? = items.firstOrNull { idOf(it) == id }

    fun add(item: T) {
        items.add(item)
        save()
    }

    fun update(item: T) {
        // Only the first record with a matching id is replaced. An unknown id changes nothing and
        // skips saving and notifying.
        val index = items.indexOfFirst { idOf(it) == idOf(item) }
        if (index < 0) return
        items[index] = item
        save()
    }

    fun delete(id: String) {
        // Removes every record with that id, and saves only when something was removed.
        if (items.removeAll { idOf(it) == id }) save()
    }

    fun clearAll() {
        items.clear()
        save()
    }

    private fun save() {
        MMKV.defaultMMKV().encode(key, gson.toJson(items))
        notifyObservers()
    }
}
