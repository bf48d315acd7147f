/*
 * Test screen for SQLite. Its buttons all read the txtInput field. Create database opens a private
 * database and stores it in mDb. Create table recreates a table and remembers its name in mTable.
 * Insert, query and delete then work on that table. Because of this, the database and table
 * buttons must be pressed before the others. The edit button runs initDb, which copies a bundled
 * database file once, guarded by a version number saved in shared preferences.
 */
package com.welnera.comm.test

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.welnera.comm.R
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.utils.UtilFile

class Db : BaseActivity() {
    // 数据库操作对象
    private var mDb : SQLiteDatabase? = null
    // 表名
    private var mTable : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_db)

        findViewById<Button>(R.id.btnCreateDb).setOnClickListener {
            mDb = openOrCreateDatabase(findViewById<EditText>(R.id.txtInput).text.toString(), MODE_PRIVATE, null)
        }

        findViewById<Button>(R.id.btnCreateTable).setOnClickListener {
            mTable = findViewById<EditText>(R.id.txtInput).text.toString()
            // The table is dropped first, so pressing this again with an existing name empties it.
            mDb!!.execSQL("drop table if exists $mTable")
            mDb!!.execSQL("create table if not exists $mTable(id integer primary key,name text)")
        }

        findViewById<Button>(R.id.btnInsert).setOnClickListener {
            val name = findViewById<EditText>(R.id.txtInput).text.toString()
            // The name is bound as a "?" parameter, while the table name is placed into the SQL
            // text itself.
            mDb!!.execSQL("insert into $mTable ( name ) values ( ? )", arrayOf<Any>(name))
        }

        findViewById<Button>(R.id.btnQuery).setOnClickListener {
            val cur = mDb!!.rawQuery("select * from $mTable", null)
            var string = ""
            while (cur.moveToNext()) {
                // Each row becomes "id*name" on its own line, for example "1*tom\n"; an empty
                // table leaves the output field blank.
                string += cur.getString(0) + "*" + cur.getString(1) + "\n"
            }
            cur.close()
            findViewById<EditText>(R.id.txtMult).setText(string)
        }

        findViewById<Button>(R.id.btnDel).setOnClickListener {
            val name = findViewById<EditText>(R.id.txtInput).text.toString()
            mDb!!.execSQL("delete from $mTable where name=?", arrayOf<Any>(name))
        }

        findViewById<Button>(R.id.btnEdit).setOnClickListener {
            initDb()
        }
    }


    /**
     * 初始化数据库
     */
    private fun initDb() {
        val config = getSharedPreferences("init", Context.MODE_PRIVATE)
        // 指示当前数据库版本
        val dbVersion = config.getInt("ver", 0)
        // 支持的数据库版本
        val dbVersionMax = 1
        // On first run the stored version is 0, which is less than 1, so the asset is copied and
        // the version is set to 1; later runs read 1 and skip the copy.
        if (dbVersion < dbVersionMax) {
            // 从 assets 拷贝数据库
            UtilFile(this).copyAssets("databases/welnera.db", "../databases/init.db")
            //  数据库版本记录
            config.edit().apply {
                putInt("ver", dbVersionMax)
                // Inside the apply block, this call resolves to SharedPreferences.Editor.apply,
                // which commits the version asynchronously.
                apply()
            }
        }
    }
}
