/*
 * JSON key names for subscriber records: first and last name, phone number, source and id.
 */
package com.lanlalix.reach.library.core.reachline

object ReachLineServerConstants {
    const val SUBSCRIBERS_JSON_FIRST_NAME = "first_name"
    const val SUBSCRIBERS_JSON_LAST_NAME = "last_name"
    const val SUBSCRIBERS_JSON_PHONE_NUMBER = "phone_number"
    const val SUBSCRIBERS_JSON_SOURCE = "source"
    const val SUBSCRIBERS_JSON_ID = "id"
}
