package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.opengl.GLES20
import androidx.annotation.AnyThread
import androidx.annotation.Keep
import androidx.annotation.WorkerThread
import ly.img.android.opengl.textures.GlGifTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Gl Layer for Drawing a Gif Sticker on the Screen
 */
@Keep
open class AnimatedStickerGlLayer(stateHandler: StateHandler, settings: ImageStickerLayerSettings) : StickerGlLayer(
  stateHandler,
  settings
) {

  private val videoState by lazy { this.stateHandler.getStateModel(VideoState::class.java) }
  internal var isGif = false

  /**
   * Gl Texture that will glDraw the sticker every frame.
   */
  var gifTexture: GlGifTexture? = null

  /**
   * Maybe this is a gif loaded so give back the gif texture to glDraw.
   */
  open override var glTexture: GlTexture
    get() = (if (isGif) gifTexture else null) ?: super.glTexture
    set(value) {
      super.glTexture = value
    }

  /**
   * Loads the bitmaps and update the layer on new sticker loaded.
   * This will update and needs the OpenGL
   */
  @AnyThread
  @SuppressLint("WrongThread")
  override fun refresh() {
    // Gif and non-gif stickers both go through the task, which falls back to the parent refresh
    // for non-gif stickers.
    loadGifTask()
  }

  /**
   * Starts the Loading of the Bitmaps, updates the layer on new sticker loaded.
   * Call this due the OpenGL rendering thread.
   */
  override fun refreshSync(): Boolean {
    return if (isGif) {
      // Runs the loader on the calling thread instead of handing it off.
      loadGifTask.run()
      true
    } else super.refreshSync()

  }

  /**
   * Save time Test for detecting a Gif.
   */
  internal fun checkType() {
    isGif = settings.stickerConfig.stickerSource.imageFormat == ImageFileFormat.GIF
  }

  override fun glSetup(): Boolean {
    val result = super.glSetup()

    checkType()
    // A gif texture is built only when the parent setup succeeded.
    if (isGif && result) {
      val source = try {
        settings.stickerConfig.stickerSource.rawStream
      } catch (e: Exception) { // can happen that the stream is broken and throw an exception
        e.printStackTrace()
        null
      }
      if (source != null) {
        gifTexture = GlGifTexture().apply {
          setBehave(GLES20.GL_LINEAR)
          setInputStream(source)

          // The sprite takes the gif's own size, so the layer keeps its proportions.
          spriteWidth = textureWidth
          spriteHeight = textureHeight
        }
      } else {
        // The source can not be loaded so fallback to the non gif case
        isGif = false
      }
      // Gif frames come from gifTexture rather than the cache, so loading counts as finished here.
      isCacheLoading = false
      isInitialTextureRendered = true
      return true
    }
    return result
  }

  override fun afterGlSetupDone() {
    if (isGif) {
      refreshSync()
    } else {
      super.afterGlSetupDone()
    }
  }

  private val loadGifTask = object : ThreadUtils.ReplaceThreadRunnable(
    "AnimatedStickerGlLayer" + System.identityHashCode(this@AnimatedStickerGlLayer)
  ) {
    @WorkerThread
    override fun run() {
      checkType()
      val glLayer = this@AnimatedStickerGlLayer
      if (isGif) {
        // Before setup, gifTexture does not exist yet, and glSetup will create it, so nothing is
        // reloaded here.
        if (glLayer.isSetupDone) {
          val gifTex = glLayer.gifTexture
          val stream = try {
            settings.stickerConfig.stickerSource.rawStream
          } catch (e: Exception) { // can happen that the stream is broken and throw a exception
            e.printStackTrace()
            null
          }

          if (stream != null && gifTex != null) {
            gifTex.setInputStream(stream)

            spriteWidth = gifTex.textureWidth
            spriteHeight = gifTex.textureHeight
          } else {
            // The source can not be loaded so fallback to the non gif case
            isGif = false
            // With isGif false, glTexture returns the parent texture, which this refresh loads.
            super@AnimatedStickerGlLayer.refresh()
          }
        }
      } else {
        super@AnimatedStickerGlLayer.refresh()
      }
    }
  }

  /**
   * Look for the time of the parent movie and not for the time of the view.
   *
   * @inheritdoc
   */
  override fun onDrawLayer(requested: Requested) {
    if (isGif) {
      // Clamp negative presentation times to 0
      val seekTimeInNs = videoState.resultFramePresentationTimeInNano.butMin(0)
      // Converts nanoseconds to milliseconds. For example, 1,500,000,000 ns becomes 1500 ms.
      gifTexture?.setTime(seekTimeInNs / 1000000)
    }
    super.onDrawLayer(requested)
  }
}
