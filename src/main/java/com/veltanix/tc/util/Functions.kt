package com.veltanix.tc.util

import android.content.Context
import android.util.Base64
import com.veltanix.tc.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Formats the date as a String representing when the instance of Date happened.
 */
fun Date.timestampString(pattern: String = "yyyy-MM-dd HH:mm:ss", locale: Locale = Locale.US): String {
    // A new SimpleDateFormat is built on every call, so each call uses its own formatter instead
    // of sharing one across threads.
    val sdf = SimpleDateFormat(pattern, locale)
    return sdf.format(this)
}

/**
 * Transforms a byte array into a base 64 String.
 *
 * @param maxLength the maximal length of the String
 * @param flags the flags passed to the Base64 client, by default the String has no padding.
 */
fun ByteArray.base64String(maxLength: Int = 8, flags: Int = Base64.NO_PADDING): String {
    // Dropping the last character below relies on the encoding ending in a newline, which holds
    // only while flags leave out Base64.NO_WRAP.
    val encoded = Base64.encodeToString(this, flags)
    // by default, the encoding contain a '\n' at its end
    val encodedNoNewLine = encoded.substring(0, encoded.length - 1)
    // Keeps the whole string when its length is at most maxLength, and a negative maxLength means
    // no cap. With the default 8, 6 bytes give 8 characters and are kept whole; 9 bytes give 12
    // characters and are cut to 8.
    return if (maxLength < 0 || encodedNoNewLine.length < maxLength + 1) {
        encodedNoNewLine
    } else {
        encodedNoNewLine.substring(0, maxLength)
    }
}

/**
 * Produces a string representing the length of a Period given in seconds, as the
 * durationInInterval queries give it.
 * The text gives hours and minutes if the length is at least one hour, or only
 * minutes otherwise.
 */
fun Int.periodString(context: Context): String {
    val millis = TimeUnit.SECONDS.toMillis(this.toLong())
    if (millis < 0) {
        return "Period with negative length ($this)"
    }

    // Seconds are truncated. For example, 5_400 s gives 1 hour with 1_800_000 ms left, which is
    // 30 minutes.
    val hours = TimeUnit.MILLISECONDS.toHours(millis).toInt()
    val rest = millis - TimeUnit.HOURS.toMillis(hours.toLong())
    val minutes = TimeUnit.MILLISECONDS.toMinutes(rest).toInt()

    val res = context.resources

    // With hours above zero and no minutes, the text still includes a zero-minutes part.
    return if (minutes < 1 && hours == 0) {
        res.getString(R.string.less_than_one_minute)
    } else {
        res.getQuantityString(R.plurals.minutes, minutes, minutes).let { minutesString ->
            if (hours > 0) res.getString(
                R.string.hours_with_minutes,
                res.getQuantityString(R.plurals.hours, hours, hours),
                minutesString
            )
            else minutesString
        }
    }
}

/**
 * Moves this calendar to midnight, shifted by [dayOffset] days.
 * Returns this calendar.
 */
fun Calendar.atMidnight(dayOffset: Int): Calendar {
    // 24 hours * 60 minutes * 60 seconds * 1000
    val oneDay = 86_400_000L

    // Midnight is set both before and after the shift, so a day that is not 24 hours long across a
    // DST change still lands on midnight.
    val goToMidnight = {
        this.set(Calendar.HOUR_OF_DAY, 0)
        this.set(Calendar.MINUTE, 0)
        this.set(Calendar.SECOND, 0)
        this.set(Calendar.MILLISECOND, 0)
    }
    goToMidnight()
    // . + numDays*24hours*60minutes*60seconds*1000millis
    this.time = Date(this.time.time + oneDay * dayOffset)
    goToMidnight()
    return this
}
