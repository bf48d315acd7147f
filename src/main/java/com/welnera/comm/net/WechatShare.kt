/*
 * Shares a web page link to WeChat through its open SDK, either to a chat session or to the
 * timeline. share() first checks that WeChat is installed, then copies title, url, img, type and
 * description from the intent into fields, and the type picks the send method. Each send method
 * builds the message on the calling thread, then fetches the thumbnail on a new background thread
 * before attaching it and sending the single request object held by the instance.
 */
package com.welnera.comm.net

import android.content.Intent
import android.graphics.BitmapFactory

import com.welnera.comm.base.BaseActivity
import com.welnera.comm.data.GlobalData
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WechatShare(private val mAct: BaseActivity) {

	/**
	 * The API is created with the app id stored in GlobalData under "app_wxAppId".
	 */
	private var mApi: IWXAPI = WXAPIFactory.createWXAPI(mAct, GlobalData.get("app_wxAppId"))
	private var mReq: SendMessageToWX.Req = SendMessageToWX.Req()
	private lateinit var mTitle: String
	private lateinit var mUrl: String
	private lateinit var mImg: String
	private lateinit var mType: String
	private lateinit var mDescription: String


	init {
		// The transaction id is set once per instance, so repeated shares from one WechatShare
		// reuse the same id.
		mReq.transaction = System.currentTimeMillis().toString()
	}

	@Throws(java.lang.Exception::class)
	fun share(intent: Intent) {
		// This check runs before any intent extra is read, so a missing app fails with this
		// message even when the extras are incomplete.
		if(!mApi.isWXAppInstalled()) {
			throw Exception("您还没有安装微信，无法使用分享功能")
		}

		genShareData(intent)
		// Only the exact value "session" goes to a chat; any other type, including an empty one,
		// shares to the timeline.
		if(mType == "session") {
			shareSession()
		} else {
			shareTimeLine()
		}
	}

	private fun genShareData(intent: Intent) {
		// Each extra is required: a missing one makes !! throw NullPointerException out of
		// share().
		mTitle = intent.getStringExtra("title")!!
		mUrl = intent.getStringExtra("url")!!
		mImg = intent.getStringExtra("img")!!
		mType = intent.getStringExtra("type")!!
		mDescription = intent.getStringExtra("description")!!
	}

	private fun shareSession() {
		val wxPage = WXWebpageObject()
		wxPage.webpageUrl = mUrl
		val msg = WXMediaMessage(wxPage)
		msg.title = mTitle
		msg.description = mDescription

		Thread {
			val image = genImgByteArray()
			// A failed download or data that is no image leaves the message without a thumb.
			BitmapFactory.decodeByteArray(image, 0, image.size)?.let { msg.setThumbImage(it) }
			mReq.message = msg
			mReq.scene = SendMessageToWX.Req.WXSceneSession
			mApi.sendReq(mReq)
		}.start()
	}

	private fun shareSessionMini() {
		val miniProgram = WXMiniProgramObject()
		miniProgram.webpageUrl = GlobalData.get("app_urlHome") // 兼容低版本的网页链接
		miniProgram.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE// 正式版:0，测试版:1，体验版:2
		miniProgram.userName = GlobalData.get("app_wxAppName") // 小程序原始id
		miniProgram.path = "/pages/web/portal?url=${mUrl}" // 小程序页面路径；对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"


		val msg = WXMediaMessage(miniProgram)
		msg.title = mTitle
		msg.description = mDescription

		Thread {
			// thumbData takes the raw downloaded bytes, unlike the other send methods, which
			// decode them to a bitmap first.
			msg.thumbData = genImgByteArray()
			mReq.message = msg
			mReq.scene = SendMessageToWX.Req.WXSceneSession
			mApi.sendReq(mReq)
		}.start()
	}

	private fun shareTimeLine() {
		val wxPage = WXWebpageObject()
		wxPage.webpageUrl = mUrl
		val msg = WXMediaMessage(wxPage)
		// Title and description are joined with one space, so title "A" and description "B" give
		// the title "A B".
		msg.title = "$mTitle $mDescription"
		msg.description = mDescription

		Thread {
			val image = genImgByteArray()
			// A failed download or data that is no image leaves the message without a thumb.
			BitmapFactory.decodeByteArray(image, 0, image.size)?.let { msg.setThumbImage(it) }
			mReq.message = msg
			mReq.scene = SendMessageToWX.Req.WXSceneTimeline
			mApi.sendReq(mReq)
		}.start()
	}

	private fun genImgByteArray(): ByteArray {
		// Called only from the send methods' background threads, so the fetch never runs on the
		// calling thread.
		val ajax = Ajax(mAct)
		return ajax.getByteArray(mImg)
	}

}
