// Stand-in for the Google Mobile Ads SDK's AdRequest (no ad server here): an empty request.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
