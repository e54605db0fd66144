/*
 * Lists the two sending-delay modes with their stored integer codes, and maps codes and lists of
 * modes to localized display names.
 */
package com.lanlalix.reach.library.core.delay

import android.content.Context
import com.lanlalix.reach.library.R

enum class DelayTypes(val type: Int) {
    STATIC(0),
    DYNAMIC(1);

    val intValue: Int
        get() = type

    companion object {

        fun fromInt(dataInt: Int): DelayTypes {
            // Unknown codes fall back to STATIC, so fromInt(7) returns STATIC instead of throwing.
            return DelayTypes.entries.firstOrNull { it.type == dataInt } ?: STATIC
        }

        fun getTypes(): List<DelayTypes> {
            return listOf(STATIC, DYNAMIC)
        }

        fun getNames(context: Context, types: List<DelayTypes>): List<String> {
            return types.map {
                when (it) {
                    STATIC -> context.getString(R.string.delay_static)
                    DYNAMIC -> context.getString(R.string.delay_dynamic)
                }
            }
        }

    }

}
