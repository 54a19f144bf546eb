// Stand-in for Google Mobile Ads, which is not served here; see ../Ads.kt.
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}
