/*
 * Builds a Binder client proxy for a remote analytics service, where each call names a category
 * and action and may carry Bundles. Every call obtains a request Parcel that starts with the
 * interface token, then writes a per-version int value and its arguments in a fixed order. It
 * sends the Parcel with that version's transaction code through transact, which recycles the
 * request and returns a reply for the caller to read and recycle. selectVersion turns an installed
 * service version into the ApiVersion whose codes and values the proxy uses.
 */
package io.bidmachine.analytics.internal

import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable

/**
 * Kotlin's default lazy is synchronized, so DescriptorInit.descriptor is computed once, on the
 * first read of DESCRIPTOR.
 */
private val descriptorLazy = lazy(DescriptorInit::descriptor)
/**
 * Arguments follow ApiVersion's field order: statusCode 1, statusValue 25, requestCode 11,
 * requestValue 24, callbackCode 9, callbackValue 6, requestWithExtrasCode 901,
 * requestWithExtrasValue 20.
 */
private val versionBase = AnalyticsService.ServiceProxy.ApiVersion(1, 25, 11, 24, 9, 6, 901, 20)
/**
 * Derived values: statusCode 1, statusValue 17, requestCode 11, requestValue 9, callbackCode 9,
 * callbackValue 6, requestWithExtrasCode 901, requestWithExtrasValue 17.
 * Each later copy changes only the fields it names.
 */
private val version17 = versionBase.copy(statusValue = 17, requestValue = 9, requestWithExtrasValue = 17)
/**
 * Gives statusValue 19 and requestValue 19, while requestWithExtrasValue stays 17.
 */
private val version19 = version17.copy(statusValue = 19, requestValue = 19)
/**
 * From here on requestWithExtrasValue is 20, and requestValue stays 19 until version25.
 */
private val version20 = version19.copy(statusValue = 20, requestWithExtrasValue = 20)
private val version21 = version20.copy(statusValue = 21)
private val version22 = version21.copy(statusValue = 22)
private val version23 = version22.copy(statusValue = 23)
/**
 * Copying with the same statusValue gives a value equal to version23, so both of their version
 * ranges send identical codes.
 */
private val version23Alias = version23.copy(statusValue = 23)
/**
 * All eight fields end up equal to versionBase, so the data class treats Version25 and VersionBase
 * as equal and both send the same codes.
 */
private val version25 = version23Alias.copy(statusValue = 25, requestValue = 24)

internal interface AnalyticsService : IInterface {

    fun getStatus(category: String, action: String): Int

    fun sendRequest(category: String, action: String, data: Bundle): Bundle?

    fun sendCallback(category: String, action: String, data: Bundle): Bundle?

    fun sendRequestWithExtras(category: String, action: String, data: Bundle, extras: Bundle): Bundle?

    class ServiceProxy(private val binder: IBinder, private val proxyVersion: ApiVersion, private val parcelObtainer: () -> Parcel = Parcel::obtain) : AnalyticsService {

        // A leading int of 0 marks a null object, and any other value means the creator's data
        // follows.
        private fun readParcelable(parcel: Parcel, creator: Parcelable.Creator<*>): Parcelable? =
            if (parcel.readInt() == 0) null else creator.createFromParcel(parcel) as Parcelable

        // Writes the non-null marker 1 before the object, so readParcelable on the other side does
        // not return null.
        private fun writeParcelable(parcel: Parcel, parcelable: Parcelable) =
            parcel.writeInt(1).also { parcelable.writeToParcel(parcel, 0) }

        // The interface token must come before any argument, because the service checks it before
        // it reads the rest.
        private fun createRequestParcel(): Parcel =
            parcelObtainer().apply { writeInterfaceToken(DESCRIPTOR) }

        override fun getStatus(category: String, action: String): Int {
            val request = createRequestParcel()
            // The version-specific int is always written first after the token, so it has to match
            // the ApiVersion the service expects.
            request.writeInt(proxyVersion.statusValue)
            request.writeString(category)
            request.writeString(action)
            return transact(proxyVersion.statusCode, request).run {
                readInt().also { recycle() }
            }
        }

        override fun sendRequest(category: String, action: String, data: Bundle): Bundle? {
            val request = createRequestParcel()
            request.writeInt(proxyVersion.requestValue)
            request.writeString(category)
            request.writeString(action)
            // Fills a string slot with null between action and the bundle, whereas
            // sendRequestWithExtras writes its bundles right after action.
            request.writeString(null)
            writeParcelable(request, data)
            return transact(proxyVersion.requestCode, request).run {
                (readParcelable(this, Bundle.CREATOR) as Bundle?).also { recycle() }
            }
        }

        override fun sendCallback(category: String, action: String, data: Bundle): Bundle? {
            val request = createRequestParcel()
            request.writeInt(proxyVersion.callbackValue)
            request.writeString(category)
            request.writeString(action)
            request.writeString(null)
            writeParcelable(request, data)
            return transact(proxyVersion.callbackCode, request).run {
                (readParcelable(this, Bundle.CREATOR) as Bundle?).also { recycle() }
            }
        }

        override fun sendRequestWithExtras(category: String, action: String, data: Bundle, extras: Bundle): Bundle? {
            val request = createRequestParcel()
            request.writeInt(proxyVersion.requestWithExtrasValue)
            request.writeString(category)
            request.writeString(action)
            writeParcelable(request, data)
            writeParcelable(request, extras)
            return transact(proxyVersion.requestWithExtrasCode, request).run {
                (readParcelable(this, Bundle.CREATOR) as Bundle?).also { recycle() }
            }
        }

        override fun asBinder(): IBinder = binder

        // Uses flag 0, so the call is synchronous and the reply can be read on return, and the
        // caller must recycle the returned reply.
        fun transact(code: Int, data: Parcel) = parcelObtainer().apply {
            try {
                binder.transact(code, data, this, 0)
                // Rethrows any exception the remote side wrote into the reply, and it has to run
                // before any result is read.
                readException()
            } catch (e: RuntimeException) {
                // The reply is released here because a caller that gets an exception never
                // receives it.
                recycle()
                throw e
            } finally {
                // The request is recycled on every path, so callers must not touch it after
                // transact.
                data.recycle()
            }
        }

        // Transaction codes and request values used by one version of the remote service.
        data class ApiVersion(val statusCode: Int, val statusValue: Int, val requestCode: Int, val requestValue: Int, val callbackCode: Int, val callbackValue: Int, val requestWithExtrasCode: Int, val requestWithExtrasValue: Int) {
            /**
             * Calls Any.toString, so the printed form shows the class name and hash instead of the
             * eight codes.
             */
            override fun toString(): String = super.toString()
        }

        companion object {
            val DESCRIPTOR: String
                get() = descriptorLazy.value
            val Version17 = version17
            /**
             * Each alias names the same object as the field above it, so adjacent ranges in
             * selectVersion send identical codes.
             */
            val Version17Alias = version17
            val Version19 = version19
            val Version19Alias = version19
            val Version20 = version20
            val Version20Alias = version20
            val Version21 = version21
            val Version22 = version22
            val Version22Alias = version22
            val Version22Alias2 = version22
            val Version23 = version23
            val Version23Alias = version23Alias
            val Version25 = version25
            val VersionBase = versionBase

            // Picks the layout matching the installed service version; newer ones use the base layout.
            fun selectVersion(value: SemanticVersion): ApiVersion = when {
                // Branches are checked top to bottom and the first bound the value falls under
                // wins, so each bound is an exclusive upper limit for its range.
                value < SemanticVersion(5, 1, 0) -> Version17
                value < SemanticVersion(5, 2, 0) -> Version17Alias
                value < SemanticVersion(5, 2, 1) -> Version19
                value < SemanticVersion(6, 0, 0) -> Version19Alias
                value < SemanticVersion(6, 0, 1) -> Version20
                value < SemanticVersion(6, 1, 0) -> Version20Alias
                value < SemanticVersion(6, 2, 0) -> Version21
                value < SemanticVersion(6, 2, 1) -> Version22
                value < SemanticVersion(7, 0, 0) -> Version22Alias
                value < SemanticVersion(7, 1, 0) -> Version22Alias2
                value < SemanticVersion(7, 1, 1) -> Version23
                value < SemanticVersion(7, 2, 0) -> Version23Alias
                // Any version at or past this bound falls to VersionBase, which holds the same
                // values as Version25.
                value < SemanticVersion(8, 0, 1) -> Version25
                else -> VersionBase
            }
        }
    }
}
