package com.lanlalix.reach.library.core.reachline.models

/**
 * Information about the registration.
 * @param videoDescription the description of the registration video
 * @param isRegistrationOpen true if registration is currently open
 */
data class RegistrationInformation(
    val videoDescription:String,
    val isRegistrationOpen:Boolean
)
