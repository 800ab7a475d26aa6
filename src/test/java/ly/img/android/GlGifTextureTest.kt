/*
 * Tests GlGifTexture against a Robolectric shadow of GLES20 that records uploads instead of
 * drawing. GlesShadow's counters are static and shared across tests, so a test clears or sets
 * those it reads.
 */
package ly.img.android

import android.opengl.GLES20
import java.nio.Buffer
import java.nio.ByteBuffer
import ly.img.android.opengl.GlRender
import ly.img.android.opengl.textures.GlGifTexture
import ly.img.android.pesdk.utils.ThreadUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20

/**
 * First pixels as the shadow reads them: bytes R, G, B, A from high to low, so 0xFF0000FF is
 * opaque red.
 */
const val RED = 0xFF0000FF.toInt()
const val GREEN = 0x00FF00FF

// Fake GL: hands out texture names, runs out of memory outOfMemory times, records each upload's first pixel.
@Implements(GLES20::class)
class GlesShadow : ShadowGLES20() {
  companion object {
    var outOfMemory = 0
    val uploads = ArrayList<Int>()
    var deleted = 0
    @JvmStatic @Implementation
    fun glDeleteTextures(n: Int, textures: IntArray, offset: Int) { deleted = textures[offset] }

    @JvmStatic @Implementation
    fun glGetError() = if (outOfMemory-- > 0) GLES20.GL_OUT_OF_MEMORY else GLES20.GL_NO_ERROR

    @JvmStatic @Implementation
    fun glTexImage2D(target: Int, level: Int, format: Int, w: Int, h: Int, border: Int, format2: Int, type: Int, pixels: Buffer) {
      // getInt(0) reads the first pixel's four bytes big-endian and leaves the buffer position
      // unchanged.
      uploads += (pixels as ByteBuffer).getInt(0)
    }
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlesShadow::class])
class GlGifTextureTest {
  private val texture = GlGifTexture().apply { setInputStream(javaClass.getResourceAsStream("/three.gif")!!) }

  private fun frameAt(time: Long): Int {
    texture.setTime(time)
    assertTrue(texture.updateTexture())
    return GlesShadow.uploads.last()
  }

  @Test
  fun showsFrameByTimeLoopsAndReplaces() {
    assertEquals(4, texture.textureWidth)
    assertEquals(2, texture.textureHeight)
    assertEquals(GREEN, frameAt(120))
    assertEquals(RED, frameAt(400))
    texture.setInputStream(javaClass.getResourceAsStream("/two.gif")!!)
    assertEquals(3, texture.textureWidth)
    // In RGBA, -1 is opaque white and 0xFF is opaque black, so two.gif shows white at 120 and 160
    // ms and black at 500 ms.
    assertEquals(-1, frameAt(120))
    assertEquals(-1, frameAt(160))
    assertEquals(0xFF, frameAt(500))

    val handle = texture.textureHandle
    texture.release()
    assertEquals(-1, texture.textureHandle)
    // release must delete the same name that attach created.
    assertEquals(handle, GlesShadow.deleted)
  }

  @Test
  fun uploadRetriesWhileOutOfMemory() {
    var freed = 0
    ThreadUtils.setGlRender(object : GlRender {
      override fun freeMemory() { freed++ }
    })
    // 12 errors should give 12 freeMemory calls and 13 uploads, the last after the error flag
    // clears.
    GlesShadow.outOfMemory = 12
    GlesShadow.uploads.clear()
    assertTrue(texture.updateTexture())
    assertEquals(12, freed)
    assertEquals(13, GlesShadow.uploads.size)
    GlesShadow.outOfMemory = 50
    // With 50 errors, the upload should fail after 50 more freeMemory calls, taking freed from 12
    // to 62.
    assertFalse(texture.updateTexture())
    assertEquals(62, freed)
    // The renderer is stored in this thread's ThreadLocal, so it is cleared to keep it from
    // reaching later tests.
    ThreadUtils.setGlRender(null)
  }
}
