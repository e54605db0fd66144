/*
 * Reports that an automatic backup was refused, with the data size and quota, both in bytes, in
 * its message.
 */
package com.lanlalix.reach.library.core.exceptions

class BackupOnQuotaExceededException(private val backupDataBytes: Long, private val quotaBytes: Long) : BaseReachException() {
    override val message: String
        get() = getInternalMessage()

    private fun getInternalMessage(): String {
        return "Cannot perform auto-backup. backupDataBytes: $backupDataBytes, quotaBytes: $quotaBytes"
    }

}
