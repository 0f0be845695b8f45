/*
 * Static helpers that cast untyped values to Android platform callback types, construct text and
 * content builders, and forward calls to a GNSS measurements callback; no state is shared, so call
 * order does not matter.
 */
package androidx.core.util

import android.content.ClipData
import android.graphics.ImageDecoder.OnHeaderDecodedListener
import android.location.GnssMeasurementsEvent
import android.location.GnssMeasurementsEvent.Callback
import android.os.OutcomeReceiver
import android.text.PrecomputedText.Params
import android.text.TextPaint
import android.view.ContentInfo
import android.view.ContentInfo.Builder

object HalfKtExternalSyntheticApiModelOutline0 {

    @JvmStatic
    fun castToHeaderDecodedListener(value: Any?): OnHeaderDecodedListener {
        // A null or wrongly typed value throws here instead of yielding null.
        return value as OnHeaderDecodedListener
    }

    @JvmStatic
    fun castToGnssCallback(value: Any?): Callback {
        return value as Callback
    }

    @JvmStatic
    fun castToOutcomeReceiver(value: Any?): OutcomeReceiver<*, *> {
        // Star projections mean the receiver's result and error types go unchecked.
        return value as OutcomeReceiver<*, *>
    }

    @JvmStatic
    fun createParamsBuilder(paint: TextPaint): Params.Builder {
        return Params.Builder(paint)
    }

    @JvmStatic
    fun createContentInfoBuilder(clip: ClipData, source: Int): Builder {
        // The source value goes to the platform builder without validation.
        return Builder(clip, source)
    }

    @JvmStatic
    fun createContentInfoBuilderFrom(info: ContentInfo): Builder {
        return Builder(info)
    }

    @JvmStatic
    fun getGnssCallbackClass(): Class<*> {
        // Returns the class object itself, not an instance.
        return Callback::class.java
    }

    // Intentionally empty.
    @JvmStatic
    fun doNothing() {
    }


    @JvmStatic
    fun invokeOnStatusChanged(callback: Callback, status: Int) {
        // The status is forwarded unchanged to the callback.
        callback.onStatusChanged(status)
    }


    @JvmStatic
    fun invokeOnGnssMeasurementsReceived(callback: Callback, gnssMeasurementsEvent: GnssMeasurementsEvent) {
        // The event is passed through as is.
        callback.onGnssMeasurementsReceived(gnssMeasurementsEvent)
    }
}
