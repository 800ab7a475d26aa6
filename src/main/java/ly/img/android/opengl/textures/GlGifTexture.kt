/*
 * Shows an animated GIF as a 2D GL texture whose frame is picked by a time in milliseconds.
 * setInputStream decodes the stream and records each frame's start offset and the total length,
 * then rewinds to time zero. setTime maps a time onto those offsets and seeks the decoder, and
 * updateTexture uploads the current frame on the GL thread. A fair read-write lock guards the
 * decoder: replacing and releasing it take the write lock, while seeking and uploading share the
 * read lock.
 */
package ly.img.android.opengl.textures

import android.opengl.GLES20
import android.util.Log
import androidx.annotation.AnyThread
import java.io.InputStream
import java.util.TreeMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlin.concurrent.write
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.utils.ThreadUtils
import pl.droidsonroids.gif.GifOptions
import pl.droidsonroids.gif.GifTexImage2D
import pl.droidsonroids.gif.InputSource

/**
 * Loads the Gif from an InputStream.
 */
open class GlGifTexture : GlTexture(GLES20.GL_TEXTURE_2D), AsyncTextureInterface {

  /**
   * The width of the Gif.
   */
  var textureWidth: Int = 1

  /**
   * The height of the Gif
   */
  var textureHeight: Int = 1
  protected var gifTexture: GifTexImage2D? = null
  /**
   * Maps each frame's start offset in milliseconds to its frame index, so floorKey finds the frame
   * showing at a given offset.
   */
  protected val frameList = TreeMap<Long, Int>()
  protected var completeDuration: Long = 0

  // Locks who are responsible for overall sync
  private val readWriteLock = ReentrantReadWriteLock(true)

  /**
   * Load and replace the gif texture form an InputStream.
   */
  @AnyThread
  fun setInputStream(stream: InputStream) {
    readWriteLock.write {
      val oldTexture = gifTexture
      val gifSource = InputSource.InputStreamSource(stream)
      val option = GifOptions().also {
        it.inIsOpaque = false
        it.inSampleSize = 1
      }
      val _gifTexture = GifTexImage2D(gifSource, option)
      // Slows the decoder's own playback to almost nothing, so the shown frame follows setTime.
      _gifTexture.speed = 0.00001F

      completeDuration = 0L
      frameList.clear()
      // Example: frame durations 100, 50 and 200 give keys 0→0, 100→1, 150→2 and a
      // completeDuration of 350.
      for (index in 0 until _gifTexture.numberOfFrames) {
        frameList[completeDuration] = index
        completeDuration += _gifTexture.getFrameDuration(index)
      }
      textureWidth = _gifTexture.width
      textureHeight = _gifTexture.height
      gifTexture = _gifTexture

      // The old decoder is recycled only after the new one is installed, while readers are still
      // locked out.
      oldTexture?.recycle()
    }

    // Runs after the write lock is released and shows the first frame of the new GIF.
    setTime(0)
  }

  override fun onRelease() {
    super.onRelease()
    readWriteLock.write {
      gifTexture?.recycle()
      gifTexture = null
    }
  }

  override val isExternalTexture: Boolean
    get() = false

  override fun bindTexture(slot: Int): Int {
    return super.bindTexture(slot)
  }

  override fun bindTexture(uniform: Int, slot: Int) {
    return super.bindTexture(uniform, slot)
  }

  override fun onAttach(handle: Int) {}

  /**
   * Set the gif texture to a given time in milliseconds.
   */
  @AnyThread
  fun setTime(time: Long) {
    readWriteLock.readLock().withLock {
      // Wraps the time so the GIF loops. With completeDuration 350, 500 becomes 150 (frame 2) and
      // 720 becomes 20 (frame 0).
      val seekTime = time % completeDuration
      val bestTime = frameList.floorKey(seekTime)
      if (bestTime != null) {
        val bestFrame = frameList[bestTime]
        if (bestFrame != null) {
          try {
            gifTexture?.apply {
              // Seeks only when the frame changes, so repeated calls within one frame skip
              // decoding.
              if (currentFrameIndex != bestFrame) {
                seekToFrame(bestFrame)
              }
            }
          } catch (ex: Exception) {
            ex.printStackTrace()
          }
        }
      }
    }
  }

  override fun updateTexture(): Boolean {
    readWriteLock.readLock().withLock {
      val texture = gifTexture ?: return false
      attach()

      if (textureHandle == -1) {
        Log.e("Texture", "Error loading texture.")
        return false
      }

      // Retries the upload, freeing GL memory whenever it runs out
      var round = 5
      var uploaded = false
      // Makes up to 5 rounds of 10 uploads each. Render memory is freed after every out-of-memory
      // result, with a 1 ms pause between rounds.
      rounds@ while (round-- > 0) {
        var roundTries = 10
        while (roundTries-- > 0) {
          GLES20.glBindTexture(textureTarget, textureHandle)
          texture.glTexImage2D(textureTarget, 0)

          if (GlObject.glIsOutOfMemory()) {
            ThreadUtils.getGlRenderIfExists()?.freeMemory()
          } else {
            uploaded = true
            break@rounds
          }
        }

        Thread.sleep(1)
      }

      if (uploaded) {
        // Marks the texture changed only after an upload succeeds.
        textureChanged()
        return true
      }
    }
    return false
  }
}
