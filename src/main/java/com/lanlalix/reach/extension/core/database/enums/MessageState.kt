/*
 * Lists the states a queued message can be in, stored by ordinal.
 */
package com.lanlalix.reach.extension.core.database.enums

enum class MessageState(val type: Int) {
    Sending(0),
    Sent(1),
    Error(2)
}
