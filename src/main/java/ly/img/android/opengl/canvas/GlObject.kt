/*
 * Base for GL resources: release runs the subclass's onRelease, and glIsOutOfMemory reads, and so
 * clears, the GL error flag.
 */
package ly.img.android.opengl.canvas

import android.opengl.GLES20

abstract class GlObject {

  // Frees the GL resources, on the GL thread.
  fun release() = onRelease()

  protected abstract fun onRelease()

  companion object {
    @JvmStatic
    fun glIsOutOfMemory() = GLES20.glGetError() == GLES20.GL_OUT_OF_MEMORY
  }
}
