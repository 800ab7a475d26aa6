/*
 * Describes a sticker file: a format guessed from its extension, and a new FileInputStream on each
 * read of rawStream, which the caller must close.
 */
package ly.img.android.pesdk.backend.decoder

import java.io.File
import java.io.FileInputStream

enum class ImageFileFormat { GIF, PNG, JPEG, UNKNOWN }

class ImageSource(val file: File) {
  // By the file's name, known even when the file can't be read.
  val imageFormat get() = ImageFileFormat.values().firstOrNull { it.name == file.extension.uppercase() } ?: ImageFileFormat.UNKNOWN

  val rawStream get() = FileInputStream(file)
}
