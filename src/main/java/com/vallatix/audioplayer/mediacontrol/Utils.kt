/*
 * Loads a cover image as a Bitmap from either a web URL or a local URI.
 */
package com.vallatix.audioplayer.mediacontrol

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.net.URL

object Utils {
  /**
   * Blocking; call off the main thread. Web covers are fetched over HTTP, others are opened
   * through the content resolver (file://, content://, android.resource://).
   */
  fun loadBitmap(context: Context, url: String, isWeb: Boolean): Bitmap? {
    val input = if (isWeb) {
      URL(url).openStream()
    } else {
      context.contentResolver.openInputStream(Uri.parse(url))
    }
    // use closes the stream even if decoding throws; a null stream or undecodable data gives null.
    return input?.use { BitmapFactory.decodeStream(it) }
  }
}
