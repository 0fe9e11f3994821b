// Stands in for the analytics service that another app installs: a Binder that reads each request in
// one ApiVersion's layout, as ServiceProxy writes it, and counts the events of each category and action.
package io.bidmachine.analytics.internal

import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import io.bidmachine.analytics.internal.AnalyticsService.ServiceProxy
import io.bidmachine.analytics.internal.AnalyticsService.ServiceProxy.ApiVersion

internal class RemoteAnalyticsService(private val version: ApiVersion) : Binder() {

    private val events = mutableMapOf<Pair<String?, String?>, Int>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        val expected = when (code) {
            version.statusCode -> version.statusValue
            version.requestCode -> version.requestValue
            version.callbackCode -> version.callbackValue
            version.requestWithExtrasCode -> version.requestWithExtrasValue
            else -> return super.onTransact(code, data, reply, flags)
        }
        data.enforceInterface(ServiceProxy.DESCRIPTOR)
        val value = data.readInt()
        if (value != expected) {
            reply?.writeException(IllegalArgumentException("code $code expects value $expected, got $value"))
            return true
        }
        val key = data.readString() to data.readString()
        reply!!.writeNoException()
        if (code == version.statusCode) {
            reply.writeInt(events[key] ?: 0)
            return true
        }
        if (code != version.requestWithExtrasCode) data.readString()
        val entries = Bundle()
        repeat(if (code == version.requestWithExtrasCode) 2 else 1) {
            if (data.readInt() != 0) entries.putAll(Bundle.CREATOR.createFromParcel(data))
        }
        val count = (events[key] ?: 0) + 1
        events[key] = count
        if (entries.isEmpty) {
            reply.writeInt(0)
        } else {
            entries.putInt("count", count)
            reply.writeInt(1)
            entries.writeToParcel(reply, 0)
        }
        return true
    }
}
