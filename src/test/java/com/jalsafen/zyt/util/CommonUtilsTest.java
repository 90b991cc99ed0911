/*
 * Checks CommonUtils' amount, trace number and card number formats by fixed inputs and the exact
 * strings expected.
 */
package com.jalsafen.zyt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rules every sale rests on: the amount a reader and the ISO message carry, the trace number, the card check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonUtilsTest {

    @Test
    public void amountInYuanBecomesTwelveDigitsOfFen() {
        // 12.34 yuan is 1234 fen, padded to twelve digits; 100 yuan is 10000 fen.
        assertEquals("000000001234", CommonUtils.amountToFen("12.34"));
        assertEquals("000000010000", CommonUtils.toIsoAmount("100"));
    }

    @Test
    public void traceNumberIsSixDigitsAndStartsAgainAfter999999() {
        assertEquals("000042", CommonUtils.formatTraceNo(42));
        // 1000000 wraps to 000001, not 000000, so counting starts again at one.
        assertEquals("000001", CommonUtils.formatTraceNo(1000000));
    }

    @Test
    public void cardNumbersPassOnlyWithTheirLuhnDigitAndShowMasked() {
        assertTrue(CommonUtils.isValidCardNumber("6222021234567890128"));
        // Changing only the last digit, 8 to 7, must fail the Luhn check; the mask keeps six
        // leading and four trailing digits and stars the nine between.
        assertFalse(CommonUtils.isValidCardNumber("6222021234567890127"));
        assertEquals("622202*********0128", CommonUtils.maskPan("6222021234567890128"));
    }
}
