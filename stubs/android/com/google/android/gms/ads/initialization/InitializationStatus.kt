// Stand-in for the Google Mobile Ads SDK's initialisation status (no ad server here): carries nothing.
package com.google.android.gms.ads.initialization

class InitializationStatus
