/*
 * Shows a standard AdMob banner inside Compose by wrapping a classic AdView in AndroidView. The
 * factory sets the size, unit ID and a listener that only logs, then requests an ad, while the
 * modifier keeps a full-width 50 dp slot matching the banner height.
 */
package com.example.ui.components

import android.util.Log
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

@Composable
fun BannerAdView(
    modifier: Modifier = Modifier
) {
    // The factory runs once, when the view enters composition, and there is no update block, so
    // recomposition never reloads the ad.
    AndroidView(
        factory = { context ->
            AdView(context).apply {
                // The AdView needs its size and unit ID set before the loadAd call below.
                setAdSize(AdSize.BANNER)
                
                // AdMob banner unit ID
                adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY"

                adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        Log.d("AdMob", "Ad loaded successfully!")
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        Log.e("AdMob", "Ad failed to load: ${loadAdError.message}, code: ${loadAdError.code}")
                    }
                }

                // Request a fetch for an ad
                loadAd(AdRequest.Builder().build())
            }
        },
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
    )
}
