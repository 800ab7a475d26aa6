/*
 * stickerConfig can be replaced, and a layer reads it on each load.
 */
package ly.img.android.pesdk.backend.model.state.layer

import ly.img.android.pesdk.backend.decoder.ImageSource

class StickerConfig(val stickerSource: ImageSource)

class ImageStickerLayerSettings(var stickerConfig: StickerConfig)
