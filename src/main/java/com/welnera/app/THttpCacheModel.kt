/*
 * Record model for t_httpcache that passes two column lists to MRecord and uses fileName as its
 * key.
 */
package com.welnera.app

import com.welnera.comm.base.BaseActivity
import com.welnera.comm.data.MRecord

class THttpCacheModel(mAct: BaseActivity) : MRecord(mAct) {

	init {
		setDatas("t_httpcache", "fileName,query", "size,timestamp")
		mKey = "fileName"
	}


}
