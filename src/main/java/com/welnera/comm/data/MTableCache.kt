/*
 * Keeps every record of one table in memory by record key, shared across instances through sData
 * keyed by table name. The first instance for a table loads all rows, later ones reuse that map,
 * and save writes to the database before updating it.
 */
package com.welnera.comm.data

// cache for a table, all records are kept here by key
class MTableCache<out T: MRecord>(private val initT:()->T) {
    companion object {
        // full table caches, keyed by table name
        var sData: MutableMap<String, MutableMap<String, MRecord>> = mutableMapOf()
    }
    private var mData: MutableMap<String, MRecord> = mutableMapOf()
    private var mTableName: String

    init {
        mTableName = initT().mTable
        if (sData.containsKey(mTableName)) {
            mData = sData[mTableName]!!
        } else {
            loadData()
        }
    }

    fun loadData() {
        val res = MTable(initT).read()
        mData.clear()
        for (r in res) {
            mData[r.key()] = r
        }
        sData[mTableName] = mData
    }

    fun read(key: String): T? {
        // A missing key gives null.
        return mData[key] as? T
    }

    fun save(d: @UnsafeVariance T) {
        d.save()
        mData[d.key()] = d
    }

    fun count(): Int {
        return mData.size
    }
}
