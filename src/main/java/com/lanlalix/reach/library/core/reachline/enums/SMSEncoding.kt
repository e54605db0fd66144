package com.lanlalix.reach.library.core.reachline.enums

/**
 * Character encoding used for an SMS message.
 */
enum class SMSEncoding
{
    // A single SMS holds 160 GSM7 or 70 UCS2 characters.
    GSM7, // GSM 7-bit default alphabet
    UCS2  // 16-bit UCS-2
}
