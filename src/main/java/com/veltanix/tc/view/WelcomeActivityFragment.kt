/*
 * Base for welcome pages: each subclass passes a layout and a string resource, and onCreateView
 * inflates that layout and fills its textView with the string parsed as HTML.
 */
package com.veltanix.tc.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.veltanix.tc.R

abstract class WelcomeActivityFragment(
    val layout: Int, val text: Int) : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val viewR = inflater.inflate(layout, container, false)
        val textSpanned = HtmlCompat.fromHtml(
            resources.getString(text),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        // The ?. leaves a layout with no textView unchanged instead of throwing.
        viewR.findViewById<TextView>(R.id.textView)?.text = textSpanned
        return viewR
    }

}
