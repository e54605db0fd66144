/*
 * Defines four image quality levels with integer codes, their localized labels, and MEDIUM as the
 * default.
 */
package com.lanlalix.reach.library.core.enums

import android.content.Context
import com.lanlalix.reach.library.R
import kotlin.enums.EnumEntries

enum class ImageQualityTypes(val type: Int) {
    ORIGINAL(0),
    LARGE(1),
    MEDIUM(2),
    SMALL(3);

    companion object {
        fun fromInt(value: Int): ImageQualityTypes {
            // Unlike DelayTypes.fromInt there is no fallback: a code outside 0..3 makes first
            // throw NoSuchElementException.
            return ImageQualityTypes.entries.first { it.type == value }
        }

        fun getAllTypes(): EnumEntries<ImageQualityTypes> {
            return ImageQualityTypes.entries
        }

        fun getTypeName(context: Context, type: ImageQualityTypes): String {
            // The when is exhaustive with no else branch, so adding an entry fails compilation
            // until it gets a label here.
            return when (type) {
                ORIGINAL -> context.getString(R.string.image_quality_type_original)
                LARGE -> context.getString(R.string.image_quality_type_large)
                MEDIUM -> context.getString(R.string.image_quality_type_medium)
                SMALL -> context.getString(R.string.image_quality_type_small)
            }
        }

        fun getDefault(): ImageQualityTypes {
            return MEDIUM
        }
    }
}
