/*
 * Shared frame time in nanoseconds; volatile, so other threads see each write.
 */
package ly.img.android.pesdk.backend.model.state

class VideoState {
  // Set by whoever plays or exports the video.
  @Volatile var resultFramePresentationTimeInNano = 0L
}
