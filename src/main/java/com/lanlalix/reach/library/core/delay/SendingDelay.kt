/*
 * Turns a delay setting into milliseconds, either a fixed value or a random pick between clamped
 * bounds.
 */
package com.lanlalix.reach.library.core.delay

import kotlin.random.Random

class SendingDelay(
    val sendingDelayType: DelayTypes,
    val sendingDelayStatic: Int,
    val sendingDelayMin: Int,
    val sendingDelayMax: Int
) {
    fun calculateDelayInMilliseconds(): Long {
        val delayMinInSeconds = if (sendingDelayMin < 0) 0 else sendingDelayMin
        // Example: min -3 and max -1 become 0..0, so a dynamic delay is 0 ms; min 2 and max 4
        // yield 2000, 3000 or 4000.
        val delayMaxInSeconds = if (sendingDelayMax < delayMinInSeconds) delayMinInSeconds else sendingDelayMax

        val selectedDelayInSeconds = when (sendingDelayType) {
            DelayTypes.DYNAMIC -> (delayMinInSeconds..delayMaxInSeconds).random(Random.Default)
            else -> sendingDelayStatic
        }

        return selectedDelayInSeconds * 1000L
    }
}
