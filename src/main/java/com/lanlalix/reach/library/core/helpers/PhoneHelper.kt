package com.lanlalix.reach.library.core.helpers

object PhoneHelper {
    /**
     * Drops the formatting symbols people write in phone numbers (spaces, dashes, dots, slashes and
     * brackets), so "+1 (555) 010-0199" becomes "+15550100199".
     */
    fun removePhoneSymbols(phone: String): String {
        return phone.replace(Regex("[\\s()\\[\\]./-]"), "")
    }
}
