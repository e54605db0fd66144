package com.lanlalix.reach.library.core.helpers

import android.os.Build
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeHelper {

    /**
     * Returns the current time in UTC as "yyyy-MM-ddTHH:mm:ss.SSSZ". java.time needs API 26, so
     * older devices use SimpleDateFormat with the same pattern, giving identical output.
     */
    fun getCurrentUTCDateTime(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            formatNowApi26Plus()
        } else {
            formatNowLegacy()
        }
    }

    /** API 26+: US Locale + ZoneOffset.UTC */
    private fun formatNowApi26Plus(): String {
        val pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        // A fixed Locale.US keeps the output independent of the device locale.
        val fmt = DateTimeFormatter.ofPattern(pattern, Locale.US)
            .withZone(ZoneOffset.UTC)
        return fmt.format(Instant.now())
    }

    /**
     * Fallback below API 26.
     * SimpleDateFormat(pattern, locale) sets symbols/calendar per formatter, leaving the default locale untouched.
     */
    private fun formatNowLegacy(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // SimpleDateFormat defaults to the device zone, which would put local time behind a
        // literal 'Z'.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    /**
     * Server form: UTC, whole seconds, space separator, no zone suffix. Both parse helpers read
     * this back as UTC.
     */
    fun generateCurrentUtcServerTimestamp(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
                .withZone(ZoneOffset.UTC)
                .format(Instant.now())
        } else {
            // Legacy: Desacoplado do Locale padrão do dispositivo
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())
        }
    }

    /**
    * Format list time in the local zone.
    * Today -> "10:32" | Same year -> "10:32 · Sep 9" | Else -> "10:32 · Sep 9, 2024"
    * Returns the input unchanged when it can't be parsed.
    */
    fun formatContactLastMessageTime(utcString: String): String {
        // Shifted to the device zone so "today" and the shown clock follow local time.
        val parsed = parseToZonedUtc(utcString)?.withZoneSameInstant(ZoneId.systemDefault())
            ?: return utcString

        // Taken in the same zone as the parsed value so the date comparison is consistent.
        val today = LocalDate.now(parsed.zone)
        val time = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault()).format(parsed)
        val dateMid = when {
            parsed.toLocalDate().isEqual(today) -> null
            parsed.year == today.year -> DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()).format(parsed)
            else -> DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.getDefault()).format(parsed)
        }

        return if (dateMid == null) time else "$time \u00b7 $dateMid"
    }

    /**
     * Tenta parsear a string em vários formatos e devolve o instante em UTC; null se nenhum servir
     */
    private fun parseToZonedUtc(raw: String): ZonedDateTime? {
        if (raw.isBlank()) return null
        // Formats are tried in order; the first success wins. If the last one also throws, the
        // result is null.
        return runCatching {
            // Suporte explícito ao seu padrão server-side: "yyyy-MM-dd HH:mm:ss" (assumido UTC)
            val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
            LocalDateTime.parse(raw, fmt).atZone(ZoneOffset.UTC)
        }.recoverCatching {
            // ISO_INSTANT (com sufixo Z)
            Instant.parse(raw).atZone(ZoneOffset.UTC)
        }.recoverCatching {
            // Com offset ISO (+00:00 etc.)
            OffsetDateTime.parse(raw).atZoneSameInstant(ZoneOffset.UTC)
        }.recoverCatching {
            ZonedDateTime.parse(raw).withZoneSameInstant(ZoneOffset.UTC)
        }.recoverCatching {
            // Fallback: tentar parse Instant após normalizar string
            val normalized = if (raw.endsWith("Z", ignoreCase = true)) raw else "${raw}Z"
            Instant.parse(normalized).atZone(ZoneOffset.UTC)
        }.recoverCatching {
            LocalDateTime.parse(raw).atZone(ZoneOffset.UTC)
        }.getOrNull()
    }

    /**
     * Accepts only the server form, and returns it in the device zone rather than UTC.
     */
    private fun parse(raw: String): ZonedDateTime? = runCatching {
        LocalDateTime.parse(raw, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US))
            .atZone(ZoneOffset.UTC)
            .withZoneSameInstant(ZoneId.systemDefault())
    }.getOrNull()

    /**
     * Unparseable input is returned unchanged.
     */
    fun formatTimeShort(utc: String): String =
        parse(utc)?.format(DateTimeFormatter.ofPattern("h:mm a", Locale.getDefault())) ?: utc

    fun formatDateHeader(utc: String): String =
        parse(utc)?.toLocalDate()?.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.getDefault())) ?: utc

}
