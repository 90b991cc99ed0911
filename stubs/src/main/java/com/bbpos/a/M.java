/* Stand-in for the BBPOS SDK's obfuscated com.bbpos.a.M: turns WisePad results into the handler's own enums, by name. */
package com.bbpos.a;

import com.bbpos.wisepad.WisePadController;

final class M {
    private M() {
    }

    static e.d a(WisePadController.CheckCardResult result) {
        return result == null ? null : e.d.valueOf(result.name());
    }

    static e.v a(WisePadController.TerminalSettingStatus status) {
        return status == null ? null : e.v.valueOf(status.name());
    }
}
