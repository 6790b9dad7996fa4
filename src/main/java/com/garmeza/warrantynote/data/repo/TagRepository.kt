/*
 * Holds two string lists, rooms and categories, that the forms and filters read. init loads the
 * built-in lists from resources first, then each saved list, and falls back to the built-ins when
 * a key is empty. Every change writes both lists and notifies observers. The built-ins are kept in
 * separate lists, so isDefaultRoom and isDefaultCategory can tell built-in entries from added ones
 * by name.
 */
package com.garmeza.warrantynote.data.repo

import android.content.Context
import com.garmeza.warrantynote.R
import com.google.gson.Gson
import com.tencent.mmkv.MMKV

/**
 * Rooms and categories offered by the device forms and filters. The defaults come from string
 * arrays; user-added entries follow them. Both lists persist as JSON in MMKV.
 */
object TagRepository : ObservableStore() {

    private const val KEY_ROOMS = "tag_rooms"
    private const val KEY_CATEGORIES = "tag_categories"

    private val gson = Gson()
    private val roomList = mutableListOf<String>()
    private val categoryList = mutableListOf<String>()
    private val defaultRooms = mutableListOf<String>()
    private val defaultCategories = mutableListOf<String>()

    /**
     * Returns a copy. The JvmName keeps this getter from clashing with getRooms on the JVM.
     */
    val rooms: List<String> @JvmName("roomsList") get() = roomList.toList()
    val categories: List<String> @JvmName("categoriesList") get() = categoryList.toList()

    fun init(context: Context) {
        // Defaults must be loaded first, because load falls back to them when nothing is stored.
        loadDefaults(context)
        load(KEY_ROOMS, roomList, defaultRooms)
        load(KEY_CATEGORIES, categoryList, defaultCategories)
    }

    fun getRooms(): List<String> = rooms

    fun getCategories(): List<String> = categories

    /** False when [name] is already listed. */
    fun addRoom(name: String): Boolean = add(roomList, name)

    fun addCategory(name: String): Boolean = add(categoryList, name)

    fun removeRoom(index: Int) = remove(roomList, index)

    fun removeCategory(index: Int) = remove(categoryList, index)

    /**
     * The check is by name, not position. An out-of-range index gives null, which is never in the
     * list, so the result is false.
     */
    fun isDefaultRoom(index: Int): Boolean = roomList.getOrNull(index) in defaultRooms

    fun isDefaultCategory(index: Int): Boolean = categoryList.getOrNull(index) in defaultCategories

    /**
     * Writes the resource defaults over both saved lists, which drops every added entry.
     */
    fun resetToDefaults(context: Context) {
        loadDefaults(context)
        roomList.clear()
        roomList.addAll(defaultRooms)
        categoryList.clear()
        categoryList.addAll(defaultCategories)
        save()
    }

    private fun loadDefaults(context: Context) {
        defaultRooms.clear()
        defaultRooms.addAll(context.resources.getStringArray(R.array.tag_default_rooms))
        defaultCategories.clear()
        defaultCategories.addAll(context.resources.getStringArray(R.array.tag_default_categories))
    }

    private fun load(key: String, into: MutableList<String>, defaults: List<String>) {
        val json = MMKV.defaultMMKV().decodeString(key, null)
        into.clear()
        // A stored empty array "[]" is not blank, so it gives an empty list rather than the
        // defaults.
        into.addAll(if (json.isNullOrBlank()) defaults else gson.fromJson(json, Array<String>::class.java).toList())
    }

    private fun add(list: MutableList<String>, name: String): Boolean {
        // The match is exact. For example, adding 书房 twice returns true and then false.
        if (name in list) return false
        list.add(name)
        save()
        return true
    }

    private fun remove(list: MutableList<String>, index: Int) {
        // An out-of-range index is ignored, with no save and no notification.
        if (index !in list.indices) return
        list.removeAt(index)
        save()
    }

    private fun save() {
        // Both keys are written on every change, whichever list changed.
        MMKV.defaultMMKV().encode(KEY_ROOMS, gson.toJson(roomList))
        MMKV.defaultMMKV().encode(KEY_CATEGORIES, gson.toJson(categoryList))
        notifyObservers()
    }
}
