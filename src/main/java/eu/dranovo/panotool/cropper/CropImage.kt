/*
 * Carries the outcome of a crop between components as a Parcelable: the source and written uris, a
 * possible exception, and the crop's geometry, rotation and sample size.
 */
package eu.dranovo.panotool.cropper

import android.graphics.Rect
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

object CropImage {

    /**
     * Crop result put into the result intent of CropActivity.
     */
    class ActivityResult(
            val originalUri: Uri?,
            val uri: Uri?,
            val error: Exception?,
            val cropPoints: FloatArray?,
            val cropRect: Rect?,
            val rotation: Int,
            val wholeImageRect: Rect?,
            val sampleSize: Int) : Parcelable {

        /**
         * Write order must match the read order in createFromParcel exactly; a parcel holds no
         * field names, so a swap silently reads wrong values.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(originalUri, flags)
            dest.writeParcelable(uri, flags)
            // A null error is written too and read back as null.
            dest.writeSerializable(error)
            // A null array is read back by createFloatArray as null.
            dest.writeFloatArray(cropPoints)
            dest.writeParcelable(cropRect, flags)
            dest.writeInt(rotation)
            dest.writeParcelable(wholeImageRect, flags)
            dest.writeInt(sampleSize)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ActivityResult> = object : Parcelable.Creator<ActivityResult> {
                @Suppress("DEPRECATION")
                override fun createFromParcel(source: Parcel): ActivityResult {
                    // readParcelable needs a class loader to rebuild Uri and Rect.
                    val uriLoader = Uri::class.java.classLoader
                    val rectLoader = Rect::class.java.classLoader
                    return ActivityResult(
                            source.readParcelable(uriLoader),
                            source.readParcelable(uriLoader),
                            source.readSerializable() as Exception?,
                            source.createFloatArray(),
                            source.readParcelable(rectLoader),
                            source.readInt(),
                            source.readParcelable(rectLoader),
                            source.readInt())
                }

                override fun newArray(size: Int): Array<ActivityResult?> = arrayOfNulls(size)
            }
        }
    }
}
