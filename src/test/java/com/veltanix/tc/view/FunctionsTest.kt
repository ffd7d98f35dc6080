/*
 * Pins the output of three extension functions for fixed inputs: periodString on counts of
 * seconds, base64String on byte arrays with and without a length, and atMidnight on Berlin
 * calendars. Robolectric supplies the app whose strings periodString uses.
 */
package com.veltanix.tc.view

import org.robolectric.RuntimeEnvironment
import com.veltanix.tc.util.atMidnight
import com.veltanix.tc.util.base64String
import com.veltanix.tc.util.periodString
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** The rules of util/Functions.kt that the statistics and debug screens show. */
@RunWith(RobolectricTestRunner::class)
class FunctionsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun periodStringGivesHoursAndMinutesOrLessThanAMinute() {
        // Seconds, as the statistics queries give them.
        assertEquals("1 hour and 30 minutes", 5_400.periodString(app))
        assertEquals("2 hours and 0 minutes", 7_200.periodString(app))
        // 119 s is 1 minute and 59 seconds, so the minutes are cut, not rounded.
        assertEquals("1 minute", 119.periodString(app))
        assertEquals("less than one minute", 59.periodString(app))
        assertEquals("Period with negative length (-1)", (-1).periodString(app))
    }

    @Test
    fun base64StringHasNoPaddingAndIsCutToMaxLength() {
        assertEquals("AQIDBAUG", byteArrayOf(1, 2, 3, 4, 5, 6).base64String())
        // One byte gives two characters, with no "==" padding.
        assertEquals("AQ", byteArrayOf(1).base64String())
        val nine = ByteArray(9) { it.toByte() }
        // Nine bytes would give 12 characters, but with no length given the result is cut to 8.
        assertEquals("AAECAwQF", nine.base64String())
        // A length of -1 keeps all 12 characters.
        assertEquals("AAECAwQFBgcI", nine.base64String(-1))
    }

    @Test
    fun atMidnightLandsOnMidnightAcrossADaylightSavingChange() {
        val berlin = TimeZone.getTimeZone("Europe/Berlin")
        fun march28(hour: Int) = Calendar.getInstance(berlin).apply { set(2020, Calendar.MARCH, 28, hour, 30, 15) }
        // Clocks went forward on 29 March 2020, a day of 23 hours.
        assertEquals("2020-03-30 00:00:00", format(berlin, march28(15).atMidnight(2)))
        assertEquals("2020-03-22 00:00:00", format(berlin, march28(0).atMidnight(-6)))
        // Hour 23 with offset 0 stays on the same day's midnight.
        assertEquals("2020-03-28 00:00:00", format(berlin, march28(23).atMidnight(0)))
        // 2020 is a leap year, so 28 March minus 30 days is 27 February.
        assertEquals("2020-02-27 00:00:00", format(berlin, march28(12).atMidnight(-30)))
    }

    private fun format(zone: TimeZone, calendar: Calendar) =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = zone }.format(calendar.time)
}
