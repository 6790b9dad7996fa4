package com.garmeza.warrantynote.util

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import com.garmeza.warrantynote.R

/** Decorates a tab page: background, promo banner, and room for the status bar. */
object TabDecorBinding {

    fun bindTabImmersive(
        fragment: Fragment,
        view: View,
        bgRes: Int,
        promoId: Int,
        promoImageRes: Int,
        titleRes: Int,
        subtitleRes: Int
    ) {
        view.setBackgroundResource(bgRes)
        view.findViewById<View>(promoId)?.let { promo ->
            promo.findViewById<ImageView>(R.id.iv_tab_promo).setImageResource(promoImageRes)
            promo.findViewById<TextView>(R.id.tv_tab_promo_title).text = fragment.getString(titleRes)
            promo.findViewById<TextView>(R.id.tv_tab_promo_subtitle).text = fragment.getString(subtitleRes)
        }
        // MainActivity draws edge to edge, so the page keeps clear of the status bar itself.
        val top = view.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            v.updatePadding(top = top + insets.getInsets(WindowInsetsCompat.Type.statusBars()).top)
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }
}
