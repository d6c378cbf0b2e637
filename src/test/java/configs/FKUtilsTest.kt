/*
 * Checks FKUtils against the settings shipped with the build and the three risk flags on
 * MyApplication. isLocalBB and isAbsoluteWhite hide the dress tab and turn off the retention
 * dialogs. hasBlackShowID turns off the dialogs only. getFKTry stays false whatever the flags, and
 * it reports nothing.
 */
package configs

import app.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The FK rules: the shipped channel settings and the application's risk flags. */
@RunWith(RobolectricTestRunner::class)
class FKUtilsTest {
    private val app get() = MyApplication.instance!!

    @Test
    fun shippedSettingsShowTheDressTabAndRefuseTheTry() {
        ShadowLog.clear()
        assertTrue(FKUtils.isShowDressTab())
        assertFalse(FKUtils.getFKTry(3))
        // The channel is no trial channel: no risk flag opens the try, and nothing is reported
        app.isLocalBB = true
        app.isAbsoluteWhite = true
        app.hasBlackShowID = true
        assertFalse(FKUtils.getFKTry(3))
        assertTrue(ShadowLog.getLogsForTag("DataReporter").none { it.msg.startsWith("fk ") })
    }

    @Test
    fun riskFlagsHideTheDressTabAndTheRetentionDialogs() {
        // With no flag set, isShowDetainment returns its argument unchanged, 1 for 1 and 2 for 2;
        // any one of the three flags makes it return 0.
        assertEquals(listOf(1, 2), listOf(FKUtils.isShowDetainment(1), FKUtils.isShowDetainment(2)))
        app.isLocalBB = true
        assertFalse(FKUtils.isShowDressTab())
        assertEquals(0, FKUtils.isShowDetainment(1))
        // Each flag is cleared before the next one is set, so every check sees a single flag.
        app.isLocalBB = false
        app.isAbsoluteWhite = true
        assertFalse(FKUtils.isShowDressTab())
        assertEquals(0, FKUtils.isShowDetainment(2))
        app.isAbsoluteWhite = false
        app.hasBlackShowID = true
        // The black show-id flag stops the retention dialogs only
        assertTrue(FKUtils.isShowDressTab())
        assertEquals(0, FKUtils.isShowDetainment(1))
    }
}
