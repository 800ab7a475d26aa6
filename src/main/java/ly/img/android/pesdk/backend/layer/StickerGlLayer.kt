/*
 * Draws one sticker image through GL, with loading kept apart from the GL thread. refresh decodes
 * the sticker file into a Bitmap held by the inner ImageTexture. The next draw on the GL thread
 * uploads that Bitmap and binds the texture to slot 0. The first draw also sets up the texture and
 * then calls refreshSync, which loads and uploads in one step. Subclasses may swap glTexture.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLUtils
import java.io.IOException
import ly.img.android.opengl.textures.AsyncTextureInterface
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

// Gl Layer for Drawing a Sticker image on the Screen
open class StickerGlLayer(protected val stateHandler: StateHandler, protected val settings: ImageStickerLayerSettings) {

  private val imageTexture = ImageTexture()
  open var glTexture: GlTexture = imageTexture
  var isSetupDone = false
    private set
  // True while a loaded image waits for its upload.
  var isCacheLoading = false
  var isInitialTextureRendered = false
  var spriteWidth = 0
  var spriteHeight = 0

  // Loads the sticker image, uploaded on the next draw.
  open fun refresh() {
    loadImage()
  }

  // Loads and uploads the sticker image, on the OpenGL rendering thread.
  open fun refreshSync() = loadImage() && imageTexture.updateTexture()

  private fun loadImage(): Boolean {
    val image = try {
      settings.stickerConfig.stickerSource.rawStream.use(BitmapFactory::decodeStream)
    } catch (e: IOException) {
      e.printStackTrace()
      null
    } ?: return false
    isCacheLoading = true
    spriteWidth = image.width
    spriteHeight = image.height
    imageTexture.bitmap = image
    return true
  }

  protected open fun glSetup(): Boolean {
    imageTexture.attach()
    return imageTexture.textureHandle != -1
  }

  protected open fun afterGlSetupDone() {
    refreshSync()
  }

  // A renderer calls this on its GL thread for each frame: sets up once, then draws.
  fun draw(requested: Requested) {
    if (!isSetupDone) {
      isSetupDone = glSetup()
      // Setup failed, so isSetupDone stays false: nothing is drawn now, and the next draw tries
      // again.
      if (!isSetupDone) return
      afterGlSetupDone()
    }
    onDrawLayer(requested)
  }

  // Uploads new content and binds the texture for the renderer's shader.
  protected open fun onDrawLayer(requested: Requested) {
    (glTexture as? AsyncTextureInterface)?.updateTexture()
    glTexture.bindTexture(0)
  }

  private inner class ImageTexture : GlTexture(GLES20.GL_TEXTURE_2D), AsyncTextureInterface {
    /**
     * Written by loadImage on any thread and taken on the GL thread; it is null once uploaded.
     */
    @Volatile var bitmap: Bitmap? = null
    override fun updateTexture(): Boolean {
      // Nothing new since the last upload, so the texture keeps its current content.
      val image = bitmap ?: return false
      attach()
      if (textureHandle == -1) return false
      GLES20.glBindTexture(textureTarget, textureHandle)
      GLUtils.texImage2D(textureTarget, 0, image, 0)
      textureChanged()
      bitmap = null
      isCacheLoading = false
      isInitialTextureRendered = true
      return true
    }
  }
}
