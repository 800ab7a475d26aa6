package ly.img.android.pesdk.backend.operator.rox.models

// The render request a renderer hands to the layers.
class Requested
