/*
 * Caps the size of the banner container by rewriting the parent's measure specs before FrameLayout
 * measures its children. Neither dimension can exceed the configured pixel limits.
 */
package com.renlarix.sdk

import android.content.Context
import android.widget.FrameLayout

import com.renlarix.sdk.exception.ExceptionHandlingStrategy

internal class SizeLimitedFrameLayout(
    private val banner: RenlaRixBannerAd,
    private val maxAdWidthPx: Int,
    private val maxAdHeightPx: Int,
    context: Context
) : FrameLayout(context) {

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        // Start from the parent's specs so that super.onMeasure still gets usable values if
        // reading them throws.
        var finalWidthMeasureSpec = widthMeasureSpec
        var finalHeightMeasureSpec = heightMeasureSpec

        // With the strategy fixed at LogAndIgnore, any error is logged and measuring goes on.
        val strategy = ExceptionHandlingStrategy.LogAndIgnore
        try {
            val widthSpecMode = MeasureSpec.getMode(widthMeasureSpec)
            val heightSpecMode = MeasureSpec.getMode(heightMeasureSpec)

            val widthSpecSize = MeasureSpec.getSize(widthMeasureSpec)
            val heightSpecSize = MeasureSpec.getSize(heightMeasureSpec)

            // With maxAdWidthPx 320, an AT_MOST 400 spec and an UNSPECIFIED spec both become
            // EXACTLY 320, while AT_MOST 300 passes through unchanged.
            if (widthSpecSize > maxAdWidthPx ||
                widthSpecMode == MeasureSpec.UNSPECIFIED
            ) {
                finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    maxAdWidthPx,
                    MeasureSpec.EXACTLY
                )
            }

            if (heightSpecSize > maxAdHeightPx ||
                heightSpecMode == MeasureSpec.UNSPECIFIED
            ) {
                finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    maxAdHeightPx,
                    MeasureSpec.EXACTLY
                )
            }
        } catch (e: Throwable) {
            when (strategy) {
                ExceptionHandlingStrategy.LogAndIgnore ->
                    StabilityHelper.logException("[Automatically caught]", e)
                ExceptionHandlingStrategy.Ignore -> Unit
            }
        }

        // This runs even after a caught error, so the measured dimension is always set.
        super.onMeasure(finalWidthMeasureSpec, finalHeightMeasureSpec)
    }
}
