/*
 * Checks the dp/px conversions at a known screen density, and what time parsing returns for text
 * it cannot read.
 */
package com.tortavo.mobileOfficer.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ConversionsTest {

    @Test
    @Config(qualifiers = "+hdpi") // density 1.5
    public void dpAndPxAreScaledByTheDensity() {
        Context context = RuntimeEnvironment.getApplication();

        // At density 1.5, 10 dp becomes 15 px, and 15 px goes back to 10 dp.
        assertEquals(15, Conversions.convertDpToPx(context, 10));
        assertEquals(10, Conversions.convertPxToDp(context, 15));
    }

    @Test
    public void aTimeThatCannotBeReadGivesZeroMilliseconds() {
        // A date with no time part must yield 0 rather than throw.
        assertEquals(0, Conversions.convertTimeStringToMilliseconds("2030-01-01"));
    }
}
