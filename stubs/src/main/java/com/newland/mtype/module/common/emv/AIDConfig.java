/* Stand-in for the Newland ME SDK's AIDConfig: one application's parameters as the reader keeps them. */
package com.newland.mtype.module.common.emv;

import java.util.HashMap;
import java.util.Map;

public class AIDConfig {
    final Map<String, Object> values = new HashMap<String, Object>();

    public byte[] getAid() {
        return (byte[]) values.get("aid");
    }

    public void setAid(byte[] v) { values.put("aid", v); }
    public void setAppSelectIndicator(int v) { values.put("asi", v); }
    public void setAppVersionNumberTerminal(byte[] v) { values.put("ver", v); }
    public void setTacDefault(byte[] v) { values.put("tacDefault", v); }
    public void setTacOnLine(byte[] v) { values.put("tacOnline", v); }
    public void setTacDenial(byte[] v) { values.put("tacDenial", v); }
    public void setTerminalFloorLimit(byte[] v) { values.put("floor", v); }
    public void setThresholdValueForBiasedRandomSelection(byte[] v) { values.put("threshold", v); }
    public void setMaxTargetPercentageForBiasedRandomSelection(int v) { values.put("maxTarget", v); }
    public void setTargetPercentageForRandomSelection(int v) { values.put("target", v); }
    public void setDefaultDDOL(byte[] v) { values.put("ddol", v); }
    public void setOnLinePinCapability(int v) { values.put("onlinePin", v); }
    public void setEcTransLimit(byte[] v) { values.put("ecLimit", v); }
    public void setNciccOffLineFloorLimit(byte[] v) { values.put("clFloor", v); }
    public void setNciccTransLimit(byte[] v) { values.put("clLimit", v); }
    public void setNciccCVMLimit(byte[] v) { values.put("clCvm", v); }
}
