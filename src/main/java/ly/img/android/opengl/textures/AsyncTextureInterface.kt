/*
 * Texture whose content arrives off the GL thread; updateTexture returns whether it uploaded new
 * content.
 */
package ly.img.android.opengl.textures

// Content set on any thread, uploaded by updateTexture on the GL thread.
interface AsyncTextureInterface {
  fun updateTexture(): Boolean
}
