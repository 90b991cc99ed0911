/*
 * Checks how ErrorMessages turns a response code into screen text, for bank transaction codes and
 * for ST reader codes.
 */
package com.jalsafen.zyt.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;

/** The texts the screens show for a reader's or the bank's response code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorMessagesTest {

    @Test
    public void knownCodeGivesItsTextAndAnUnknownOneTheTitleAndCode() {
        ErrorMessages messages = new ErrorMessages(RuntimeEnvironment.getApplication());
        assertEquals("余额不足", messages.getErrorText("51", ErrorCategory.TRANS));
        // An unknown code falls back to a generic failure title followed by the code as given.
        assertEquals("交易失败，错误码：Q9", messages.getErrorText("Q9", ErrorCategory.TRANS));
        // The numeric reader code 10 is shown as two uppercase hex digits, "0A", inside the ST
        // message.
        assertEquals("刷卡器操作失败（0A）", messages.describeError(10, ErrorCategory.ST));
    }
}
