package com.jalsafen.utils.client.bean.response;

import com.jalsafen.utils.client.base.BaseResponse;

/**
 * nfc 签名请求响应实体
 * 
 */

public class ResponseNfcSignBean extends BaseResponse {

}
