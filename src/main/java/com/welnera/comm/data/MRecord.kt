/*
 * Maps one SQLite row to in-memory MSqliteVal columns keyed by lower-cased name. setDatas must
 * come first, because the table name and the comma-separated INTEGER, TEXT and REAL lists it
 * stores drive the column map, createTable and insert. save inserts when mId is 0, creating the
 * table and retrying once if needed, and otherwise updates only changed columns by oid. read and
 * readRecords load rows back by position.
 */
package com.welnera.comm.data

import android.content.ContentValues
import com.welnera.comm.base.BaseActivity

/*
* sqlite 数据库 ORM
* */
open class MRecord(private val mAct:BaseActivity){
    var mId = 0

    private var mColsInt = ""
    private var mColsDouble = ""    // default 0.0
    private var mColsText = ""
    var mTable = "test"
    /**
     * Always holds oid after genCols; id and rowid lookups are aliased to it.
     */
    private var mCols : MutableMap<String,MSqliteVal> = mutableMapOf()
    var mKey = "id"
    private val mKeyName = "val"

    val mDbh = MSqliteHelper.share(mAct)

    fun key():String{
        return this.str(this.mKey)
    }

    fun createTable(){
        val createTableSql = createTableSql()
        this.mDbh.execSql(createTableSql)
    }

    /**
     * Lower-casing here matches getCol's lookups; e.g. colsInt "Age,Score" creates keys age and
     * score, each starting at 0.
     */
    fun setDatas(table:String,colsText:String="",colsInt:String="",colsDouble:String=""){
        this.mTable = table
        this.mColsText = colsText.lowercase()
        this.mColsInt = colsInt.lowercase()
        this.mColsDouble = colsDouble.lowercase()
        this.genCols()
    }

    fun sets(datas:Map<String,Any>){
        for( (key,v) in datas ){
            if(v is Double){
                this.s(key,v)
            }else if(v is Int){
                this.s(key,v)
            }else{
                this.s(key,v.toString())
            }
        }
    }

    fun int(col:String):Int{
        return this.getCol(col)?.asInt() ?: 0
    }

    fun double(col:String):Double{
        return this.getCol(col)?.asDouble() ?: 0.0
    }

    fun str(col:String):String{
        return this.getCol(col)?.asStr() ?: ""
    }

    fun <T>s(k:String, v:T) {
        if( this.getCol(k) == null ){
            System.out.println("没有找到${k}")
            return
        }
        val col = k.lowercase()
        if(v is Double){
            this.mCols[col]?.setVal(v)
        }else if(v is Int){
            this.mCols[col]?.setVal(v)
        }else{
            this.mCols[col]?.setVal(v.toString())
        }
    }

    fun add(col:String,num:Int){
        this.s(col, this.int(col) + num)
    }
    fun add(col:String,num:Double){
        this.s(col, this.double(col) + num)
    }
    /**
     * Int and Double are added to the current value; any other Number type, such as Long, writes 0
     * to the column.
     */
    fun <T:Number>add(col:String,num:T){
        val old:Any = if(num is Int){
            this.int(col) + num
        }else if(num is Double){
            this.double(col) + num
        }else{
            0
        }
        this.s(col,old)
    }

    /**
     * With the default mKey "id", key() returns the row id as text. A missing column is logged and
     * yields null, which int, double and str turn into 0, 0.0 and "".
     */
    private fun getCol(col:String):MSqliteVal?{
        var k = col.lowercase()
        if( k == "id" || k == "rowid" ){
            k = "oid"
        }
        return this.mCols[k] ?: {
            System.out.println("row $k 不存在")
            null
        }()
    }

    private fun genCols(){
        this.initCols("oid", 1)
        this.initCols(this.mColsInt, 0)
        this.initCols(this.mColsText, "")
        this.initCols(this.mColsDouble, "0.0")
    }

    private fun initCols(cols:String,v:String ){
        this.initCols(cols){ MSqliteVal(v) }
    }
    private fun initCols(cols:String,v:Int ){
        this.initCols(cols){ MSqliteVal(v) }
    }
    private fun initCols(cols:String,v:Double ){
        this.initCols(cols){ MSqliteVal(v) }
    }
    /**
     * Splits without trimming, so "a, b" creates the key " b"; empty pieces from a trailing comma
     * are skipped.
     */
    private fun initCols(cols:String,f:()->MSqliteVal ){
        for( c in cols.split(",")){
            if(c.isNotEmpty()){
                this.mCols[c] = f()
            }
        }
    }

    /**
     * For example, setDatas("user","name","age") gives "CREATE TABLE IF NOT EXISTS user (age
     * INTEGER,name  TEXT);"; oid is SQLite's implicit row id.
     */
    private fun createTableSql():String{
        val cs = this.createTableCols()
        return "CREATE TABLE IF NOT EXISTS $mTable ($cs);"
    }

    private fun createTableCols():String{
        val colDefs = ArrayList<String>()

        // 类型 cols
        for (c in this.mColsInt.split(",")){
            if(c.isNotEmpty()){
                colDefs.add(c + "  INTEGER")
            }
        }
        for (c in this.mColsDouble.split(",")){
            if(c.isNotEmpty()){
                colDefs.add(c + "  REAL")
            }
        }
        for (c in this.mColsText.split(",")){
            if(c.isNotEmpty()){
                colDefs.add(c + "  TEXT")
            }
        }

        return colDefs.joinToString(",")
    }

    fun save():Int{
        return if(this.mId == 0){
            this.insert()
            this.mId
        }else{
            this.update()
        }
    }

    // 插入失败时建表后重试一次
    private fun insert(){
        var i=1
        do{
            this.insertIn()
            if(this.mId>0 || i != 1){
                return
            }

            this.createTable()
            i++
        }while(this.mId<=0 && i <= 2)
    }
    /**
     * Every declared column is sent, not just changed ones. oid is left out so SQLite assigns it,
     * and the returned id is copied into the oid value.
     */
    private fun insertIn(){
        val values = ContentValues()

        for (c in this.mColsInt.split(",")){
            if(c.isNotEmpty()){
                values.put(c, this.getCol(c)!!.asInt())
            }
        }
        for (c in this.mColsDouble.split(",")){
            if(c.isNotEmpty()){
                values.put(c, this.getCol(c)!!.asDouble())
            }
        }
        for (c in this.mColsText.split(",")){
            if(c.isNotEmpty()){
                values.put(c, this.getCol(c)!!.asStr())
            }
        }
        print(values)

        this.mId = mDbh.insert(this.mTable, values)
        this.s("oid", this.mId)
    }

    fun delete():Int{
        val wCols = arrayOf(this.mId.toString())
        return this.mDbh.delete(this.mTable,"oid=?",wCols)
    }
    fun deleteCond(condCols:String,condArgs:Array<String>):Int{
        return this.mDbh.delete(this.mTable,condCols,condArgs)
    }

    /**
     * Changed values are all written as text; if none changed, no query runs and 0 is returned.
     */
    private fun update():Int{
        val wCols = arrayOf(this.mId.toString())

        val values = ContentValues()
        for( (k,v) in this.mCols){
            if( v.isChanged() ){
                values.put(k, v.asStr())
            }
        }
        if(values.size() == 0) {
            return 0
        }

        return mDbh.update(this.mTable, values, "oid=?", wCols)
    }

    fun toStr(){
        for( (k,v) in this.mCols){
            print( k + v.isChanged() + "*" + v.asStr() )
        }
    }

    fun dropTable(){
        this.mDbh.dropTable(this.mTable)
    }

    /**
     * Assigns values positionally to the names in cols, replacing each MSqliteVal, then takes mId
     * from oid; datas must not hold more entries than cols names.
     */
    fun initFromArray(datas: List<String>, cols:String){
        val colsArr = cols.split(",")
        for((i,v) in datas.withIndex()){
            val k = colsArr[i]
            this.mCols[k] = MSqliteVal(v)
        }
        this.mId = this.int("oid")
    }

    /**
     * Selects the columns in mCols order, the same order initFromArray assigns them. When no row
     * matches, the record is left unchanged.
     */
    fun read(id:Int) {
        val cols = this.joinCols()
        var sql = "select $cols from " + this.mTable
        sql += " where oid=$id"
        val datas = this.mDbh.read(sql)

        if (datas.isEmpty()) {
            print("没有找到相应的记录")
            return
        }

        this.initFromArray(datas[0],cols )
    }

    fun count(cond:String) :Int{
        var sql = "select count(*) from " + this.mTable
        if( cond != "" ){
            sql += " where " + cond
        }

        return this.mDbh.simpleQuery(sql)
    }

    fun joinCols():String{
        val colsArr = this.mCols.keys
        return colsArr.joinToString (",")
    }

    /**
     * initT supplies a fresh record for each row, and this record is also filled from the first
     * row. An empty result returns an empty list and leaves this record unchanged.
     */
    fun<T:MRecord> readRecords(initT: ()->T ,cond:String="",orderBy:String="",limit:String=""): List<T> {
        val tCols = this.joinCols()
        var sql = "select $tCols from " + this.mTable

        if( cond != "" ){
            sql += " where " + cond + " "
        }
        if( orderBy != "" ){
            sql += " order by " + orderBy + " "
        }
        if( limit != "" ){
            sql += " limit " + limit
        }

        val resultData = ArrayList<T>()
        val datas = this.mDbh.read(sql)
        if (datas.isEmpty()) {
            print("没有找到相应的记录")
        }else{
            for (i in datas.indices){
                val tObj = initT()

                tObj.initFromArray(datas[i], tCols)
                resultData.add(tObj)
            }
            this.initFromArray(datas[0], tCols) // 给自己赋值
        }

        return resultData
    }
}
