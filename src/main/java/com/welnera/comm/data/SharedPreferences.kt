/*
 * Wraps a private SharedPreferences file as string maps: reads turn every stored value into its
 * string form, write replaces the whole file, and set changes one key; both writes commit
 * synchronously.
 */
package com.welnera.comm.data

import android.content.Context
import com.welnera.comm.base.BaseActivity

// in case some of data that is not save in MSqlite table

class SharedPreferences(mAct: BaseActivity, mName: String) {
    private val mSp = mAct.getSharedPreferences(mName, Context.MODE_PRIVATE)
    fun read(): MutableMap<String, String> {
        var ret = mutableMapOf<String, String>()
        val data = mSp.getAll()
        for ((k, v) in data ) {
            ret.put(k, v.toString())
        }
        return ret
    }
    /**
     * Scans all entries instead of a direct lookup, so a stored non-string value still comes back
     * through toString.
     */
    fun read(key: String, defaultVal: String = ""): String {
        val data = mSp.getAll()
        for ((k, v) in data ) {
            if (k == key) return v.toString()
        }
        return defaultVal
    }
    fun write(d: Map<String, String>) {// input map<str,str> , replaces everything in the sharepreference
        var edit = mSp.edit()
        edit.clear()
        for ((k, v) in d) {
            edit.putString(k, v)
        }
        edit.commit()
    }
    fun set( k: String, v: String ) {
        var edit = mSp.edit()
        edit.putString(k, v)
        edit.commit()
    }
}
