package com.welnera.comm.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory

class Thumb @JvmOverloads constructor(
    private val maxSize: Int = 100
) {
    private val options: BitmapFactory.Options
    private lateinit var mBmp: Bitmap
    init {
        options = BitmapFactory.Options()
    }
    fun start(filePath: String): Bitmap {
        mBmp = BitmapFactory.decodeFile(filePath)
        return genThumb()
    }
    fun start(bmp: Bitmap): Bitmap {
        mBmp = bmp; return genThumb()
    }
    // 生成缩略图
    private fun genThumb(): Bitmap {
        // Ratio is long side over maxSize: 400x200 with maxSize 100 gives 4, so the thumb is
        // 100x50.
        val ratio = genRatio()
        val newH = mBmp.height / ratio
        val newW = mBmp.width / ratio
        val thumb = Bitmap.createScaledBitmap(mBmp, newW.toInt(), newH.toInt(), true)
        // The source is recycled even when passed to start(bmp), so callers must not use it
        // afterwards, unless no scaling was needed and the thumb is the source itself.
        if (thumb !== mBmp) mBmp.recycle()
        return thumb
    }
    private fun genRatio(): Float {
        val w = mBmp.width
        val h = mBmp.height
        // 不需缩放
        if (w <= maxSize && h <= maxSize) return 1f
        // 按长边缩放到 maxSize
        val longSide = if (h > w) h else w
        return longSide / maxSize.toFloat()
    }
}
