/*
 * Turns an integer SMS sending result code into a one-sentence English message for callers to show
 * or log. All lookup tables are compile-time constants, and `getErrorDescription` is the only
 * function, holding no state. It matches the code against these constants in a single `when` and
 * wraps the chosen phrase with a fixed prefix and the numeric code. Declared codes fall into three
 * bands, 0–33, 100–124 and 500–506, and unlisted values still produce a message.
 */
package com.lanlalix.reach.library.core.helpers

object SmsSendingErrorHelper {
    /**
     * Constants are declared out of numeric order. That does not matter, because `when` compares
     * values, not positions.
     */
    private const val RESULT_BLUETOOTH_DISCONNECTED = 27

    /**
     * The service is currently unavailable.
     */
    private const val RESULT_ERROR_NO_SERVICE = 4

    /**
     * Every constant holds a distinct value. If two ever shared one, only the earlier `when`
     * branch would match, and the later phrase could never be returned.
     */
    private const val RESULT_ENCODING_ERROR = 18
    private const val RESULT_INTERNAL_ERROR = 21
    private const val RESULT_NETWORK_ERROR = 17
    private const val RESULT_MODEM_ERROR = 16
    private const val RESULT_ERROR_RADIO_OFF = 2

    /**
     * No message PDU (protocol data units) provided.
     */
    private const val RESULT_ERROR_NULL_PDU = 3

    /**
     * The 0–33 band covers general send outcomes. Each value in it has its own branch in
     * `getErrorDescription`.
     */
    private const val RESULT_ERROR_NONE = 0
    private const val RESULT_ERROR_GENERIC_FAILURE = 1
    private const val RESULT_ERROR_LIMIT_EXCEEDED = 5
    private const val RESULT_ERROR_FDN_CHECK_FAILURE = 6
    private const val RESULT_ERROR_SHORT_CODE_NOT_ALLOWED = 7
    private const val RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED = 8
    private const val RESULT_RADIO_NOT_AVAILABLE = 9
    private const val RESULT_NETWORK_REJECT = 10
    private const val RESULT_INVALID_ARGUMENTS = 11
    private const val RESULT_INVALID_STATE = 12
    private const val RESULT_NO_MEMORY = 13
    private const val RESULT_INVALID_SMS_FORMAT = 14
    private const val RESULT_SYSTEM_ERROR = 15
    private const val RESULT_INVALID_SMSC_ADDRESS = 19
    private const val RESULT_OPERATION_NOT_ALLOWED = 20
    private const val RESULT_NO_RESOURCES = 22
    private const val RESULT_CANCELLED = 23
    private const val RESULT_REQUEST_NOT_SUPPORTED = 24
    private const val RESULT_NO_BLUETOOTH_SERVICE = 25
    private const val RESULT_INVALID_BLUETOOTH_ADDRESS = 26
    private const val RESULT_UNEXPECTED_EVENT_STOP_SENDING = 28
    private const val RESULT_SMS_BLOCKED_DURING_EMERGENCY = 29
    private const val RESULT_SMS_SEND_RETRY_FAILED = 30
    private const val RESULT_REMOTE_EXCEPTION = 31
    private const val RESULT_NO_DEFAULT_SMS_APP = 32
    private const val RESULT_USER_NOT_ALLOWED = 33
    /**
     * The 500–506 band describes problems on the receiving path. These values are still mapped, so
     * any of them passed here gets a phrase rather than the fallback.
     */
    private const val RESULT_RECEIVE_DISPATCH_FAILURE = 500
    private const val RESULT_RECEIVE_INJECTED_NULL_PDU = 501
    private const val RESULT_RECEIVE_RUNTIME_EXCEPTION = 502
    private const val RESULT_RECEIVE_NULL_MESSAGE_FROM_RIL = 503
    private const val RESULT_RECEIVE_WHILE_ENCRYPTED = 504
    private const val RESULT_RECEIVE_SQL_EXCEPTION = 505
    private const val RESULT_RECEIVE_URI_EXCEPTION = 506
    /**
     * The 100–124 band names radio-layer results. Several have a counterpart in the 0–33 band with
     * similar meaning but different wording.
     */
    private const val RESULT_RIL_RADIO_NOT_AVAILABLE = 100
    private const val RESULT_RIL_SMS_SEND_FAIL_RETRY = 101
    private const val RESULT_RIL_NETWORK_REJECT = 102
    private const val RESULT_RIL_INVALID_STATE = 103
    private const val RESULT_RIL_INVALID_ARGUMENTS = 104
    private const val RESULT_RIL_NO_MEMORY = 105
    private const val RESULT_RIL_REQUEST_RATE_LIMITED = 106
    private const val RESULT_RIL_INVALID_SMS_FORMAT = 107
    private const val RESULT_RIL_SYSTEM_ERR = 108
    private const val RESULT_RIL_ENCODING_ERR = 109
    private const val RESULT_RIL_INVALID_SMSC_ADDRESS = 110
    private const val RESULT_RIL_MODEM_ERR = 111
    private const val RESULT_RIL_NETWORK_ERR = 112
    private const val RESULT_RIL_INTERNAL_ERR = 113
    private const val RESULT_RIL_REQUEST_NOT_SUPPORTED = 114
    private const val RESULT_RIL_INVALID_MODEM_STATE = 115
    private const val RESULT_RIL_NETWORK_NOT_READY = 116
    /**
     * This is the only non-private constant here, so code outside this object can compare a result
     * against 117 directly.
     */
    const val RESULT_RIL_OPERATION_NOT_ALLOWED = 117
    private const val RESULT_RIL_NO_RESOURCES = 118
    private const val RESULT_RIL_CANCELLED = 119
    private const val RESULT_RIL_SIM_ABSENT = 120
    private const val RESULT_RIL_SIMULTANEOUS_SMS_AND_CALL_NOT_ALLOWED = 121
    private const val RESULT_RIL_ACCESS_BARRED = 122
    private const val RESULT_RIL_BLOCKED_DUE_TO_CALL = 123
    private const val RESULT_RIL_GENERIC_ERROR = 124

    /**
     * Builds a readable description for an SMS sending result code.
     */
    fun getErrorDescription(errorCode: Int): String {
        // Each declared constant appears in exactly one branch. Only values outside the declared
        // set reach `else`.
        val text = when (errorCode) {
            // Code 0 is still formatted as a failure sentence: "Cannot send a message: no errors
            // (ref code: 0)."
            RESULT_ERROR_NONE -> "no errors"
            RESULT_ERROR_GENERIC_FAILURE -> "generic failure"
            RESULT_ERROR_RADIO_OFF -> "radio was explicitly turned off"
            RESULT_ERROR_NULL_PDU -> "no pdu provided"
            RESULT_ERROR_NO_SERVICE -> "service is currently unavailable"
            RESULT_ERROR_LIMIT_EXCEEDED -> "reached the sending queue limit"
            RESULT_ERROR_FDN_CHECK_FAILURE -> "FDN is enabled"
            RESULT_ERROR_SHORT_CODE_NOT_ALLOWED -> "user denied the sending of this short code"
            RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED -> "user has denied this app ever send premium short codes"
            RESULT_RADIO_NOT_AVAILABLE -> "the radio was not available"
            RESULT_NETWORK_REJECT -> "network rejection"
            RESULT_INVALID_ARGUMENTS -> "invalid arguments"
            RESULT_INVALID_STATE -> "invalid state"
            RESULT_NO_MEMORY -> "there is no memory"
            RESULT_INVALID_SMS_FORMAT -> "the SMS format is not valid"
            RESULT_SYSTEM_ERROR -> "a system error"
            RESULT_MODEM_ERROR -> "a modem error"
            // Codes 17 and 112 share one phrase, so only the appended ref code tells them apart.
            RESULT_NETWORK_ERROR, RESULT_RIL_NETWORK_ERR -> "a network error"
            RESULT_ENCODING_ERROR -> "an encoding error"
            RESULT_INVALID_SMSC_ADDRESS -> "an invalid SMSC address"
            RESULT_OPERATION_NOT_ALLOWED -> "the operation is not allowed"
            // Codes 21 and 113 also share one phrase and are distinguished only by the ref code in
            // the final string.
            RESULT_INTERNAL_ERROR, RESULT_RIL_INTERNAL_ERR -> "an internal error"
            RESULT_NO_RESOURCES -> "there are no resources"
            RESULT_CANCELLED -> "the operation was cancelled"
            RESULT_REQUEST_NOT_SUPPORTED -> "the request is not supported"
            RESULT_NO_BLUETOOTH_SERVICE -> "the Bluetooth service is not available"
            RESULT_INVALID_BLUETOOTH_ADDRESS -> "the Bluetooth device address is invalid"
            RESULT_BLUETOOTH_DISCONNECTED -> "the Bluetooth is disconnected"
            RESULT_UNEXPECTED_EVENT_STOP_SENDING -> "the user denied or canceled the dialog displayed for a premium shortcode SMS"
            RESULT_SMS_BLOCKED_DURING_EMERGENCY -> "failed sending during an emergency call"
            RESULT_REMOTE_EXCEPTION -> "a remote exception while handling a message"
            RESULT_NO_DEFAULT_SMS_APP -> "there's no default SMS app"
            RESULT_USER_NOT_ALLOWED -> "not associated with the subscription"
            RESULT_RECEIVE_DISPATCH_FAILURE -> "SMS receive dispatch failure"
            RESULT_RECEIVE_INJECTED_NULL_PDU -> "SMS receive injected null PDU"
            RESULT_RECEIVE_RUNTIME_EXCEPTION -> "SMS receive encountered runtime exception"
            RESULT_RECEIVE_NULL_MESSAGE_FROM_RIL -> "SMS received null message from the radio layer"
            RESULT_RECEIVE_WHILE_ENCRYPTED -> "the phone is in encrypted state"
            RESULT_RECEIVE_SQL_EXCEPTION -> "an SQL exception"
            RESULT_RECEIVE_URI_EXCEPTION -> "an exception parsing a uri"
            RESULT_RIL_RADIO_NOT_AVAILABLE -> "the radio is not available"
            RESULT_RIL_INVALID_SMSC_ADDRESS -> "the radio received an invalid SMSC address"
            RESULT_RIL_REQUEST_NOT_SUPPORTED -> "the radio does not support the requested mode"
            RESULT_RIL_INVALID_MODEM_STATE -> "the radio received an invalid modem state"
            RESULT_RIL_NETWORK_NOT_READY -> "the radio is not ready"
            RESULT_RIL_OPERATION_NOT_ALLOWED -> "the radio does not allow the requested operation"
            RESULT_RIL_MODEM_ERR -> "the radio encountered an error while processing the request"
            RESULT_RIL_NO_RESOURCES -> "the radio failed to allocate resources"
            RESULT_RIL_CANCELLED -> "the request has been cancelled"
            RESULT_RIL_SIM_ABSENT -> "the SIM or RUIM is absent"
            RESULT_RIL_SIMULTANEOUS_SMS_AND_CALL_NOT_ALLOWED -> "voice and SMS are not allowed simultaneously"
            RESULT_RIL_ACCESS_BARRED -> "access is barred"
            RESULT_RIL_BLOCKED_DUE_TO_CALL -> "SMS is blocked due to call control"
            RESULT_RIL_GENERIC_ERROR -> "a radio error occurred"
            // Codes 30 and 101 share this branch. The comma after the last condition is a trailing
            // comma, which Kotlin accepts in `when` conditions.
            RESULT_SMS_SEND_RETRY_FAILED,
            RESULT_RIL_SMS_SEND_FAIL_RETRY,
            -> "failed to send an SMS retry"
            RESULT_RIL_NETWORK_REJECT -> "the radio rejected the request"
            RESULT_RIL_INVALID_STATE -> "the radio is in an invalid state"
            RESULT_RIL_INVALID_ARGUMENTS -> "the radio received invalid arguments"
            RESULT_RIL_NO_MEMORY -> "the radio failed to allocate memory"
            RESULT_RIL_REQUEST_RATE_LIMITED -> "request is rate limited"
            RESULT_RIL_INVALID_SMS_FORMAT -> "the radio sent an invalid SMS format"
            RESULT_RIL_SYSTEM_ERR -> "the radio encountered a system error"
            RESULT_RIL_ENCODING_ERR -> "the radio encountered an encoding error"
            else -> "Unknown error."
        }

        // For example, code 5 gives "Cannot send a message: reached the sending queue limit (ref
        // code: 5)." Code 999 gives "Cannot send a message: Unknown error. (ref code: 999)."
        return "Cannot send a message: $text (ref code: $errorCode)."
    }
}
