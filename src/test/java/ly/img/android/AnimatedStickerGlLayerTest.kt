/*
 * Runs a sticker layer subclass over test GIF and PNG files, under Robolectric with the GlesShadow
 * fake GL. The tests read uploaded first pixels from GlesShadow.uploads and set the frame time
 * through the shared StateHandler's VideoState. They use ThreadUtils worker jobs to order and wait
 * for background work.
 */
package ly.img.android

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import ly.img.android.opengl.textures.GlGifTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.AnimatedStickerGlLayer
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.layer.*
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ThreadUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlesShadow::class])
class AnimatedStickerGlLayerTest {
  private val stateHandler = StateHandler()

  private fun config(name: String) = StickerConfig(ImageSource(File("src/test/resources/$name")))

  /**
   * draw sets the layer up on its first call, so every layer is ready before a test inspects it.
   */
  private fun layer(settings: ImageStickerLayerSettings) = AnimatedStickerGlLayer(stateHandler, settings).apply { draw(Requested()) }

  private fun layer(name: String) = layer(ImageStickerLayerSettings(config(name)))

  private fun onWorker(id: String, block: () -> Unit) = object : ThreadUtils.ReplaceThreadRunnable(id) {
    override fun run() = block()
  }()

  @Test
  fun gifStickerShowsFrameOfVideoTime() {
    val layer = layer("three.gif")
    assertEquals(4, layer.spriteWidth)
    assertEquals(2, layer.spriteHeight)
    // 120 ms is expected to give the green frame and a negative time the red one, which is the
    // frame GlGifTextureTest sees at 400 ms.
    for ((timeInNano, color) in listOf(120_000_000L to GREEN, -200_000_000L to RED)) {
      stateHandler.getStateModel(VideoState::class.java).resultFramePresentationTimeInNano = timeInNano
      layer.draw(Requested())
      assertEquals(color, GlesShadow.uploads.last())
    }
  }

  @Test
  fun layersRefreshedTogetherBothReload() {
    val settings = List(2) { ImageStickerLayerSettings(config("three.gif")) }
    val layers = settings.map { layer(it) }
    val gate = CountDownLatch(1)
    val done = CountDownLatch(1)
    // The gate job holds the single worker thread, so any work that the refresh calls queue there
    // waits until gate.countDown.
    onWorker("gate") { gate.await() }
    settings.forEach { it.stickerConfig = config("two.gif") }
    layers.forEach { it.refresh() }
    gate.countDown()
    // The worker runs one job at a time in order, so this job completes only after everything
    // queued before it.
    onWorker("done") { done.countDown() }
    assertTrue(done.await(10, TimeUnit.SECONDS))
    // Each layer, not just one of them, must have reloaded two.gif, whose width is 3, where
    // three.gif's width is 4.
    layers.forEach { assertEquals(3, it.spriteWidth) }
  }

  @Test
  fun pngAndMissingGifDrawThroughParentTexture() {
    val png = layer("sticker.png")
    assertFalse(png.glTexture is GlGifTexture)
    assertTrue(png.isInitialTextureRendered)
    assertEquals(7, png.spriteHeight)
    // A file that does not exist should leave no gif texture and no GlGifTexture as glTexture.
    val missing = layer("missing.gif")
    assertNull(missing.gifTexture)
    assertFalse(missing.glTexture is GlGifTexture)
  }
}
