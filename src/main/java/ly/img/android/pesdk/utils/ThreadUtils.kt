/*
 * Keeps a GL renderer per thread and runs keyed jobs on one daemon worker, in submission order. A
 * job whose id is already waiting replaces the waiting one, so only the newest one runs.
 */
package ly.img.android.pesdk.utils

import java.util.concurrent.Executors
import ly.img.android.opengl.GlRender

object ThreadUtils {
  private val glRenders = ThreadLocal<GlRender?>()
  private val waiting = HashMap<String, Runnable>()
  private val worker = Executors.newSingleThreadExecutor { Thread(it, "ThreadUtils worker").apply { isDaemon = true } }

  // A GL renderer hands itself in on its thread, and null when it ends.
  fun setGlRender(render: GlRender?) = glRenders.set(render)

  fun getGlRenderIfExists() = glRenders.get()

  // Runs on the worker when called, replacing a waiting one of the same id.
  abstract class ReplaceThreadRunnable(private val id: String) : Runnable {
    operator fun invoke() {
      synchronized(waiting) {
        // A task for this id is already queued, and it will run this newer runnable instead.
        if (waiting.put(id, this) != null) return
      }
      worker.execute { synchronized(waiting) { waiting.remove(id) }?.run() }
    }
  }
}
