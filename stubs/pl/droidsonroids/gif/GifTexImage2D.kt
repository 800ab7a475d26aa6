// Stand-in for android-gif-drawable, whose native decoder does not load off Android devices:
// decodes with the JDK's javax.imageio GIF reader and uploads frames with GLES20.
package pl.droidsonroids.gif

import android.opengl.GLES20
import java.awt.image.BufferedImage
import java.io.InputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadata
import javax.imageio.metadata.IIOMetadataNode

class GifOptions {
  var inIsOpaque = false
  var inSampleSize = 1
}

abstract class InputSource(internal val stream: InputStream) {
  class InputStreamSource(stream: InputStream) : InputSource(stream)
}

/**
 * This stub never reads options, and speed is never used, so inSampleSize does not subsample the
 * frames and speed changes nothing. In android-gif-drawable, inSampleSize decodes smaller frames
 * and setSpeed scales the frame timing.
 */
class GifTexImage2D(source: InputSource, options: GifOptions?) {
  private val frames = ArrayList<ByteBuffer>()
  private val delays = ArrayList<Int>()
  val width: Int
  val height: Int
  var speed = 1F
  var currentFrameIndex = 0
    private set

  init {
    val reader = ImageIO.getImageReadersByFormatName("gif").next()
    source.stream.use {
      reader.input = ImageIO.createImageInputStream(it)
      val screen = node(reader.streamMetadata, "LogicalScreenDescriptor")!!
      width = screen.getAttribute("logicalScreenWidth").toInt()
      height = screen.getAttribute("logicalScreenHeight").toInt()
      val canvas = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
      for (index in 0 until reader.getNumImages(true)) {
        val metadata = reader.getImageMetadata(index)
        val place = node(metadata, "ImageDescriptor")!!
        canvas.createGraphics().drawImage(
          reader.read(index), place.getAttribute("imageLeftPosition").toInt(), place.getAttribute("imageTopPosition").toInt(), null
        )
        // in 1/100 s
        delays += (node(metadata, "GraphicControlExtension")?.getAttribute("delayTime")?.toInt() ?: 0) * 10
        // Converted to RGBA once here, so an upload only hands the frame to GL.
        frames += ByteBuffer.allocateDirect(width * height * 4).apply {
          for (argb in canvas.getRGB(0, 0, width, height, null, 0, width)) putInt(argb shl 8 or (argb ushr 24))
          rewind()
        }
      }
    }
  }

  private fun node(metadata: IIOMetadata, name: String) =
    (metadata.getAsTree(metadata.nativeMetadataFormatName) as IIOMetadataNode).getElementsByTagName(name).item(0) as IIOMetadataNode?

  val numberOfFrames get() = frames.size

  fun getFrameDuration(index: Int) = delays[index]

  fun seekToFrame(index: Int) {
    require(index in frames.indices) { "No frame $index" }
    currentFrameIndex = index
  }

  fun glTexImage2D(target: Int, level: Int) = GLES20.glTexImage2D(
    target, level, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frames[currentFrameIndex]
  )

  fun recycle() = frames.clear()
}
