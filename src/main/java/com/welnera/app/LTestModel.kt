/*
 * Record model that passes the l_borrow table name and three column lists to MRecord.
 */
package com.welnera.app

import com.welnera.comm.base.BaseActivity
import com.welnera.comm.data.MRecord

class LTestModel(mAct: BaseActivity) : MRecord(mAct) {
	
	init {
		setDatas("l_borrow", "memo,type", "addTime,userId", "amount,balance")
	}


	
	
}
