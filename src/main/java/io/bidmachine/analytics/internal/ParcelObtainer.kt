package io.bidmachine.analytics.internal

import android.os.Parcel

internal object ParcelObtainer {
    fun obtain(): Parcel = Parcel.obtain()
}
