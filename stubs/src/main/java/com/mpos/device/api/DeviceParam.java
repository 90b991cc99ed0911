/*
 * Stand-in for the yeepay mPOS device API's com.mpos.device.api.DeviceParam: the parameters a device keeps.
 */
package com.mpos.device.api;

public enum DeviceParam {
    DeviceParamTrmnlNo, DeviceParamMerchNo, DeviceParamBatchNo, DeviceParamFlowNo, DeviceParamSignFlag,
    DeviceParamSettleFlag, DeviceParamParamterVersion, DeviceParamParamterTaskId, DeviceParamSoftVersion,
    DeviceParamSoftTaskId, DeviceParamMerchNm, DeviceParamDebitTotalAmount, DeviceParamDebitTotalCount,
    DeviceParamCreditTotalAmount, DeviceParamCreditTotalCount, DeviceParamSignedDate,
    DeviceParamLastOrderPrintStatus, DeviceParamMerchCode, DeviceParamUpadteUrl, DeviceParamUnconfirmRecord,
    DeviceParamTmsFlag, DeviceParamPosYear, DeviceParamPosDate, DeviceParamPosSN
}
