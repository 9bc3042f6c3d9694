/*
 * Saves and reads lists of objects in the default SharedPreferences. Each list is stored as one
 * Gson JSON array under its key. A list written with putListObject can be read back with
 * getListObject and the element class. Each write replaces the whole list stored under that key.
 */
package com.velvanor.downloadly.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.ArrayList

/**
 * Lists of objects kept in the default SharedPreferences as Gson's JSON, one JSON array a list.
 */
class TinyDB(context: Context) {
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val gson = Gson()

    fun <T> getListObject(key: String, mClass: Class<T>): ArrayList<T> {
        val objects = ArrayList<T>()
        // A key that was never written gives an empty list, not null.
        val saved = preferences.getString(key, null) ?: return objects
        // The element class is passed explicitly because T is erased at runtime. Each array
        // element is decoded on its own, so a GSMoreApp list comes back as GSMoreApp objects and
        // not as maps.
        JsonParser().parse(saved).asJsonArray.mapTo(objects) { gson.fromJson(it, mClass) }
        return objects
    }

    fun <T> putListObject(key: String, objects: ArrayList<T>) {
        // apply() updates memory at once and writes to disk in the background. A later
        // getListObject in the same process already sees the new list.
        preferences.edit().putString(key, gson.toJson(objects)).apply()
    }
}
