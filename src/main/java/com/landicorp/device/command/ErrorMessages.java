/*
 * Turns a numeric error code into a message. Two static maps, filled once when the class loads,
 * relate each code to a resource key and to a Chinese fallback text. getErrorMessage first
 * resolves the key through StringResources and uses the Chinese text only when that lookup yields
 * null. The maps are private and written only in the static block, so the set of known codes is
 * fixed.
 */
package com.landicorp.device.command;

import java.util.HashMap;
import java.util.Map;

public class ErrorMessages {
    /**
     * Maps each code to a StringResources key. Several codes can share one key, and some codes
     * here, such as 0x14 and 0x16, have no Chinese text.
     */
    private static Map<Integer, String> errorKeys = new HashMap<Integer, String>();
    /**
     * Maps each code to its Chinese fallback text, used only when the resource lookup returns
     * null; a code missing here then yields null.
     */
    private static Map<Integer, String> chineseMessages = new HashMap<Integer, String>();

    static {
        chineseMessages.put(0, "成功");
        chineseMessages.put(1, "错误的参数");
        chineseMessages.put(2, "不支持");
        chineseMessages.put(3, "处理超时");
        chineseMessages.put(0x10, "设别未打开或已关闭");
        chineseMessages.put(0x11, "打开设备失败");
        chineseMessages.put(0x12, "数据发送失败");
        chineseMessages.put(0x13, "解析终端响应失败");
        chineseMessages.put(0x15, "IC卡交易失败");
        chineseMessages.put(0xFFF, "其他错误");
        // From here on, codes are grouped by their high byte (0x8E, 0xCA, 0xC2, 0xC1), and each
        // group numbers its own entries in the low byte.
        chineseMessages.put(0x8E00, "读卡器通用错误");
        chineseMessages.put(0x8E01, "整体指令长度出错");
        chineseMessages.put(0x8E02, "数据域和Lc不相符");
        chineseMessages.put(0x8E03, "不支持的指令（CLA、INS错误）");
        chineseMessages.put(0x8E04, "非法参数（P1、P2）");
        chineseMessages.put(0x8E05, "Data域内容有误");
        chineseMessages.put(0x8E06, "Le不为0");
        chineseMessages.put(0x8E10, "用户操作超时");
        chineseMessages.put(0x8E11, "用户取消操作");
        chineseMessages.put(0x8E12, "收到取消指令后返回的错误码");
        chineseMessages.put(0x8E13, "该功能读卡器未实现");
        chineseMessages.put(0x8E20, "文件系统出错");
        chineseMessages.put(0x8E21, "存取记录超限");
        chineseMessages.put(0x8E22, "不存在该文件(记录、流水)");
        chineseMessages.put(0x8E30, "打印机出错");
        chineseMessages.put(0x8E31, "打印机缺纸");
        chineseMessages.put(0x8E40, "磁条卡数据有误");
        chineseMessages.put(0x8E50, "卡片不在位");
        chineseMessages.put(0x8E51, "卡上电失败");
        chineseMessages.put(0x8E52, "卡片下电失败");
        chineseMessages.put(0x8E53, "卡片未上电");
        chineseMessages.put(0xCA01, "密码键盘出错");
        chineseMessages.put(0xCA02, "密钥检验出错");
        chineseMessages.put(0xCA03, "下装密钥失败");
        chineseMessages.put(0xCA04, "选择密钥出错");
        chineseMessages.put(0xC201, "整体指令MAC校验错");
        chineseMessages.put(0xC202, "整体指令加密解密出错");
        chineseMessages.put(0xC203, "整体指令计算MAC错");
        chineseMessages.put(0xC100, "必须的EMV TLV数据缺失");
        chineseMessages.put(0xC101, "存储满（AIDs列表或者公钥列表已经满）");
        chineseMessages.put(0xC102, "没有共同支持的AID");
        chineseMessages.put(0xC103, "没有共同支持的应用");
        chineseMessages.put(0xC105, "DOL 数据未配置");
        chineseMessages.put(0xC10A, "应用锁定");
        chineseMessages.put(0xC10B, "卡片锁定");
        chineseMessages.put(0xC120, "EMV数据元非法");

        errorKeys.put(0, "Landi_SUCC");
        errorKeys.put(1, "Landi_ERROR_PARAM");
        errorKeys.put(2, "Landi_NOT_SUPPORT");
        errorKeys.put(3, "Landi_TIMEOUT");
        // 0x14 and 0x10 share the same key, so both give the same resource text.
        errorKeys.put(0x14, "Landi_DEVICE_CLOSED");
        errorKeys.put(0x10, "Landi_DEVICE_CLOSED");
        errorKeys.put(0x11, "Landi_OPEN_DEVICE_FAIL");
        errorKeys.put(0x12, "Landi_SEND_DATA_FAIL");
        errorKeys.put(0x13, "Landi_PARSE_TERMINAL_RESPONSE_FAIL");
        errorKeys.put(0x15, "Landi_IC_TRADE_FAILED");
        errorKeys.put(0x16, "Landi_REQUEST_EXCEPTION");
        errorKeys.put(0xFFF, "Landi_OTHER_ERROR");
        errorKeys.put(0x8E00, "Landi_MPOS_RET_ERROR");
        errorKeys.put(0x8E01, "Landi_MPOS_RET_INVALID_CMD_LEN");
        errorKeys.put(0x8E02, "Landi_MPOS_RET_INVALID_DATA_LEN");
        errorKeys.put(0x8E03, "Landi_MPOS_RET_INVALID_CMD");
        errorKeys.put(0x8E04, "Landi_MPOS_RET_INVALID_PARAMETERS");
        errorKeys.put(0x8E05, "Landi_MPOS_RET_INVALID_TRANS_DATA");
        errorKeys.put(0x8E06, "Landi_MPOS_RET_INVALID_LE");
        errorKeys.put(0x8E10, "Landi_MPOS_RET_TIMEOUT");
        errorKeys.put(0x8E11, "Landi_MPOS_RET_USER_CANCEL");
        errorKeys.put(0x8E12, "Landi_MPOS_RET_CMD_CANCELED");
        errorKeys.put(0x8E13, "Landi_MPOS_RET_CMD_UNSUPPORT");
        errorKeys.put(0x8E20, "Landi_MPOS_RET_FILESYS_ERROR");
        errorKeys.put(0x8E21, "Landi_MPOS_RET_FILESYS_RECORD_OVERRUN");
        errorKeys.put(0x8E22, "Landi_MPOS_RET_FILESYS_NOEXIST");
        errorKeys.put(0x8E30, "Landi_MPOS_RET_PRINT_ERROR");
        errorKeys.put(0x8E31, "Landi_MPOS_RET_PRINT_PAPER_OUT");
        errorKeys.put(0x8E40, "Landi_MPOS_RET_INVALID_TRACK_DATA");
        errorKeys.put(0x8E50, "Landi_MPOS_RET_CARD_NOT_PRESENT");
        errorKeys.put(0x8E51, "Landi_MPOS_RET_CARD_NOT_POWER");
        errorKeys.put(0x8E52, "Landi_MPOS_RET_CARD_POWER_ERROR");
        errorKeys.put(0x8E53, "Landi_MPOS_RET_CARD_UNPOWER_ERROR");
        errorKeys.put(0xCA01, "Landi_MPOS_RET_PINPAD_ERROR");
        errorKeys.put(0xCA02, "Landi_MPOS_RET_PINPAD_CHECK_KEY_ERROR");
        errorKeys.put(0xCA03, "Landi_MPOS_RET_PINPAD_LOADKEY_ERROR");
        errorKeys.put(0xCA04, "Landi_MPOS_RET_PINPAD_SELECT_KEY_ERROR");
        errorKeys.put(0xC201, "Landi_MPOS_PACK_MAC_CHECK_ERROR");
        errorKeys.put(0xC202, "Landi_MPOS_PACK_ENC_ERROR");
        errorKeys.put(0xC203, "Landi_MPOS_PACK_MAC_COMPUTE_ERROR");
        errorKeys.put(0xC100, "Landi_MPOS_EMVL2_NEED_DATE_LOST");
        errorKeys.put(0xC101, "Landi_MPOS_EMVL2_STORE_FULL");
        errorKeys.put(0xC102, "Landi_MPOS_EMVL2_AID_EMPTY");
        errorKeys.put(0xC103, "MPOS_EMVL2_APP_EMPTY");
        errorKeys.put(0xC105, "Landi_MPOS_EMVL2_DOL_NOEXIST");
        errorKeys.put(0xC10A, "Landi_MPOS_EMVL2_APP_LOCK");
        errorKeys.put(0xC10B, "Landi_MPOS_EMVL2_CARD_LOCK");
        errorKeys.put(0xC120, "Landi_MPOS_EMVL2_TLV_DATA_ERR");
    }

    /**
     * Returns the localized text for errorCode, or the Chinese text if localization yields null,
     * or null if neither exists. For 0x8E31 the key is Landi_MPOS_RET_PRINT_PAPER_OUT; if
     * StringResources returns null for it, the Chinese entry for 0x8E31 is returned.
     */
    public static String getErrorMessage(int errorCode) {
        String message = null;
        String key = errorKeys.get(errorCode);
        // An unknown code such as 0x9999 still gets the generic Landi_UNKNOWN_ERROR text; only if
        // that also resolves to null does it fall through to the Chinese map, which has no entry
        // for it and so returns null.
        if (key != null)
            message = StringResources.lookupString(key);
        else
            message = StringResources.lookupString("Landi_UNKNOWN_ERROR");
        // This fallback looks up the code, not the key, so for 0x14 or 0x16, which have keys but
        // no Chinese text, a null lookup ends in null.
        if (message == null)
            message = chineseMessages.get(errorCode);
        return message;
    }
}
