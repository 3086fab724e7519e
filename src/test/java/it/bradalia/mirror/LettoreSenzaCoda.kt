package it.bradalia.mirror

import android.media.Image
import android.media.ImageReader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNativeImageReader

/**
 * Robolectric's native ImageReader always has an image to give, so acquireLatestImage never
 * stops asking: here it takes the next one, which holds the last drawing. For tests that run
 * ScreenEncoder and Compositore: @Config(shadows = [LettoreSenzaCoda::class]), native graphics,
 * and frames drawn with lockHardwareCanvas (lockCanvas leaves the image empty there).
 */
@Implements(value = ImageReader::class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class LettoreSenzaCoda : ShadowNativeImageReader() {
    @RealObject private lateinit var lettore: ImageReader

    @Implementation
    protected fun acquireLatestImage(): Image? = lettore.acquireNextImage()
}
