/*
 * Wraps one SQLite database opened through SQLiteOpenHelper and runs raw SQL, inserts, deletes,
 * updates and queries on the writable handle kept in mWdb. The companion's share() builds a single
 * instance on first call and also runs onCreate itself; the if-not-exists clauses make repeating
 * it harmless. Query helpers close their cursors through use and return plain Kotlin values.
 */
package com.welnera.comm.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class MSqliteHelper(var context: Context, name: String, version: Int) : SQLiteOpenHelper(context, name, null, version) {
    /**
     * Reading both properties during construction opens the database, so onCreate or onUpgrade run
     * here rather than on the first query.
     */
    private var mRdb: SQLiteDatabase? = readableDatabase//若要调用onOpen()和onCreate()
    private var mWdb: SQLiteDatabase? = writableDatabase//若要调用onCreate()

    override fun close() {
        super.close()
        mRdb?.close()
        mWdb?.close()
    }

    override fun onCreate(db: SQLiteDatabase?) {
        println("直接会调用创建数据库的操作")
        db?.execSQL("create table if not exists l_borrow( addtime integer,userid integer,memo varchar,type varchar,amount real ,balance real);")
        db?.execSQL("create table if not exists t_httpcache( size integer,timestamp integer,fileName varchar,query varchar);")
    }

    fun execSql(sql: String) {
        this.mWdb?.execSQL(sql)
    }

    fun insert(table: String, cv: ContentValues): Int {

        try {
            // Returns the new rowid, or -1 when the framework reports a failed insert; an
            // exception or a null handle yields 0 instead.
            val row = mWdb?.insert(table, "", cv)
            println("添加结果为${row}" )
            return row?.toInt() ?: 0
        } catch (e: Exception) {
        }
        return 0
    }

    fun delete(table: String, condCols: String, condArgs: Array<String>): Int {
        return mWdb?.delete(table, condCols, condArgs) ?: 0
        //------------------delete\update时调用数据库返回影响的条数
    }

    fun update(table: String, values: ContentValues, condCols: String, condArgs: Array<String>): Int {
        return mWdb?.update(table, values, condCols, condArgs) ?: 0
    }

    fun dropTable(table: String) {
        val sql = "drop table if exists " + table + ";"
        this.mWdb?.execSQL(sql)
    }

    fun select() {
        // Prints each row's oid, name and age from table test; nothing is returned.
        val cursor = this.mWdb?.rawQuery("select oid,name,age from test", null)
        if (cursor == null) {
            return
        }
        cursor.use {
            if (cursor.moveToFirst()) {
                do {
                    val oid = cursor.getInt(0)
                    println(oid)
                    val name = cursor.getString(1)
                    println(name)
                    val age = cursor.getInt(2)
                    println(age)
                } while (cursor.moveToNext())
            }
        }

    }

    /**
     * Returns the first column of the first row as Int, or 0 when there is no row or no handle;
     * e.g. select count(*) over three rows gives 3.
     */
    fun simpleQuery(sql: String): Int {
        val cursor = this.mWdb?.rawQuery(sql, null)
        if(cursor == null) { return 0}
        cursor.use {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0)
            }
        }
        return 0
    }

    /**
     * Builds one list of column strings per row, in cursor order; an empty result or a null handle
     * gives an empty list.
     */
    fun read(sql: String): List<List<String>> {
        val cursor = this.mWdb?.rawQuery(sql, null)
        val ret = mutableListOf<List<String>>()
        if(cursor == null){ return ret}
        cursor.use {
            if (cursor.moveToFirst()) {
                do {
                    val rets = mutableListOf<String>()
                    val ccNum = cursor.columnCount
                    for (i in 0 until ccNum) {
                        val value = cursor.getString(i)
                        rets.add(value)
                    }
                    ret.add(rets)
                } while (cursor.moveToNext())
            }
        }
        return ret
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        println(oldVersion.toString() + "," + newVersion)
    }


    companion object {

        private const val mDbName: String = "yy11"
        private var instance: MSqliteHelper? = null
        /**
         * Later calls return the existing instance and ignore context and version.
         */
        fun share(context: Context, version: Int = 2): MSqliteHelper {
            if (instance == null) {
                instance = MSqliteHelper(context, mDbName, version)
                instance?.onCreate(instance?.mWdb)
            }
            return instance!!
        }
    }
}
