/*
 * Styles spinner rows with the same settings as SpinnerAdapter: bold 14sp text and a
 * color-state-list text color, with a dark background and 30-pixel padding added only to dropdown
 * rows. Colors come from the application context each time a row is bound.
 */
package com.torbera.iso2usb

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.torbera.commons.MyApplication

class SpinnerAdapterAlt(app: MyApplication, data: Array<String>) : ArrayAdapter<String>(app,
        android.R.layout.simple_spinner_item, data) {
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Dropdown rows are built through super.getView, so they reuse simple_spinner_item rather
        // than a separate dropdown layout.
        val view = super.getView(position, convertView, parent)
        val textView = view.findViewById<TextView>(android.R.id.text1)
        textView.setTextColor(ContextCompat.getColorStateList(MyApplication.appContext(), R.color.spinner_text_color))
        textView.setBackgroundColor(ContextCompat.getColor(MyApplication.appContext(), R.color.colorPrimaryDark))
        textView.setTypeface(null, Typeface.BOLD)
        textView.setTextSize(14.0f)
        // These are pixel values, not density-independent ones.
        view.setPadding(30, 30, 30, 30)

        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val textView = view.findViewById<TextView>(android.R.id.text1)
        textView.setTextColor(ContextCompat.getColorStateList(MyApplication.appContext(), R.color.spinner_text_color))
        // Setting text size before the typeface gives the same result as the reverse order in
        // SpinnerAdapter.
        textView.setTextSize(14.0f)
        textView.setTypeface(null, Typeface.BOLD)

        return view
    }
}
