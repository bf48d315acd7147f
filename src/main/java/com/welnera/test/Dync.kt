/*
 * Adds square, editable, numbered items to a FlowLayout each time the button is pressed. Each item
 * is a RelativeLayout sized from the layout's item width, holding a translucent EditText and a red
 * icon pinned to its top-right corner that deletes it. A DragListener is attached to every item.
 * Numbers come from the companion counter xid, which is shared by every instance of this activity
 * in the process.
 */
package com.welnera.test

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.welnera.comm.R
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.utils.Screen
import com.welnera.lib.view.DragListener
import com.welnera.lib.view.FlowLayout

class Dync : BaseActivity() {
    companion object {
        // Number shown in the next added item
        var xid = 1
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dync)
        findViewById<Button>(R.id.button).setOnClickListener {
            addPic()
        }
        Log.e("dyc", "onCreate");
    }

    override fun onResume() {
        Log.e("dynx", "onResume");
        super.onResume()
    }

    override fun onRestart() {
        super.onRestart()
        Log.e("dynx", "onRestart");
    }

    private fun addPic() {
        val layout = findViewById<FlowLayout>(R.id.ll_outer)

        // Runs before mItemWidth is read, and that value sets both sides of the square item.
        layout.initItemWidth()

        val frame = RelativeLayout(this)
        val sqWidth = layout.mItemWidth
        val params = RelativeLayout.LayoutParams(sqWidth, sqWidth)
        params.setMargins(0, 0, 0, 0)

        frame.layoutParams = params
        frame.background = getDrawable(R.drawable.comm_shape)
        frame.setPadding(0, 0, 0, 0)

        val text = EditText(this)
        // The field is 10 px smaller than the item on each side; for example, an item width of 300
        // gives a 290 x 290 field.
        val edtWidth = sqWidth - 10
        val textParams = LinearLayout.LayoutParams(edtWidth, edtWidth)
        textParams.setMargins(100, 100,0,0)

        text.layoutParams = textParams
        text.setBackgroundColor(Color.argb(120,0,0,0))
        text.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        text.textSize = 16f
        // The current xid is shown and then incremented, so items read 1, 2, 3 and so on; deleting
        // an item never lowers or reuses a number.
        text.setText(xid.toString())
        text.setPadding(5, 5, 5, 5)
        xid++
        frame.addView(text)

        val delIcon = TextView(this)
        val screen = Screen(this@Dync)
        val delWidth = screen.sp2Px(18f)
        val delHeight = screen.sp2Px(18f)
        val delParams = RelativeLayout.LayoutParams(delWidth, delHeight)

        val delFrame = RelativeLayout(this)
        // Spans the full item width so that ALIGN_PARENT_RIGHT on the icon reaches the item's
        // right edge, and the 8 dp top and right padding insets it from the corner.
        val delFrameParams = RelativeLayout.LayoutParams(sqWidth, RelativeLayout.LayoutParams.WRAP_CONTENT)
        delFrame.setPadding(0, screen.dp2Px(8f), screen.dp2Px(8f), 0)
        delFrame.layoutParams = delFrameParams
        delParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        // The typeface is reloaded from assets on every add, and the icon text below is a
        // character from this font.
        val typeface = Typeface.createFromAsset(assets, "fonts/iconfont.ttf")
        delIcon.typeface = typeface
        delIcon.text = "\uE771"
        delIcon.layoutParams = delParams
        delIcon.textSize = 18f
        delIcon.setTextColor(Color.RED)
        delFrame.addView(delIcon)

        frame.addView(delFrame)

        // Delete icon removes the whole item from the flow layout
        delIcon.setOnClickListener { layout.removeView(frame) }

        layout.addView(frame)

        // Attached after the item is in the layout, with the same FlowLayout passed to the
        // listener.
        frame.setOnTouchListener(DragListener(this, layout))
    }
}
