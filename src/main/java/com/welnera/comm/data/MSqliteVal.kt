/*
 * Holds one value as a string, built from a string, int or double and converted back on demand;
 * only setVal marks it changed, not the constructors.
 */
package com.welnera.comm.data

// 当前是string 类型
class MSqliteVal {
    // set once the value is changed through setVal
    private var mChanged = false
    private var mVal = ""

    constructor(v: String) {
        mVal = v
    }
    constructor(v: Int) {
        mVal = v.toString()
    }
    constructor(v: Double) {
        mVal = v.toString()
    }

    fun isChanged(): Boolean { return mChanged }
    fun setVal(v: String) { mVal = v; mChanged = true}
    fun setVal(v: Int) { setVal(v.toString()) }
    fun setVal(v: Double) { setVal(v.toString()) }
    fun asStr(): String {return mVal}
    /**
     * Throws if the text is not a whole number, e.g. "2.5".
     */
    fun asInt(): Int {return mVal.toInt()}
    fun asDouble(): Double {return mVal.toDouble()}
}
