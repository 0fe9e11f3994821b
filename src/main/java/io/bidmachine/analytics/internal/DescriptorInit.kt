package io.bidmachine.analytics.internal

internal object DescriptorInit {
    // The interface token, taken from the interface's qualified name as binder interfaces do.
    val descriptor: String = AnalyticsService::class.java.name
}
