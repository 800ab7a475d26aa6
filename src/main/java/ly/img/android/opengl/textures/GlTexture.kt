/*
 * Wraps one GL texture name and its sampling setup for subclasses that upload content. attach
 * reads the filter only when it creates the name, so setBehave must come before attach to take
 * effect. attach then passes the name to onAttach. Subclasses call textureChanged after each
 * upload, and release deletes the name so that a later attach makes a new one.
 */
package ly.img.android.opengl.textures

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlObject

abstract class GlTexture(val textureTarget: Int) : GlObject() {

  /**
   * -1 means no GL name is held: attach sets it and onRelease resets it.
   */
  var textureHandle = -1
    private set
  private var filter = GLES20.GL_LINEAR

  open val isExternalTexture = false

  // The minifying filter, used from attach on.
  fun setBehave(filter: Int) {
    this.filter = filter
  }

  fun attach() {
    if (textureHandle != -1) return
    val handles = IntArray(1)
    GLES20.glGenTextures(1, handles, 0)
    // A name of 0 means glGenTextures failed, so the handle stays -1 and the next attach tries
    // again.
    if (handles[0] == 0) return
    textureHandle = handles[0]
    GLES20.glBindTexture(textureTarget, textureHandle)
    GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, filter)
    // Magnification has no mipmap modes, so a mipmap min filter such as GL_LINEAR_MIPMAP_LINEAR
    // gets GL_LINEAR here.
    GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, if (filter == GLES20.GL_NEAREST) filter else GLES20.GL_LINEAR)
    GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    onAttach(textureHandle)
  }

  protected open fun onAttach(handle: Int) {}

  open fun bindTexture(slot: Int): Int {
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + slot)
    GLES20.glBindTexture(textureTarget, textureHandle)
    return slot
  }

  open fun bindTexture(uniform: Int, slot: Int) {
    GLES20.glUniform1i(uniform, bindTexture(slot))
  }

  // Call after new content is uploaded: a mipmap filter gets its levels made anew.
  protected fun textureChanged() {
    if (filter != GLES20.GL_LINEAR && filter != GLES20.GL_NEAREST) {
      GLES20.glBindTexture(textureTarget, textureHandle)
      GLES20.glGenerateMipmap(textureTarget)
    }
  }

  override fun onRelease() {
    if (textureHandle != -1) GLES20.glDeleteTextures(1, intArrayOf(textureHandle), 0)
    textureHandle = -1
  }
}
