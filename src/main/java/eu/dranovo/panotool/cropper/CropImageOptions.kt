package eu.dranovo.panotool.cropper

import android.graphics.Bitmap
import android.net.Uri

/**
 * Settings CropActivity uses for rotation steps and for the saved crop.
 */
class CropImageOptions {
    var rotationDegrees = 90
    var noOutputImage = false
    var outputUri: Uri? = null
    var outputCompressFormat = Bitmap.CompressFormat.JPEG
    var outputCompressQuality = 90
    var outputRequestWidth = 0
    var outputRequestHeight = 0
    var outputRequestSizeOptions = CropImageView.RequestSizeOptions.NONE
}
