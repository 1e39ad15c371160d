// Stand-in for the Google Mobile Ads SDK's banner AdView (no ad server here): a plain box that reads "Ad".
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context) : TextView(context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    private var adSize: AdSize? = null

    init {
        gravity = Gravity.CENTER
        textSize = 16f
        setTextColor(Color.rgb(0x42, 0x42, 0x42))
    }

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    /** With no ad server the load always succeeds: the placeholder shows and the listener hears of it. */
    fun loadAd(request: AdRequest) {
        setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0))
        text = "Ad"
        adListener?.onAdLoaded()
    }
}
