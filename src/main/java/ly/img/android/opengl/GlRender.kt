// Stand-in for the editor's GL renderer, which is not part of this project.
package ly.img.android.opengl

/**
 * ThreadUtils keeps one per thread, set by the renderer itself.
 */
interface GlRender {
  // Frees GL memory held for caches.
  fun freeMemory()
}
