/*
 * Shows the platform date picker or 24-hour time picker, preset to the moment this object was
 * created, and passes the chosen values to the callback.
 */
package com.welnera.comm.utils

import android.app.DatePickerDialog
import android.app.TimePickerDialog

import com.welnera.comm.base.BaseActivity

import java.util.Calendar

class DateUtils(private val mAct: BaseActivity) {
  private val mCalendar = Calendar.getInstance()

  fun date(f: (year: Int, month: Int, day: Int) -> Unit) {
    // month is zero-based as in Calendar, so January arrives as 0.
    DatePickerDialog(mAct, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
      f(year, month, dayOfMonth)
    }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH)).show()
  }

  fun time(f: (h: Int, m: Int) -> Unit) {
    TimePickerDialog(mAct, TimePickerDialog.OnTimeSetListener { _, h, m ->
      f(h, m)
    }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true).show()
  }
}
