/*
 * Login result holding what a session needs, all as plain strings. It carries the customer number,
 * operator code, login key and MAC key. It also records the binding flag, business type, shop
 * number, terminal type and user type.
 */
package com.jalsafen.utils.client.bean.response;

import com.jalsafen.utils.client.base.BaseResponse;

public class ResponseLefuTongLoginBean extends BaseResponse{
	
	/**用户编号*/
	public String  customerNo;	
	/**签名生成方式与login_key一样*/
	public String  operatorCode;
	/**服务器开放接口的登录令牌*/
	public String  lefuTongLoginKey;	
	/**会话key，签名生成的是经过摘要算法会在每次登录提交交易的时候都要使用这个值*/
	public String  loginKey;
	/**签名key本地保存*/
	public String  macKey;	
	/**=“Y”：表示已绑定；=“N”：表示未绑定*/
    public String  bindFlag;
    /**对应用户的营业类型*/
    public String  mcc;
    /**如果激活时就是传的pk,那么返回给app的就是界面上设置的pk*/
    public String  pk;
    /**商户号*/
    public String  shopNo;
    /**终端类型标识*/
    public String  deviceTypes;
    /**用户类型，用于判断用户是普通用户还是商家*/
    public String  userType;
    
	/**
	 * Prints every field verbatim, including loginKey, macKey and lefuTongLoginKey.
	 */
	@Override
	public String toString() {
		return "ResponseLefuTongLoginBean [customerNo=" + customerNo
				+ ", operatorCode=" + operatorCode + ", lefuTongLoginKey="
				+ lefuTongLoginKey + ", loginKey=" + loginKey + ", macKey="
				+ macKey + ", bindFlag=" + bindFlag + ", mcc=" + mcc + ", pk="
				+ pk + ", shopNo=" + shopNo + ", deviceTypes=" + deviceTypes
				+ ", userType=" + userType + "]";
	}
    
    
}
