// Stand-in for the Google Mobile Ads SDK's AdSize (no ad server here): a banner's size in dp.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}
