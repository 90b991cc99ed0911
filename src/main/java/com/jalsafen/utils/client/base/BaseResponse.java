/*
 * Common result fields, a response code and an error message, inherited by the response beans.
 */
package com.jalsafen.utils.client.base;

/**
 * 基础响应数据实体类
 */
public abstract class BaseResponse {
    public String responseCode;
    public String errorMsg;

}
