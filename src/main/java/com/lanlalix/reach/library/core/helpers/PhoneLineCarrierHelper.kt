package com.lanlalix.reach.library.core.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.telephony.SubscriptionManager
import com.lanlalix.reach.library.core.service.models.PhoneLineModel

object PhoneLineCarrierHelper {
    /**
     * The phone's active SIM lines in slot order, so line N is the SIM in slot N - 1, as SmsHelper
     * reads a phone line. The platform throws SecurityException without READ_PHONE_STATE.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    fun getPhoneLines(context: Context): List<PhoneLineModel> {
        val subscriptionManager =
            context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        return (subscriptionManager.activeSubscriptionInfoList ?: listOf())
            .sortedBy { it.simSlotIndex }
            .map { PhoneLineModel(it.carrierName?.toString() ?: "", it.number ?: "") }
    }
}
