/*
 * A string adapter for spinners that draws every item in bold 14sp text colored by
 * spinner_text_color. The collapsed view and the dropdown rows are both built by
 * ArrayAdapter.getView with the simple_spinner_item layout, and both style the same text1
 * TextView. Dropdown rows also get the dark primary background and padding.
 */
package com.torbera.iso2usb

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.torbera.commons.MyApplication

class StyledSpinnerAdapter(
    application: MyApplication,
    items: Array<String>
) : ArrayAdapter<String>(
    application,
    android.R.layout.simple_spinner_item,
    items,
) {
    override fun getDropDownView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // Calls getView instead of the base getDropDownView, so dropdown rows use
        // simple_spinner_item and not a dropdown resource.
        val view = super.getView(
            position,
            convertView,
            parent
        )
        view.findViewById<TextView>(android.R.id.text1).apply {
            setTextColor(
                ContextCompat.getColorStateList(
                    MyApplication.appContext(),
                    R.color.spinner_text_color
                )
            )
            setBackgroundColor(
                ContextCompat.getColor(
                    MyApplication.appContext(),
                    R.color.colorPrimaryDark
                )
            )
            setTypeface(null, Typeface.BOLD)
            textSize = 14f
            // The padding is 30 raw pixels on every side. It is set on the whole row, not only the
            // text.
            view.setPadding(
                30,
                30,
                30,
                30
            )
        }

        return view
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val view = super.getView(
            position,
            convertView,
            parent
        )
        // Styling is applied again on every call because a reused convertView is returned
        // restyled.
        view.findViewById<TextView>(android.R.id.text1).apply {
            setTextColor(
                ContextCompat.getColorStateList(
                    MyApplication.appContext(),
                    R.color.spinner_text_color
                )
            )
            setTypeface(null, Typeface.BOLD)
            textSize = 14f
        }
        return view
    }
}
