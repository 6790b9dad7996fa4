/*
 * Fills the shared page-header include with an icon, a title and a subtitle from resource ids. A
 * plain function does the work, and a View extension calls it.
 */
package com.garmeza.warrantynote.ui.widget

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garmeza.warrantynote.R

/** Fills the `widget_page_header` include inside [view]: icon, title and subtitle. */
fun applyPageHeader(view: View, iconRes: Int, titleRes: Int, subtitleRes: Int) {
    // A view without the include is left unchanged.
    val header = view.findViewById<View>(R.id.widget_page_header) ?: return
    header.findViewById<ImageView>(R.id.iv_page_header_icon).setImageResource(iconRes)
    header.findViewById<TextView>(R.id.tv_page_header_title).setText(titleRes)
    header.findViewById<TextView>(R.id.tv_page_header_subtitle).setText(subtitleRes)
}

/**
 * Both functions compile to applyPageHeader(View, int, int, int), so the JvmName gives the
 * extension a different JVM name.
 */
@JvmName("applyPageHeaderTo")
fun View.applyPageHeader(iconRes: Int, titleRes: Int, subtitleRes: Int) = applyPageHeader(this, iconRes, titleRes, subtitleRes)
