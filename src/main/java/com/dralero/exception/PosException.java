package com.dralero.exception;

import java.util.HashMap;

/**
 * MPOS命令异常
 *
 */
public class PosException extends Exception {

    /**
     * The three tables use separate code ranges: packet errors 0x11–0x14, runtime exceptions
     * 0x21–0x23 and command errors 0x01–0x0f.
     */
    private static HashMap<Byte, String> packetErrors;
    private static HashMap<Byte, String> exceptionMessages;
    private static HashMap<Byte, String> commandErrors;

    static {
        packetErrors = new HashMap<Byte, String>();
        packetErrors.put((byte) 0x11, "不可识别的包类型");
        packetErrors.put((byte) 0x12, "校验和错误");
        packetErrors.put((byte) 0x13, "包序号重复");
        packetErrors.put((byte) 0x14, "不识别的指令");

        exceptionMessages = new HashMap<Byte, String>();
        exceptionMessages.put((byte) 0x21, "空指针异常");
        exceptionMessages.put((byte) 0x22, "数组越界异常");
        exceptionMessages.put((byte) 0x23, "字符转码异常");

        commandErrors = new HashMap<Byte, String>();
        commandErrors.put((byte) 0x01, "主密钥不存在");
        commandErrors.put((byte) 0x02, "工作密钥不存在");
        commandErrors.put((byte) 0x03, "CHECKVALUE错误");
        commandErrors.put((byte) 0x04, "参数错误");
        commandErrors.put((byte) 0x05, "可变数据域长度错误");
        commandErrors.put((byte) 0x06, "帧格式错误");
        commandErrors.put((byte) 0x07, "执行异常");
        commandErrors.put((byte) 0x08, "数据库操作失败");
        commandErrors.put((byte) 0x09, "无打印机");
        commandErrors.put((byte) 0x0a, "未知指令");
        commandErrors.put((byte) 0x0b, "LRC校验失败");
        commandErrors.put((byte) 0x0c, "交易超时");
        commandErrors.put((byte) 0x0d, "其它异常");
        commandErrors.put((byte) 0x0f, "暂不支持该参数");

        // Map insertion order has no effect, so adding 0x0e after 0x0f changes nothing.
        commandErrors.put((byte) 0x0e, "终端锁机");
    }

    /**
     * MPOS异常代码
     */
    private byte code;

    /**
     * Constructs an MPOS exception.
     *
     * @param message the detail message
     */
    public PosException(byte code, String message) {
        // The message is used as given, with no table lookup.
        super(message);
        this.code = code;
    }

    /**
     * Constructs an MPOS exception according to the specified error
     * code.
     *
     * @param type type of the error code
     * @param code error code
     */
    public PosException(int type, byte code) {
        // messageFor never returns null, because an unknown type or code still gets a generic
        // message.
        super(PosException.messageFor(type, code));
        this.code = code;
    }

    /**
     * Returns error message of the specified error code and type.
     *
     * @param type type of the error code
     * @param code error code
     * @return error message of the specified error code and type
     */
    private static String messageFor(int type, byte code) {
        String message;

        // Type 1 selects packet errors and type 3 selects runtime exceptions. Every other type
        // value, not only one, falls through to the command table.
        if (type == 1) {
            message = PosException.packetErrors.get(code);
            if (message == null) {
                message = "其他包通讯错误";
            }
        } else {
            if (type == 3) {
                message = PosException.exceptionMessages.get(code);
                if (message == null) {
                    message = "其他执行异常";
                }
            } else {
                message = PosException.commandErrors.get(code);
                if (message == null) {
                    message = "其他指令操作错误";
                }
            }
        }

        return message;
    }

    /**
     * @return the code of exception
     */
    public byte getCode() {
        // Only the raw code is kept, not its type, so callers must know which table it came from.
        return code;
    }

}
