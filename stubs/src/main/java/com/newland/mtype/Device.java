/* Stand-in for the Newland ME SDK's Device: one connected reader with its modules, key store and parameters. */
package com.newland.mtype;

import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.external.me11.ME11External;
import com.newland.mtype.tlv.TLVPackage;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

public class Device {
    private final DeviceInfo info;
    private final Map<ModuleType, Object> modules = new EnumMap<ModuleType, Object>(ModuleType.class);
    private final ME11External me11;
    private final TLVPackage params = new TLVPackage();

    public Device(String sn, String model) {
        info = new DeviceInfo(sn, model);
        EmvModule emv = new EmvModule(sn);
        modules.put(ModuleType.COMMON_CARDREADER, new CardReader());
        modules.put(ModuleType.COMMON_SWIPER, new Swiper());
        modules.put(ModuleType.COMMON_EMV, emv);
        modules.put(ModuleType.COMMON_ME11EMV, emv);
        modules.put(ModuleType.COMMON_PININPUT, new PinInput());
        if (info.isSupportLCD()) modules.put(ModuleType.COMMON_LCD, new LCD());
        me11 = info.isSupportAudio() ? new ME11External() : null;
    }

    public Object getStandardModule(ModuleType type) {
        return modules.get(type);
    }

    public Object getExModule(String name) {
        return "ME11_EXTERNAL".equals(name) ? me11 : null;
    }

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    /** The stored parameters; the tag asked for comes back under its own number. */
    public TLVPackage getDeviceParams(int tag) {
        TLVPackage out = new TLVPackage();
        int t = tag;
        if ((t & 0xFF0000) == 0xFF0000) t &= 0xFFFF;
        else if ((t & 0xFF00) == 0xFF00) t &= 0xFF;
        if (params.getValue(tag) != null) out.append(t, params.getValue(tag));
        return out;
    }

    public void setDeviceParams(TLVPackage values) {
        params.unpack(values.pack());
    }

    public void reset() {
    }

    public void updateApp(InputStream in) throws Exception {
        byte[] buf = new byte[4096];
        while (in.read(buf) > 0) {
            // the stand-in reader takes the firmware as it is
        }
    }
}
