package com.welnera.comm.data

// just a tool for record from sqlite table
class MTable<out T: MRecord>(private val initT:()->T) {
    /**
     * One record built by initT serves as the template for every query on its table.
     */
    private var mRecord: T = initT()
    // read the records matching the condition
    fun read(cond: String = "", orderBy: String = "", limit: String = ""): List<T> {
        return mRecord.readRecords(initT, cond, orderBy, limit)
    }
    fun count(cond: String = ""): Int {
        return mRecord.count(cond)
    }
    // sqldelete
    fun delete(condCols: String, condArgs: Array<String>): Int {
        return mRecord.deleteCond(condCols, condArgs)
    }

    // get table name
    fun name(): String {
        return mRecord.mTable
    }
}
