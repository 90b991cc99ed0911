/*
 * Turns server replies into client bean objects, one static method per reply shape, with no shared
 * state, so the methods can be called in any order. Most methods first hand the raw text to
 * checkError. It returns an error-code pair when a JSON object carries errCode and null otherwise,
 * and it throws for text that is neither a JSON object nor an array. The caller wraps a non-null
 * pair in a WSError with its own integer. The rest of each method either requires resultCode "00"
 * and reads a nested result object, or reads flat top-level fields such as result and reason.
 * Several methods declared to throw WSError turn parse failures into WSError(33, ...), while
 * others log the failure and return a partly filled bean, so a caller has to know which style a
 * method uses.
 */
package com.jalsafen.utils.client.api;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.AppUpdateResult;
import com.jalsafen.utils.client.bean.BBPOSInitializationResult;
import com.jalsafen.utils.client.bean.BBPOSTransResult;
import com.jalsafen.utils.client.bean.Bank;
import com.jalsafen.utils.client.bean.CCPBResult;
import com.jalsafen.utils.client.bean.CCPBVO;
import com.jalsafen.utils.client.bean.ChangeTransFeeResult;
import com.jalsafen.utils.client.bean.City;
import com.jalsafen.utils.client.bean.DebitInfoBean;
import com.jalsafen.utils.client.bean.DevStatcResult;
import com.jalsafen.utils.client.bean.DroiderResult;
import com.jalsafen.utils.client.bean.FindUsrNameResult;
import com.jalsafen.utils.client.bean.GetSignPicResult;
import com.jalsafen.utils.client.bean.HelpCenterBean;
import com.jalsafen.utils.client.bean.HelpCenterResult;
import com.jalsafen.utils.client.bean.HqbAtRollinResult;
import com.jalsafen.utils.client.bean.HqbAutomaticRollinResult;
import com.jalsafen.utils.client.bean.HqbCancelOrderResult;
import com.jalsafen.utils.client.bean.HqbGetBuyResult;
import com.jalsafen.utils.client.bean.HqbMainScreenResult;
import com.jalsafen.utils.client.bean.HqbProfitListResult;
import com.jalsafen.utils.client.bean.HqbProfitVO;
import com.jalsafen.utils.client.bean.HqbProtocolResult;
import com.jalsafen.utils.client.bean.HqbRollInResult;
import com.jalsafen.utils.client.bean.HqbRollOutListResult;
import com.jalsafen.utils.client.bean.HqbRollOutResult;
import com.jalsafen.utils.client.bean.HqbRollOutVO;
import com.jalsafen.utils.client.bean.HqbRollinListResult;
import com.jalsafen.utils.client.bean.HqbRollinVO;
import com.jalsafen.utils.client.bean.HqbSellResult;
import com.jalsafen.utils.client.bean.ImaUPathVO;
import com.jalsafen.utils.client.bean.ImagePathResult;
import com.jalsafen.utils.client.bean.MainScreenResult;
import com.jalsafen.utils.client.bean.MsgCenterGroupUnreadBean;
import com.jalsafen.utils.client.bean.MsgCenterListVO;
import com.jalsafen.utils.client.bean.MsgCenterRegisterJPushBean;
import com.jalsafen.utils.client.bean.MsgCenterTiXingBean;
import com.jalsafen.utils.client.bean.MsgCenterUnReadNumBean;
import com.jalsafen.utils.client.bean.NoticeResult;
import com.jalsafen.utils.client.bean.NoticeVO;
import com.jalsafen.utils.client.bean.OpenTXResult;
import com.jalsafen.utils.client.bean.OwnDevResult;
import com.jalsafen.utils.client.bean.OwnDeviceVO;
import com.jalsafen.utils.client.bean.PayOderResult;
import com.jalsafen.utils.client.bean.PayOrderBean;
import com.jalsafen.utils.client.bean.PayResult;
import com.jalsafen.utils.client.bean.PaymentVO;
import com.jalsafen.utils.client.bean.QrCodeResult;
import com.jalsafen.utils.client.bean.QuestionVO;
import com.jalsafen.utils.client.bean.RealNameInfo;
import com.jalsafen.utils.client.bean.RegistProduct;
import com.jalsafen.utils.client.bean.ResponseVerifyBean;
import com.jalsafen.utils.client.bean.SelfHelpOrderDetailedBean;
import com.jalsafen.utils.client.bean.SelfHelpOrderInfo;
import com.jalsafen.utils.client.bean.SelfHelpOrderResult;
import com.jalsafen.utils.client.bean.SettleCardResult;
import com.jalsafen.utils.client.bean.SettleCardVO;
import com.jalsafen.utils.client.bean.SubBank;
import com.jalsafen.utils.client.bean.TXShowResult;
import com.jalsafen.utils.client.bean.TYResult;
import com.jalsafen.utils.client.bean.TransDetailResult;
import com.jalsafen.utils.client.bean.TransFee;
import com.jalsafen.utils.client.bean.TransOrderResult;
import com.jalsafen.utils.client.bean.TransOrderVO;
import com.jalsafen.utils.client.bean.TransSumResult;
import com.jalsafen.utils.client.bean.TransSumVO;
import com.jalsafen.utils.client.bean.UploadPicResult;
import com.jalsafen.utils.client.bean.ZZTXMainResult;
import com.jalsafen.utils.client.bean.ZZTXSendResult;
import com.jalsafen.utils.client.bean.request.CurrencyResult;
import com.jalsafen.utils.client.bean.request.CurrencyResultValue;
import com.jalsafen.utils.client.bean.response.ResponseCardInfoBean;
import com.jalsafen.utils.client.bean.response.RzProcessStatusBean;
import com.jalsafen.utils.http.CommonUtil;
import com.jalsafen.utils.http.KeyValue;
import com.jalsafen.utils.http.WSError;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsers here use org.json getX for fields that must exist, so one missing key makes the whole
 * parse fail. They use optX for fields that may be absent, which yield "" for strings, 0 for ints
 * and NaN for doubles.
 */
public class JsonResponseParser {

	/**
	 * 检查是否有错,有错则返回错误码和错误信息,既不是对象也不是数组时抛出异常
	 * @param response
	 * @throws WSError
	 */
	private static KeyValue checkError(String response) throws WSError {
		// Returns the error pair when the response is a JSON object carrying errCode. Returns null
		// when it is an object without errCode or any JSON array, and throws WSError(33, "E000")
		// when the text is neither. Callers decide which code to wrap the pair in and whether to
		// use its key or its value.
		try {
			JSONObject data = new JSONObject(response);
			if (data.has("errCode")) {
				// there is an err
				String errCode = data.getString("errCode");
				// errMsg is read with getString, so an object with errCode but no errMsg throws
				// here. It then falls to the catch, fails the array retry and ends as WSError(33,
				// "E000") rather than as a pair.
				String errMsg = data.getString("errMsg");
				return new KeyValue(errCode, errMsg);
			}else {
				return null;
			}
		} catch (JSONException e) {
			AppLog.error("json err,", e);
			// Reached when the text is not an object. A valid array is not an error carrier, so it
			// passes as null and callers deal with it. Anything else, such as an empty string or
			// HTML, is reported as E000.
			try {
				new JSONArray(response);
				return null;
			} catch (JSONException ex) {
				AppLog.error("json err,", e);
				throw new WSError(33, "E000");
			}
		}
	}
	
	/**
	 * Any errCode in the reply becomes WSError(803) with the pair's key. Then flag, updateUrl and
	 * description must all be present, and flag must convert to an int, or the method throws
	 * WSError(33, "E000").
	 */
	public static AppUpdateResult parseAppUpdate(String response) throws WSError {
		AppUpdateResult result = new AppUpdateResult();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(803, kv.key);
		}
		
		try {
			JSONObject json = new JSONObject(response);
			result.updateType = json.getInt("flag");
			result.updateUrl = json.getString("updateUrl");
			result.description = json.getString("description");
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}
	
	public static ResponseVerifyBean parseVerifyAuth(String response) {
		// Never throws. The three fields are read in order with getString, so a failure keeps what
		// was read before it. For example, a reply with resultCode and resultMsg but no result
		// returns a bean whose result is still unset.
		ResponseVerifyBean verifyResponse = new ResponseVerifyBean();
		try {
			JSONObject jsonObject = new JSONObject(response);
			verifyResponse.resultCode = jsonObject.getString("resultCode");
			verifyResponse.resultMsg = jsonObject.getString("resultMsg");
			verifyResponse.result = jsonObject.getString("result");
		} catch (JSONException e) {
			e.printStackTrace();
			AppLog.error("verify auth json parse err,", e);
			
		}
		return verifyResponse;
	}
	
	/**
	 * 添加的credit过程的
	 */
	public static RzProcessStatusBean parseRzStatus(String response) {
		// The WSError thrown for an errCode reply, like any other exception, is caught by the
		// Exception handler below. The bean is therefore returned in every exception case, and
		// callers see trouble only as unset codes.
		RzProcessStatusBean bean = new RzProcessStatusBean();
		try {
			KeyValue kv = checkError(response);
			if (kv != null) {
				throw new WSError(33, kv.key);
			}
			// The empty check only matters for the JSON step. checkError above already throws for
			// empty text, and the outer catch absorbs that.
			if (!TextUtils.isEmpty(response)) {
				JSONObject json = new JSONObject(response);
				String returnCode = json.optString("resultCode");
				String returnMsg = json.optString("resultMsg");
				// Only resultCode "00" fills the nested result. Other codes leave bean.result
				// unset and expose just the code and message.
				if (TextUtils.equals("00", returnCode)) {
					RzProcessStatusBean.Result result = new RzProcessStatusBean.Result();
					// optJSONObject yields null when result is missing, and the next optString
					// then throws. The catch absorbs it, and because returnCode and returnMsg are
					// assigned only after this block, the bean comes back with neither set.
					JSONObject resultJson = json.optJSONObject("result");
					result.creditCheckInfo = resultJson.optString("creditCheckInfo");
					result.creditStatus = resultJson.optString("creditStatus");
					result.verifaceInfo = resultJson.optString("verifaceInfo");
					result.context = resultJson.optString("context");
					result.amountLimit = resultJson.optString("amountLimit");
					result.bankAccountName = resultJson.optString("bankAccountName");
					result.bankCardNo = resultJson.optString("bankCardNo");
					result.bankCode = resultJson.optString("bankCode");
					result.isVeriface = resultJson.optString("isVeriface");
					result.faceLimit = resultJson.optString("faceLimit");
					result.icLimit = resultJson.optString("icLimit");
					result.magNoCheckLimit = resultJson.optString("magNoCheckLimit");
					result.magCheckLimit = resultJson.optString("magCheckLimit");
					bean.result = result;
				}
				bean.returnCode = returnCode;
				bean.returnMsg = returnMsg;
			}
		} catch (Exception e) {
			AppLog.error("parse rz process status ex" + e);
		}
		return bean;
	}
	
	/**
	 * 对外提供解析消息未读数数据
	 * @param response
	 * @return
	 */
	public static MsgCenterUnReadNumBean parseUnreadNum(String response) {
		// Reads code and msg from any valid object, and takes content only when code is "0000",
		// the success value used by the message-center parsers here. A non-JSON reply is logged
		// and the empty bean returned.
		MsgCenterUnReadNumBean bean = new MsgCenterUnReadNumBean();
		try {
			JSONObject json = new JSONObject(response);
			bean.code = json.optString("code");
			bean.msg = json.optString("msg");
			if ("0000".equals(bean.code)) {
				bean.content = json.optString("content");
			}
		} catch (JSONException e) {
			AppLog.error("parase msg center group unread--jsonexception==" + e);
			e.printStackTrace();
		}
		return bean;
	}
	
	/**
	 * 向消息中心注册jpush值
	 * @param response
	 * @return
	 */
	public static MsgCenterRegisterJPushBean parseJPushRegister(String response) {
		// Same shape as the unread count parser but with no payload: the caller gets code and msg,
		// both "" when absent, and nothing is thrown for a JSONException.
		MsgCenterRegisterJPushBean bean = new MsgCenterRegisterJPushBean();
		try {
			JSONObject json = new JSONObject(response);
			bean.code = json.optString("code");
			bean.msg = json.optString("msg");
		} catch (JSONException e) {
			AppLog.error("parase msg center register jpush--jsonexception==" + e);
			e.printStackTrace();
		}
		return bean;
	}
	
	/**
	 * 对外提供解析提醒未读分类
	 * @param response
	 * @return
	 */
	public static MsgCenterGroupUnreadBean parseGroupUnread(String response) {
		MsgCenterGroupUnreadBean group = new MsgCenterGroupUnreadBean();
		// The list starts empty, so a success reply with no content or an empty content array
		// still yields an empty list instead of null.
		List<MsgCenterGroupUnreadBean.MsgGroupUnread> content = new ArrayList<MsgCenterGroupUnreadBean.MsgGroupUnread>();
		try {
			JSONObject json = new JSONObject(response);
			group.code = json.optString("code");
			group.msg = json.optString("msg");
			if ("0000".equals(group.code)) {
				JSONArray array = json.optJSONArray("content");
				MsgCenterGroupUnreadBean.MsgGroupUnread groupItem;
				// Each entry is read with optJSONObject. An element that is not an object gives
				// null, and the optString call throws NullPointerException, which is not a
				// JSONException and so escapes this method.
				if (array != null && array.length() > 0) {
					for (int i =0; i < array.length(); i++) {
						groupItem = new MsgCenterGroupUnreadBean.MsgGroupUnread();
						JSONObject itemJson = array.optJSONObject(i);
						groupItem.dateTime = itemJson.optString("dateTime");
						groupItem.msgGroup = itemJson.optString("msgGroup");
						groupItem.num = itemJson.optString("num");
						content.add(groupItem);
					}
				}
			}
			// Assigned outside the success check, so a non-"0000" code also gets an empty list.
			// Only a JSONException before this line leaves content unset.
			group.content = content;
		} catch (JSONException e) {
			AppLog.error("msg center parase group unread--jsonexception==" + e);
			e.printStackTrace();
		}
		return group;
	}
	
	/**
	 * 查询提醒列表信息
	 * @param response
	 * @return
	 */
	public static MsgCenterTiXingBean parseTiXingList(String response) {
		MsgCenterTiXingBean tiXingBean = new MsgCenterTiXingBean();
		List<MsgCenterListVO> voList = new ArrayList<MsgCenterListVO>();
		try {
			JSONObject json = new JSONObject(response);
			tiXingBean.code = json.optString("code");
			tiXingBean.msg = json.optString("msg");
			if ("0000".equals(tiXingBean.code)) {
				JSONArray array = json.optJSONArray("content");
				MsgCenterListVO msgListVo;
				if (array != null && array.length() > 0) {
					for (int i =0; i < array.length(); i++) {
						msgListVo = new MsgCenterListVO();
						JSONObject itemJson = array.optJSONObject(i);
						// id, announceId and userRead are read with optInt and fall back to 0 when
						// missing or not numeric. The text fields fall back to "" and entries keep
						// server order.
						msgListVo.id = itemJson.optInt("id");
						msgListVo.userNo = itemJson.optString("userNo");
						msgListVo.contentTxt = itemJson.optString("contentTxt");
						msgListVo.title = itemJson.optString("title");
						msgListVo.summary = itemJson.optString("summary");
						msgListVo.sendTime = itemJson.optString("sendTime");
						msgListVo.msgGroup = itemJson.optString("msgGroup");
						msgListVo.announceId = itemJson.optInt("announceId");
						msgListVo.createTime = itemJson.optString("createTime");
						msgListVo.url = itemJson.optString("url");
						msgListVo.userRead = itemJson.optInt("userRead");
						voList.add(msgListVo);
					}
				}
			}
			// As in parseGroupUnread, a reply with a non-success code still receives the empty
			// list rather than null.
			tiXingBean.content = voList;
		} catch (JSONException e) {
			AppLog.error("msg center parase group data--jsonexception==" + e);
			e.printStackTrace();
		}
		return tiXingBean;
	}
	
	/**
	 * 解析获取签购单图片
	 * @param is
	 * @return
	 * @throws WSError 
	 */
	public static GetSignPicResult parseSignPic(InputStream is) throws WSError {
		// Reads the whole stream into memory and decides by size whether it holds an image or a
		// short text error code.
		GetSignPicResult signPic = new GetSignPicResult() ;
		// A null stream has nothing to read and is reported as E000 before any other work is done.
		if (is == null) {
			throw new WSError(33, "E000");
		}
		try {
			byte[] imageData =CommonUtil.readBytes(is);
			AppLog.debug("imagedata size:" + (imageData != null ? imageData.length : 0));
			// A read that fails (readBytes throws) ends in WSError(33, "E000") through the catch.
			if (imageData.length < 50) {
				signPic.errCode = new String(imageData);
				signPic.bitmap = null;
			}else {
				signPic.bitmap = null;
				BitmapFactory.Options option = new BitmapFactory.Options();
				// decodeByteArray returns null when the bytes are not a decodable image, and
				// errCode is still set to succ, so succ alone does not guarantee a bitmap.
				signPic.bitmap=BitmapFactory.decodeByteArray(imageData, 0, imageData.length,option);
				signPic.errCode = "succ";
			}
			return signPic;
		} catch (Exception e) {
			AppLog.error("sign pic parse failed:", e);
			throw new WSError(33, "E000");
		}
	}
	
	public static CurrencyResultValue parseCurrencyValue(String response,String objectkey){
		// Generic reader for replies whose result object holds one value of interest; objectkey
		// names that field, and it is read only when resultCode is "00". A missing result object
		// makes getJSONObject throw, which the catch logs, so the bean comes back with codes but
		// no objectValue.
		CurrencyResultValue resultvalue = new CurrencyResultValue();
		try{
			JSONObject json = new JSONObject(response);
			resultvalue.resultCode = json.optString("resultCode");
			resultvalue.resultMsg = json.optString("resultMsg");
			if("00".equals(resultvalue.resultCode)){
				JSONObject objecjson = json.getJSONObject("result");
				resultvalue.objectValue = objecjson.optString(objectkey);
			}
		}catch(Exception e){
			AppLog.error("CurrencyResult---err==" + e);
		}
		return resultvalue;
	}
	
	public static HashMap<Integer, Bank> parseBankList(String response) throws WSError {
		// Each bank is keyed by its array position, so keys run 0..n-1 in server order. Read the
		// map by index, since HashMap iteration order is not defined.
		HashMap<Integer, Bank> maps = new HashMap<Integer, Bank>();
		try{
			// checkError runs inside the try and the catch takes Exception, so the WSError(1096)
			// thrown here and below is also caught and re-thrown as WSError(33, "E000"). Every
			// failure of this method reaches the caller as that one code.
			KeyValue kv = checkError(response);
			if (kv != null) {
				throw new WSError(1096, kv.key);
			}
			
			JSONObject json = new JSONObject(response);
			String resultCode = json.getString("resultCode");
			if("00".equals(resultCode)){
				JSONArray array = json.getJSONArray("result");
				for (int i = 0; i < array.length(); i++) {
					// opt returns the raw element. A non-object element fails the cast, and a
					// missing bankName or bankCode fails getString; both end in E000.
					JSONObject bankJson = (JSONObject) array.opt(i);
					Bank bank = new Bank(bankJson.getString("bankName"),bankJson.getString("bankCode"));
					maps.put(i, bank);
				}
			}else{
				throw new WSError(1096, json.getString("resultMsg"));
			}
			return maps;
		}catch(Exception e){
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
	}

	/**
	 * Reads only the top-level resultCode and resultMsg. Any exception is logged and swallowed,
	 * and either field is "" when absent from a valid object.
	 */
	public static CurrencyResult parseCurrencyResult(String response){
		CurrencyResult result = new CurrencyResult();
		try{
			JSONObject json = new JSONObject(response);
			result.resultCode = json.optString("resultCode");
			result.resultMsg = json.optString("resultMsg");
		}catch(Exception e){
			AppLog.error("CurrencyResult---err==" + e);
		}
		return result;
	}
	
	public static HashMap<Integer, City> parseCityList(String response) throws WSError {
		// Like parseBankList, the map key is the array position. Here, though, the errCode pair is
		// checked outside the try and the catch takes only JSONException. WSError(1078) therefore
		// reaches the caller with the pair's value or the reply's resultMsg.
		HashMap<Integer, City> maps = new HashMap<Integer, City>();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(1078, kv.value);
		}
		
		try {
			JSONObject json = new JSONObject(response);
			String resultCode = json.getString("resultCode");
			if("00".equals(resultCode)){
				JSONArray array = json.getJSONArray("result");
				for (int i = 0; i < array.length(); i++) {
					// A non-object element causes a ClassCastException, which this catch does not
					// cover and which therefore propagates unchanged.
					JSONObject cityJson = (JSONObject) array.opt(i);
					City city = new City(cityJson.getString("code"),cityJson.getString("name"));
					maps.put(i, city);
				}
			}else{
				throw new WSError(1078, json.getString("resultMsg"));
			}
			return maps;
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
	}

	public static HashMap<String, SubBank> parseSubBankMap(String response) throws WSError {
		// Branches are keyed by name, so two branches with the same name collapse to one, the
		// later array entry replacing the earlier.
		HashMap<String,SubBank> map = new HashMap<String, SubBank>();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(1080, kv.value);
		}
		
		try {
			JSONObject json = new JSONObject(response);
			String resultCode = json.getString("resultCode");
			if("00".equals(resultCode)){
				JSONArray array = json.getJSONArray("result");
				for (int i = 0; i < array.length(); i++) {
					JSONObject branchJson = (JSONObject) array.opt(i);
					// Each entry needs code, name and clearingBankCode. name is read twice, once
					// as the key and once for the SubBank.
					map.put(branchJson.getString("name"),
							new SubBank(branchJson.getString("code"),
								branchJson.getString("name"),
								branchJson.getString("clearingBankCode")));
				}
			}else{
				throw new WSError(1080, json.getString("resultMsg"));
			}
			return map;
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
	}

	public static String parseResultMsg(String response) throws WSError {
		// Returns resultMsg on a "00" reply and throws WSError(1088) with that message otherwise.
		// That WSError is not a JSONException, so it leaves the method unchanged instead of
		// becoming E000.
		String retMsg = null;
		KeyValue kv = checkError(response);
		// 有错误时返回null
		if (kv == null) {
			try {
				JSONObject json = new JSONObject(response);
				// A missing resultCode, or a missing resultMsg on either path, throws
				// JSONException, which is reported as E000.
				if ("00".equals(json.getString("resultCode"))) {
					retMsg = json.getString("resultMsg");
				} else {
					throw new WSError(1088,
							json.getString("resultMsg"));
				}
			} catch (JSONException e) {
				AppLog.error("json parse err,", e);
				throw new WSError(33, "E000");
			}
		}
		return retMsg;
	}

	public static RealNameInfo parseRealNameInfo(String response) throws WSError {
		// Unlike most parsers, a JSONException here is only logged. A success reply missing any of
		// the eight required fields returns null just like an errCode reply, and the caller cannot
		// tell the two apart.
		RealNameInfo info = null;
		KeyValue kv = checkError(response);
		// 有错误时返回null
		if (kv == null) {
			try {
				JSONObject json = new JSONObject(response);
				// A non-"00" code throws WSError(1088) with the reply's message, which passes
				// through the JSONException catch.
				if (!"00".equals(json.getString("resultCode"))) {
					throw new WSError(1088, json.getString("resultMsg"));
				}
				// The fields are filled on a local object and published to info only after the
				// last getString succeeds, so a partly filled record is never returned.
				RealNameInfo realNameInfo = new RealNameInfo();
				JSONObject resultJson = json.getJSONObject("result");
				realNameInfo.IDCard = resultJson.getString("IDCard");
				realNameInfo.bankAccountName = resultJson.getString("bankAccountName");
				realNameInfo.bankCode = resultJson.getString("bankCode");
				realNameInfo.checkStatus = resultJson.getString("checkStatus");
				realNameInfo.creditStatus = resultJson.getString("creditStatus");
				realNameInfo.debitCardNo = resultJson.getString("debitCardNo");
				realNameInfo.debitStatus = resultJson.getString("debitStatus");
				realNameInfo.phoneNo = resultJson.getString("phoneNo");
				info = realNameInfo;
			} catch (JSONException e) {
				AppLog.error("json parse err,", e);
			}
		}
		return info;
	}

	/**
	 * 
	 * QR result处理
	 * @param response
	 * @return
	 */
	public static QrCodeResult parseQrCode(String response) {
		// Codes are read with optString and so default to "", and the three paths are read only on
		// "00". A "00" reply without a result object throws JSONException, which leaves the paths
		// unset but keeps the codes.
		QrCodeResult resultBean = new QrCodeResult();
		try {
			JSONObject json = new JSONObject(response);
			resultBean.resultCode = json.optString("resultCode");
			resultBean.resultMsg = json.optString("resultMsg");
			if ("00".equals(resultBean.resultCode)) {
				JSONObject result = json.getJSONObject("result");
				resultBean.codePath = result.optString("codePath");
				resultBean.introducePath = result.optString("introducePath");
				resultBean.updateFlag = result.optString("updateFlag");
			}
		} catch (JSONException e) {
			AppLog.error("paraseQrCodeResult--errr==" + e);
			e.printStackTrace();
		}
		return resultBean;
	}
	
	public static TYResult parseTyResult(String response) {
		// Plain code and message reader that never throws. A non-JSON reply gives a bean with both
		// fields unset.
		TYResult tyResult = new TYResult();
		try {
			JSONObject json = new JSONObject(response);
			tyResult.resultCode = json.optString("resultCode");
			tyResult.resultMsg = json.optString("resultMsg");
		} catch (Exception e) {
			AppLog.error("paraTYResult－－－err==" + e);
		}
		return tyResult;
	}

	public static TYResult parseTySuccess(String response) {
		// Maps a success/reason style reply onto the same TYResult fields. optString renders a
		// boolean true as "true", so a reply with success true yields resultCode "true", not "00".
		TYResult tyResult = new TYResult();
		try {
			JSONObject json = new JSONObject(response);
			tyResult.resultCode = json.optString("success");
			tyResult.resultMsg = json.optString("reason");
		} catch (Exception e) {
			AppLog.error("paraTYResult－－－err==" + e);
		}
		return tyResult;
	}

	public static ResponseCardInfoBean parseCardInfo(String response) {
		// success is read as text, so only a boolean true or the string "true" selects the busData
		// branch; everything else copies reason into errorMsg.
		ResponseCardInfoBean cardInfo = new ResponseCardInfoBean();
		try {
			JSONObject json = new JSONObject(response);
			cardInfo.responseCode = json.optString("success");
			if ("true".equals(cardInfo.responseCode)) {
				// busData格式: result|bankNo|bankName
				String[] busData = json.optString("busData").split("\\|");
				cardInfo.result = busData[0];
				cardInfo.bankName = busData[2];
				cardInfo.bankNo = busData[1];
			} else {
				cardInfo.errorMsg = json.optString("reason");
			}
		} catch (Exception e) {
			AppLog.error("paraseResponseCardInfoBean---err==" + e);
		}
		return cardInfo;
	}

	public static void checkResult(String response) throws WSError{
		// Validation only: returns normally when the reply has no errCode and resultCode is "00".
		// Otherwise it throws WSError(1088) with the pair's value or the reply's resultMsg. A
		// reply lacking resultCode, or lacking resultMsg on failure, ends as E000.
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(1088, kv.value);
		}
		
		try{
			JSONObject json = new JSONObject(response);
			String resultCode = json.getString("resultCode");
			if(!"00".equals(resultCode)){
				throw new WSError(1088, json.getString("resultMsg"));
			}
		}catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
	}

	public static String parseVerifyCode(String response) throws WSError {
		// Success needs resultCode "00" and a result object carrying verifyCode. The same error
		// codes as checkResult apply on failure.
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(1088, kv.value);
		}
		
		try{
			JSONObject json = new JSONObject(response);
			String resultCode = json.getString("resultCode");
			if("00".equals(resultCode)){
				// json is reassigned to the nested object, so nothing from the top level can be
				// read after this line.
				json = json.getJSONObject("result");
				return json.getString("verifyCode");
			}else{
				throw new WSError(1088, json.getString("resultMsg"));
			}
		}catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
	}

	public static void checkPayResult(String response) throws WSError {
		// Same checks as checkResult, differing only in using WSError code 1092 for both the
		// errCode pair and a non-"00" reply.
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(1092, kv.value);
		}
		
		try{
			JSONObject json = new JSONObject(response);
			String resultCode = json.getString("resultCode");
			if(!"00".equals(resultCode)){
				throw new WSError(1092, json.getString("resultMsg"));
			}
		}catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
	}

	public static boolean isResultOk(String response) {
		// Boolean form of checkResult: every failure, including the WSError from checkError for
		// non-JSON text, is caught and reported as false. An errCode reply, a non-"00" reply and
		// an unreadable reply all look the same.
		boolean ret = false;
		try{
			if(checkError(response) == null){
				JSONObject json = new JSONObject(response);
				String resultCode = json.getString("resultCode");
				if("00".equals(resultCode)){
					ret = true;
				}
			}
		}catch (Exception e) {
			AppLog.error("json parse err,", e);
		}
		return ret;
	}
	
	public static boolean isResultOkChecked(String response) {
		// Same logic as isResultOk, step for step, including returning false for every exception.
		boolean ret = false;
		try{
			if(checkError(response) == null){
				JSONObject json = new JSONObject(response);
				String resultCode = json.getString("resultCode");
				if("00".equals(resultCode)){
					ret = true;
				}
			}
		}catch (Exception e) {
			AppLog.error("json parse err,", e);
		}
		return ret;
	}
	
	public static List<RegistProduct> parseRegistProducts(String response) throws WSError {
		// Collects pn and po pairs in server order. As in parseBankList, checkError and the
		// WSError(1094) throws sit inside a try whose catch takes Exception, so every failure
		// leaves as WSError(33, "E000").
		List<RegistProduct> products = new ArrayList<RegistProduct>();
		try{
			KeyValue kv = checkError(response);
			if (kv != null) {
				throw new WSError(1094, kv.key);
			}
			
			JSONObject json = new JSONObject(response);
			String resultCode = json.getString("resultCode");
			if("00".equals(resultCode)){
				JSONArray array = json.getJSONArray("result");
				for (int i = 0; i < array.length(); i++) {
					JSONObject rp = (JSONObject) array.opt(i);
					RegistProduct bank = new RegistProduct(rp.getString("pn"),rp.getString("po"));
					products.add(bank);
				}
			}else{
				throw new WSError(1094, json.getString("resultMsg"));
			}
			return products;
		}catch(Exception e){
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
	}

	/**
	 * 生活权益需要调用接口
	 * @param response
	 * @return
	 */
	public static DebitInfoBean parseDebitInfo(String response) throws WSError{
		// debitInfo is built only after checkError passes. A non-"00" reply is not thrown here;
		// the bean returns with the reply's code and message for the caller to inspect.
		DebitInfoBean debitInfo = null;
		try{
			KeyValue kv = checkError(response);
			if (kv != null) {
				throw new WSError(33, kv.key);
			}
			debitInfo = new DebitInfoBean();
			JSONObject json = new JSONObject(response);
			String resultCode = json.getString("resultCode");
			if("00".equals(resultCode)){
				DebitInfoBean.DebitInfoResult result = new DebitInfoBean.DebitInfoResult();
				JSONObject reJson = json.getJSONObject("result");
				// optString returns "" when products is absent, so that case skips the loop and
				// returns a result without products. When present, products must be an array, or
				// getJSONArray throws and the method reports E000.
				if(!TextUtils.isEmpty(reJson.optString("products").toString())){
					JSONArray array = reJson.getJSONArray("products");
					List<DebitInfoBean.ProductsList> products = new ArrayList<DebitInfoBean.ProductsList>();
					for (int i = 0; i < array.length(); i++) {
						DebitInfoBean.ProductsList list =new DebitInfoBean.ProductsList();
						JSONObject productsJson = array.getJSONObject(i);
						// All ten product fields use getString, so one missing field in any
						// product fails the whole parse with E000.
						list.customerNo = productsJson.getString("customerNo");
						list.customerProductStatus = productsJson.getString("customerProductStatus");
						list.limitAmount = productsJson.getString("limitAmount");
						list.limitTime = productsJson.getString("limitTime");
						list.lowestSettle = productsJson.getString("lowestSettle");
						list.productName = productsJson.getString("productName");
						list.productNo = productsJson.getString("productNo");
						list.settleTime = productsJson.getString("settleTime");
						list.description = productsJson.getString("description");
						list.bankRemark = productsJson.getString("bankRemark");
						products.add(list);
					}
					debitInfo.resultCode = resultCode;
					debitInfo.result = result;
					// Assigning products after result is attached still takes effect, since
					// debitInfo.result and result are the same object.
					result.products = products;
				}else{
					debitInfo.resultCode = resultCode;
					debitInfo.result = result;
				}
			}else{
				String errorCode = json.getString("resultCode");
				String reMsg = json.getString("resultMsg");
				debitInfo.resultCode = errorCode;
				debitInfo.resultMsg = reMsg;
			}
			return debitInfo;
		}catch(Exception e){
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
	}
	
	public static HelpCenterResult parseHelpCenter(String response) {
		// Reads one page of help entries. resultCode is required, while the page number and the
		// entry array are optional. A "00" reply with a result object gets a list, which is empty
		// when object is absent; other codes set only resultMsg.
		HelpCenterResult centerResult = new HelpCenterResult();
		List<HelpCenterBean> beans = new ArrayList<HelpCenterBean>();
		
		try {
			JSONObject json = new JSONObject(response);
			centerResult.resultCode = json.getString("resultCode");
			if ("00".equals(centerResult.resultCode)) {
				JSONObject result = json.getJSONObject("result");
				centerResult.currentPage = result.optString("currentPage");
				JSONArray objects = result.optJSONArray("object");
				// The null check sits in the loop condition, so a missing object array simply runs
				// zero times.
				for (int i = 0; objects != null && i < objects.length(); i++) {
					HelpCenterBean helpBean = new HelpCenterBean();
					// A non-object element fails the cast with ClassCastException, which the
					// JSONException catch does not cover.
					JSONObject objectJson = (JSONObject) objects.opt(i);
					helpBean.answer = objectJson.optString("answer");
					helpBean.createTime = objectJson.optString("createTime");
					helpBean.filePath = objectJson.optString("filePath");
					helpBean.description = objectJson.optString("description");
					helpBean.questionTypeId = objectJson.optString("questionTypeId");
					helpBean.questionTypeName = objectJson.optString("questionTypeName");
					beans.add(helpBean);
				}
				centerResult.beans = beans;
			}else {
				centerResult.resultMsg = json.optString("resultMsg");
			}
		} catch (JSONException e) {
			AppLog.error("paraseHelpCenterResult----err==" + e);
		}
		return centerResult;
	}
	
	
	public static SelfHelpOrderResult parseSelfHelpOrders(String response) {
		// Reads one page of self-service orders, with paging counters kept as strings. A "00"
		// reply without result makes optJSONObject return null, and the next call then throws
		// NullPointerException. That exception is outside the JSONException catch and reaches the
		// caller.
		SelfHelpOrderResult sResult = new SelfHelpOrderResult();
		List<SelfHelpOrderInfo> list = new ArrayList<SelfHelpOrderInfo>();
		
		try {
			JSONObject json = new JSONObject(response);
			sResult.resultCode = json.optString("resultCode");
			if ("00".equals(sResult.resultCode)) {
				JSONObject result = json.optJSONObject("result");
				sResult.showCount = result.optString("showCount");
				sResult.totalPage = result.optString("totalPage");
				sResult.totalResult = result.optString("totalResult");
				// getJSONArray requires object. If it is absent, the catch keeps the counters
				// already read but leaves list unset.
				JSONArray objects = result.getJSONArray("object");
				for (int i = 0; i < objects.length(); i++) {
					JSONObject oneJson = (JSONObject) objects.opt(i);
					SelfHelpOrderInfo orderInfo = new SelfHelpOrderInfo();
					orderInfo.id = oneJson.optString("id");
					orderInfo.amount = oneJson.optString("amount");
					orderInfo.status = oneJson.optString("status");
					orderInfo.transDate = oneJson.optString("transDate");
					list.add(orderInfo);
				}
				sResult.list = list;
			}else {
				sResult.resultMsg = json.optString("resultMsg");
			}
		} catch (JSONException e) {
			AppLog.error("paraseSelfHelpOrderResult--err=" + e);
		}
		
		return sResult;
	}

	public static SelfHelpOrderDetailedBean parseSelfHelpOrderDetail(String response) {
		// Reads the order detail with optString only, so missing fields become "". The Exception
		// catch also covers a missing result object, leaving every detail field unset.
		SelfHelpOrderDetailedBean detailBean = new SelfHelpOrderDetailedBean();
		try {
			JSONObject json = new JSONObject(response);
			detailBean.resultCode = json.optString("resultCode");
			if ("00".equals(detailBean.resultCode)) {
				JSONObject result = json.optJSONObject("result");
				detailBean.amount = result.optString("amount");
				detailBean.completeDate = result.optString("completeDate");
				detailBean.payStatus = result.optString("payStatus");
				detailBean.minute = result.optString("minute");
				detailBean.payDate = result.optString("payDate");
				detailBean.receiveAmount = result.optString("receiveAmount");
				// The nested result carries its own resultCode and resultMsg. They are kept in
				// resultCode1 and resultMsg1 so they do not overwrite the outer call status.
				detailBean.resultCode1 = result.optString("resultCode");
				detailBean.resultMsg1 = result.optString("resultMsg");
				detailBean.status = result.optString("status");
				detailBean.transDate = result.optString("transDate");
				detailBean.transFee = result.optString("transFee");
				detailBean.creditDate = result.optString("creditDate");
				detailBean.riskDate = result.optString("riskDate");
				detailBean.isCredit = result.optString("isCredit");
				detailBean.isRisk = result.optString("isRisk");
			}else {
				detailBean.resultMsg = json.optString("resultMsg");
			}
		} catch (Exception e) {
			AppLog.error("paraseSelfHelpOrderDetailedBean--ERR==" + e);
		}
		return detailBean;
	}
	
	/**
	 * 解析图片对应的物理地址和获取对应信息的URL等信息
	 * @param response
	 * @return
	 */
	public static ImagePathResult parseImagePaths(String response) {
		// The reply is a bare JSON array, not an object with resultCode, and no error check runs.
		// Any failure is logged and leaves list unset, discarding entries already parsed.
		ImagePathResult pathResult = new ImagePathResult();
		List<ImaUPathVO> list = new ArrayList<ImaUPathVO>();
		try {
			JSONArray jsonArray = new JSONArray(response);
			for (int i = 0; i < jsonArray.length(); i++) {
				ImaUPathVO pathVO = new ImaUPathVO();
				JSONObject itemJson = (JSONObject) jsonArray.opt(i);
				// Field names cross over: url goes to imgPath, cm to url, token to id, and the pm
				// array to cm.
				pathVO.imgPath = itemJson.optString("url");
				pathVO.url = itemJson.optString("cm");
				// Strips every backslash left after JSON decoding, so a value holding a\b becomes
				// ab; the same applies to each pm entry below.
				pathVO.url = pathVO.url.replace("\\", "");
				pathVO.id = itemJson.optString("token");
				String[] pm = null;
				JSONArray pmArray = itemJson.optJSONArray("pm");
				// A missing or empty pm gives a zero-length array, so cm is never null for an
				// entry that parsed.
				if (pmArray != null && pmArray.length() > 0) {
					pm = new String[pmArray.length()];
					for (int j = 0; j < pmArray.length(); j++) {
						pm[j] = pmArray.getString(j);
						pm[j] = pm[j].replace("\\", "");
					}
				} else {
					pm = new String[0];
				}
				pathVO.cm = pm;
				list.add(pathVO);
			}
			pathResult.list = list;
		} catch (Exception e) {
			AppLog.error("parseImagePathResult--err" + e);
		}
		return pathResult;
	}
	
	
	
	public static PayOderResult parsePayOrders(String response) {
		// Same paging layout and failure cases as parseSelfHelpOrders, with the card number taken
		// from bankAccountNo and the bill status and its description copied as text.
		PayOderResult pResult = new PayOderResult();
		List<PayOrderBean> list = new ArrayList<PayOrderBean>();
		try {
			JSONObject json = new JSONObject(response);
			pResult.resultCode = json.optString("resultCode");
			if ("00".equals(pResult.resultCode)) {
				JSONObject result = json.optJSONObject("result");
				pResult.showCount = result.optString("showCount");
				pResult.totalPage = result.optString("totalPage");
				pResult.totalResult = result.optString("totalResult");
				JSONArray jsonArray = result.getJSONArray("object");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject itemJson = (JSONObject) jsonArray.opt(i);
					PayOrderBean payBean = new PayOrderBean();
					payBean.cardNum = itemJson.optString("bankAccountNo");
					payBean.failReason = itemJson.optString("failReason");
					payBean.lastUpdateDate = itemJson.optString("lastUpdateDate");
					payBean.remitAmount = itemJson.optString("remitAmount");
					payBean.remitBillStatus = itemJson.optString("remitBillStatus");
					payBean.billStatusDesc = itemJson.optString("billStatusDesc");
					list.add(payBean);
				}
				pResult.list = list;
			}else {
				pResult.resultMsg = json.optString("resultMsg");
			}
		} catch (JSONException e) {
			AppLog.error("paraseSelfHelpOrderResult--err=" + e);
		}
		
		return pResult;
	}

	public static DevStatcResult parseDevStatc(String response) throws WSError {
		// After the errCode check, the reply's result becomes resultCode and reason becomes
		// errMsg. When reason is absent, "" is used so errMsg is not null on a parsed reply.
		DevStatcResult result = new DevStatcResult();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(835, kv.key);
		}
		
		try {
			JSONObject json = new JSONObject(response);
			result.resultCode = json.getString("result");
			if (json.has("reason")) {
				result.errMsg = json.getString("reason");
			} else {
				result.errMsg = "";
			}
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}
	
	
	public static HqbRollinListResult parseRollinList(String response) throws WSError {
		// Every roll-in entry needs all five fields as strings. One missing field anywhere fails
		// the parse with E000, and no partial list is returned.
		HqbRollinListResult rollinListResult = new HqbRollinListResult();
		ArrayList<HqbRollinVO> list = new ArrayList<HqbRollinVO>();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(1032, kv.key);
		}
		
		try {
			JSONObject json = new JSONObject(response);
			JSONArray jsonArray = json.getJSONArray("incomeList");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemJson = (JSONObject) jsonArray.opt(i);
				HqbRollinVO vo = new HqbRollinVO();
				vo.orderCode = itemJson.getString("orderCode");
				vo.createTime = itemJson.getString("createTime");
				vo.amount = itemJson.getString("amount");
				vo.allowCancel = itemJson.getString("allowCancel");
				vo.orderStatus = itemJson.getString("orderStatus");
				list.add(vo);
			}
			rollinListResult.orderList = list;
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
		return rollinListResult;
	}
	
	public static HqbCancelOrderResult parseCancelOrder(String response) throws WSError {
		HqbCancelOrderResult result = new HqbCancelOrderResult();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(1030, kv.key);
		}
		
		try {
			JSONObject json = new JSONObject(response);
			result.result = json.getString("result");
			// reason is read only when result is exactly "ERROR", and then it is required. Any
			// other result leaves reason at whatever the bean starts with.
			if ("ERROR".equals(result.result)) {
				result.reason = json.getString("reason");
			}
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}
	
	public static HqbRollOutListResult parseRollOutList(String response) throws WSError {
		// Same pattern as parseRollinList over sellList, with four required fields and no
		// allowCancel, under WSError(1040).
		HqbRollOutListResult result = new HqbRollOutListResult();
		ArrayList<HqbRollOutVO> list = new ArrayList<HqbRollOutVO>();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(1040, kv.key);
		}
		
		try {
			JSONObject json = new JSONObject(response);
			JSONArray jsonArray = json.getJSONArray("sellList");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemJson = (JSONObject) jsonArray.opt(i);
				HqbRollOutVO vo = new HqbRollOutVO();
				vo.amount = itemJson.getString("amount");
				vo.createTime = itemJson.getString("createTime");
				vo.orderCode = itemJson.getString("orderCode");
				vo.orderStatus = itemJson.getString("orderStatus");
				
				list.add(vo);
			}
			result.orderList = list;
		} catch (JSONException e) {
			AppLog.error("json err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}
	
	
	public static HqbProfitListResult parseProfitList(String response) throws WSError {
		// Daily profit entries from userprofitlist, each needing incomeAmount and incomeDate, kept
		// in server order.
		HqbProfitListResult result = new HqbProfitListResult();
		ArrayList<HqbProfitVO> list = new ArrayList<HqbProfitVO>();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(1042, kv.key);
		}
		
		try {
			JSONObject json = new JSONObject(response);
			JSONArray jsonArray = json.getJSONArray("userprofitlist");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemJson = (JSONObject) jsonArray.opt(i);
				HqbProfitVO vo = new HqbProfitVO();
				vo.incomeAmount = itemJson.getString("incomeAmount");
				vo.incomeDate = itemJson.getString("incomeDate");
				list.add(vo);
			}
			result.orderList = list;
		} catch (JSONException e) {
			AppLog.error("json err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}
	
	public static HqbProtocolResult parseProtocol(String response) throws WSError {
		// Reads the same result/reason pair as parseCancelOrder. The errCode pair maps to
		// WSError(1042), the code also used by the profit list and the two roll-in parsers below.
		HqbProtocolResult result = new HqbProtocolResult();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(1042, kv.key);
		}
		
		try {
			JSONObject json = new JSONObject(response);
			result.result = json.getString("result");
			if ("ERROR".equals(result.result)) {
				result.reason = json.getString("reason");
			}
			
		} catch (JSONException e) {
			AppLog.error("json err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}
	
	
	public static HqbAutomaticRollinResult parseAutoRollin(String response) throws WSError {
		HqbAutomaticRollinResult result = new HqbAutomaticRollinResult();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(1042, kv.key);
		}
		
		try {
			JSONObject json = new JSONObject(response);
			result.result = json.getString("result");
			// autoStatus is read before the ERROR check, so even an ERROR reply must carry
			// autoStatus or the parse fails with E000 before reason is read.
			result.autoStatus = json.getString("autoStatus");
			if ("ERROR".equals(result.result)) {
				result.reason = json.getString("reason");
			}
		} catch (JSONException e) {
			AppLog.error("json err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}
	
	
	public static HqbAtRollinResult parseAtRollin(String response) throws WSError {
		HqbAtRollinResult result = new HqbAtRollinResult();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(1042, kv.key);
		}

		try {
			JSONObject json = new JSONObject(response);
			result.result = json.getString("result");
			// Same result/reason handling as parseProtocol. result comes from getString, which
			// does not return null, so calling equals on it cannot throw NullPointerException.
			if (result.result.equals("ERROR")) {
				result.reason = json.getString("reason");
			}
		} catch (JSONException e) {
			AppLog.error("json err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}
	/*
	 * 回购之前校验方法
	 */
	public static HqbGetBuyResult parseGetBuy (String response) throws WSError {
		// Reads the balance and earnings time for the buy-back check. The errCode pair uses its
		// key under WSError(1074), and the Exception catch turns a missing field into E000.
		HqbGetBuyResult bean = new HqbGetBuyResult();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(1074, kv.key);
		}
		try {
			JSONObject json =new JSONObject(response);
			bean.availableTransitBalance = json.getString("availableTransitBalance");
			bean.earningsTime = json.getString("earningsTime");
		} catch (Exception e) {
			AppLog.error("json err,", e);
			throw new WSError(33, "E000");
		}
		return bean;
	}
	/*
	 * 回购接口
	 */
	public static HqbSellResult parseSell(String response) throws WSError {
		// Same shape as parseGetBuy for the buy-back reply, reading accountTime and investAmount
		// under WSError(1076).
		HqbSellResult bean = new HqbSellResult();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(1076, kv.key);
		}
		try {
			JSONObject json =new JSONObject(response);
			bean.accountTime = json.getString("accountTime");
			bean.investAmount = json.getString("investAmount");
		} catch (Exception e) {
			AppLog.error("json err,", e);
			throw new WSError(33, "E000");
		}
		return bean;
	}

	public static HqbRollOutResult parseRollOut(String response) throws WSError {
		// Unlike parseRollIn, this passes the pair's value, not its key, into WSError(848). reason
		// is explicitly cleared for non-ERROR results.
		HqbRollOutResult result = new HqbRollOutResult();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(848, kv.value);
		}

		try {
			JSONObject json = new JSONObject(response);
			result.result = json.getString("result");
			if ("ERROR".equals(result.result)) {
				result.reason = json.getString("reason");
			} else {
				result.reason = null;
			}
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}

	public static HqbRollInResult parseRollIn(String response) throws WSError {
		// Mirror of parseRollOut that uses the pair's key and WSError(840), with reason cleared
		// unless result is "ERROR".
		HqbRollInResult result = new HqbRollInResult();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(840, kv.key);
		}

		try {
			JSONObject json = new JSONObject(response);
			result.result = json.getString("result");
			if ("ERROR".equals(result.result)) {
				result.reason = json.getString("reason");
			} else {
				result.reason = null;
			}
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}

	public static HqbMainScreenResult parseHqbMainScreen(String response) throws WSError {
		// All ten summary fields are required. availableTransitBalance is stored in
		// transitBalance.
		HqbMainScreenResult result = new HqbMainScreenResult();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(838, kv.key);
		}

		try {
			JSONObject json = new JSONObject(response);
			result.totalAmount = json.getString("totalAmount");
			result.totalInterest = json.getString("totalInterest");
			result.yestodayInterest = json.getString("yestodayInterest");
			result.tenThousandToday = json.getString("tenThousandToday");
			result.incomeThisWeek = json.getString("incomeThisWeek");
			result.incomeThisMonth = json.getString("incomeThisMonth");
			result.transitBalance = json.getString("availableTransitBalance");
			result.investAmount = json.getString("investAmount");
			result.earningsTime = json.getString("earningsTime");
			result.autoStatus = json.getString("autoStatus");
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}
	
	/**
	 * bbpos  pos的初始化
	 * @param response
	 */
	public static BBPOSInitializationResult parseBbposInit(String response) throws WSError {
		// Codes are optional text. posCati and shopNo are read only on "00", and only when result
		// is an object, so a success reply without it still returns normally with those fields
		// unset.
		BBPOSInitializationResult result = new BBPOSInitializationResult();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(1360, kv.key);
		}
		try {
			JSONObject jsonObject = new JSONObject(response);
			result.resultCode = jsonObject.optString("resultCode");
			result.resultMsg = jsonObject.optString("resultMsg");
			if ("00".equals(result.resultCode)) {
				JSONObject jsonObject2 = jsonObject.optJSONObject("result");
				if (jsonObject2 != null) {
					result.posCati = jsonObject2.optString("posCati");
					result.shopNo = jsonObject2.optString("shopNo");
				}
			}
		} catch (Exception e) {
			AppLog.error("json err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}
	
	/**
	 * 解析Bbpos交易返回
	 * @param response
	 * @return
	 * @throws WSError
	 */
	public static BBPOSTransResult parseBbposTrans(String response) throws WSError {
		// Here a "00" reply must contain result, since getJSONObject throws and the Exception
		// catch reports E000. The settlement date is read from settleData into dateSettlement.
		BBPOSTransResult result = new BBPOSTransResult();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(1360, kv.key);
		}
		try {
			JSONObject jsonObject = new JSONObject(response);
			result.resultcode = jsonObject.optString("resultCode");
			result.resultMsg = jsonObject.optString("resultMsg");
			if ("00".equals(result.resultcode)) {
				JSONObject jsonObject2 = jsonObject.getJSONObject("result");
				result.externalId = jsonObject2.optString("externalId");
				result.responseCode = jsonObject2.optString("responseCode");
				result.TLV = jsonObject2.optString("TLV");
				result.dateSettlement = jsonObject2.optString("settleData");
				result.exCode = jsonObject2.optString("exCode");
			}
		} catch (Exception e) {
			AppLog.error("json err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}

	//将交易错误码--错误信息添加到map中
	public static HashMap<String, String> parseTransErrMsgs(String response) throws WSError{
		// Builds a lookup from exceptionCode to klbReqMsg. returncode starts as "", so a reply
		// that is not JSON throws WSError(33, "") with an empty message, while a readable non-"00"
		// reply carries its own code.
		HashMap<String, String> mapMsg = new HashMap<String, String>();
		 String returncode= "";
		try {
			JSONObject json = new JSONObject(response);
			returncode = json.optString("resultCode");
			AppLog.debug("returncode" +returncode);
			if("00".equals(returncode)){
				JSONArray array = json.getJSONArray("result");
				for(int i = 0;i < array.length();i++){
					JSONObject itemobj = (JSONObject) array.opt(i);
					String exceptionCode = itemobj.optString("exceptionCode");
					String klbReqMsg = itemobj.optString("klbReqMsg");
					// Entries missing either side are skipped, not fatal, and duplicate codes keep
					// the last message. For example, entries A to "" and then A to "m" give the
					// single mapping A to m.
					if(TextUtils.isEmpty(exceptionCode) || TextUtils.isEmpty(klbReqMsg)){
						AppLog.debug("trans errmsg one is null--" + i);
						continue;
					}
					mapMsg.put(exceptionCode, klbReqMsg);
				}
			}else{
				// This throw is caught by the Exception handler below and re-thrown with the same
				// code, so the outcome is unchanged.
				throw new WSError(33, returncode);
			}
			
		} catch (Exception e) {
			AppLog.error("parseTransErrMsg err--" + e);
			throw new WSError(33, returncode);
		}
		return mapMsg;
	}
	
	

	/**
	 * 更改隐藏费率的解析
	 * @param response
	 * @return
	 * @throws WSError
	 */
	public static ChangeTransFeeResult parseChangeTransFee(String response) throws WSError{
		// codeFailed records whether the failure came from a non-"00" reply, so the catch can pass
		// that code through. Every other failure, such as a missing result or feeAuditBean, is
		// reported as E00.
		ChangeTransFeeResult feeResult = new ChangeTransFeeResult();
		String returncode = "";
		boolean codeFailed = false;
		try {
			JSONObject json = new JSONObject(response);
			returncode = json.optString("resultCode");
			if("00".equals(returncode)){
				JSONObject rJson = json.getJSONObject("result");
				
				String feeRule = rJson.optString("feeRule");
				feeResult.handlerResult = rJson.optString("handlerResult");
				feeResult.handlerMeg = rJson.optString("handlerMeg");
				// Only a SUCCESS handlerResult reads the audit block and the fee list. Any other
				// value returns just the handler result and message.
				if("SUCCESS".equals(feeResult.handlerResult)){
					JSONObject auditJson = rJson.optJSONObject("feeAuditBean");
					feeResult.auditStatus = auditJson.optString("auditStatus");
					feeResult.auditMeg = auditJson.optString("auditMeg");
					// optDouble gives NaN when auditCount is missing or not numeric.
					feeResult.auditCount = auditJson.optDouble("auditCount");
					AppLog.debug("feeResult.auditCount---" + feeResult.auditCount);
					// feeRule decides feeModle: SINGLE gives true, and any other value, including
					// an empty or missing rule, gives false.
					if("SINGLE".equals(feeRule)){//单浮动
						feeResult.feeModle = true;
					}else{//双浮动
						feeResult.feeModle = false;
					}
					JSONArray array = rJson.getJSONArray("agentMccBeans");
					for(int i =0;i < array.length();i++){
						JSONObject itemjson = (JSONObject) array.opt(i);
						TransFee fee = new TransFee();
						fee.name = itemjson.optString("feeName");
						fee.mcc = itemjson.optString("mcc");
						// Only an exact "Y" marks the fee as selected. "y" or a missing flag
						// leaves it unselected.
						if("Y".equals(itemjson.optString("isCustSuportFee"))){
							fee.isSlect = true;
						}else{
							fee.isSlect = false;
						}
						// Entries are appended, in server order, to the list already held by the
						// bean.
						feeResult.resultList.add(fee);
					}
				}
			}else{
				codeFailed = true;
				throw new WSError(33, returncode);
			}
		} catch (Exception e) {
			AppLog.error("parseTransErrMsg err--" + e);
			if(codeFailed){
				throw new WSError(33, returncode);
			}else{
				throw new WSError(33, "E00");
			}
		}
		return feeResult;
	}
	
	/**
	 * 解析操作比例的结果
	 * @throws WSError 
	 */
	public static String parseHandlerResult(String response) throws WSError{
		// Collapses the reply into one string. It is "00" when the handler succeeded, handlerMeg
		// when it did not, or the bare code "E0". Any other code gets resultMsg appended, so "E1"
		// and "busy" give "E1busy". Only unreadable JSON or a "00" reply without result throws, as
		// WSError(33, "E00").
		try {
			JSONObject json = new JSONObject(response);
			String resultcode = json.optString("resultCode");
			String resultMsg = json.optString("resultMsg");
			if("00".equals(resultcode)){
				JSONObject resultJson = json.getJSONObject("result");
				String handlerCode = resultJson.optString("handlerCode");
				String handlerMeg = resultJson.optString("handlerMeg");
				if("0".equals(handlerCode)){//成功
					return "00";
				}else{//失败
					return handlerMeg;
				}
			}else{
				if("E0".equals(resultcode)){
					return resultcode;
				}else{
					return resultcode + resultMsg;
				}
			}
		} catch (Exception e) {
			throw new WSError(33, "E00");
		}
	}

	/**
	 * 电子提现主页面的解析
	 * @param response
	 * @return
	 */
	public static ZZTXMainResult parseZztxMain(String response) throws WSError{
		ZZTXMainResult mainResult = new ZZTXMainResult();
		// resultcode is declared outside the try so the catch can see it. "E0" is passed on as the
		// message, while any other non-"00" code or parse failure becomes "E00". For example,
		// resultCode "E5" is thrown inside, caught, and re-thrown as WSError(33, "E00").
		String resultcode = "";
		try {
			JSONObject json  = new JSONObject(response);
			resultcode = json.optString("resultCode");
			if("00".equals(resultcode)){
				JSONObject resultJson = json.optJSONObject("result");
				mainResult.handlerCode = resultJson.optString("handlerCode");
				JSONObject bean = resultJson.optJSONObject("withdrawAccountInfoBean");
				// optInt drops the fraction of a decimal amount, so 100.75 becomes 100, and a
				// missing field gives 0. Only todayTranSumAmount uses optDouble and keeps
				// fractions; a missing withdrawAccountInfoBean ends as E00.
				mainResult.AccountAmount = bean.optInt("balance");
				mainResult.AvailableCash = bean.optInt("withDrawBalance");
				mainResult.DayRemainingSum = bean.optInt("remainBalance");
				mainResult.shopName = bean.optString("customerName");
				mainResult.todayTranSumAmount = bean.optDouble("todayTranSumAmount");
			}else {
				throw new WSError(33, resultcode);
			}
		} catch (Exception e) {
			AppLog.error("parseTransErrMsg err--" + e);
			if("E0".equals(resultcode)){
				throw new WSError(33, resultcode);
			}else{
				throw new WSError(33, "E00");
			}
		}
		return mainResult;
	}
	
	/**
	 * 开通电子提现的解析
	 * @param responste
	 * @return
	 */
	public static OpenTXResult parseOpenTx(String responste) throws WSError{
		// Same error scheme as parseZztxMain, without logging: "E0" survives as the message and
		// every other failure becomes E00. On "00" the handler code and message are copied.
		OpenTXResult openResult = new OpenTXResult();
		String  resultcode = "";
		try {
			JSONObject json = new JSONObject(responste);
			resultcode = json.optString("resultCode");
			if("00".equals(resultcode)){
				JSONObject resultJson = json.optJSONObject("result");
				openResult.handlerCode = resultJson.optString("handlerCode");
				openResult.handlerMeg = resultJson.optString("handlerMeg");
			}else{
				throw new WSError(33, resultcode);
			}
		} catch (Exception e) {
			if("E0".equals(resultcode)){
				throw new WSError(33, resultcode);
			}else{
				throw new WSError(33, "E00");
			}
		}
		return openResult;
	}

	/**
	 * 电子提现当电子提现列表被点击时需要返回列表信息
	 * @param response
	 * @return
	 */
	public static ZZTXSendResult parseSendResult(String response) throws WSError{
		// Any non-"00" code is thrown, caught by the Exception handler and replaced by "E00", so
		// the reply's own code never reaches the caller.
		ZZTXSendResult sendResult = new ZZTXSendResult();
		try {
			JSONObject json = new JSONObject(response);
			String resultcode = json.optString("resultCode");
			if("00".equals(resultcode)){
				JSONObject resultJson = json.optJSONObject("result");
				sendResult.cardNum = resultJson.optString("bankAccountNo");
				sendResult.CashWithdrawal = resultJson.optDouble("transAmount");
				sendResult.DayRemainingSum = resultJson.optDouble("daywdrAmount");
				sendResult.name = resultJson.optString("bankAccountName");
				// PaymentDate takes the hours field and state takes handlerCode. The amounts use
				// optDouble and so read NaN when absent.
				sendResult.PaymentDate = resultJson.optString("hours");
				sendResult.transFee = resultJson.optDouble("transFee");
				sendResult.state = resultJson.optString("handlerCode");
				sendResult.factAmount = resultJson.optDouble("factAmount");
				sendResult.errMSG = resultJson.optString("handlerMeg");
			}else{
				throw new WSError(33, resultcode);
			}
		} catch (Exception e) {
			AppLog.error("parseTransErrMsg err--" + e);
			throw new WSError(33,"E00");
		}
		return sendResult;
		
	}

	/**
	 * 是否展示提现列表的接口
	 * @param response
	 * @return
	 */
	public static TXShowResult parseTxShow(String response) throws WSError {
		// resultCode is not checked before flag is read, so a reply of any code must still hold a
		// result object. Without it, optJSONObject returns null, the call throws, and the method
		// reports WSError(32, "E00"), the only 32 in this class.
		TXShowResult result = new TXShowResult();
		try{
			JSONObject json = new JSONObject(response);
			result.resultCode = json.optString("resultCode");//判断是否开通
			JSONObject res = json.optJSONObject("result");
			result.flag = res.optString("flag");//判断是否展示提现列表
		}catch(Exception e){
			throw new WSError(32, "E00");
		}
		return result;
	}

	public static UploadPicResult parseUploadPic(String response) throws WSError {
		// After the errCode check, the upload reply must carry msg, which becomes resultMsg.
		UploadPicResult result = new UploadPicResult();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(825, kv.key);
		}

		try {
			JSONObject json = new JSONObject(response);
			result.resultMsg = json.getString("msg");
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}

	public static FindUsrNameResult parseFindUserName(String response) throws WSError {
		// returnKey and returnMsg are both required and are stored as resultCode and resultMsg.
		FindUsrNameResult result = new FindUsrNameResult();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(823, kv.key);
		}

		try {
			JSONObject json = new JSONObject(response);
			result.resultCode = json.getString("returnKey");
			result.resultMsg = json.getString("returnMsg");
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}

	public static OwnDevResult parseOwnDevices(String response) throws WSError {
		// Device list from posList. Six fields are required per device, and bindPhoneNo falls back
		// to "".
		OwnDevResult result = new OwnDevResult();
		ArrayList<OwnDeviceVO> list = new ArrayList<OwnDeviceVO>();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(817, kv.key);
		}

		try {
			JSONObject json = new JSONObject(response);
			JSONArray jsonArray = json.getJSONArray("posList");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemJson = (JSONObject) jsonArray.opt(i);
				OwnDeviceVO vo = new OwnDeviceVO();
				vo.posId = itemJson.getString("posId");
				// The serial is stored with its display prefix, so "123" becomes "S/N:123"; the
				// bare serial is not kept.
				vo.posSn = "S/N:" + itemJson.getString("posSn");
				vo.type = itemJson.getString("type");
				vo.actType = itemJson.getString("actType");
				vo.transFee = itemJson.getString("transFee");
				vo.prodFee = itemJson.getString("prodFee");
				if (itemJson.has("bindPhoneNo")) {
					vo.bindPhoneNo = itemJson.getString("bindPhoneNo");
				} else {
					vo.bindPhoneNo = "";
				}
				list.add(vo);
			}
			result.devList = list;
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}

	public static SettleCardResult parseSettleCards(String response) throws WSError {
		// Each card needs number, bank name and priority. startSettleAmount is set only when
		// present and is otherwise left at the bean's initial value.
		SettleCardResult result = new SettleCardResult();
		ArrayList<SettleCardVO> list = new ArrayList<SettleCardVO>();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(805, kv.key);
		}

		try {
			JSONObject json = new JSONObject(response);
			JSONArray jsonArray = json.getJSONArray("settleAccountList");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemJson = (JSONObject) jsonArray.opt(i);
				SettleCardVO vo = new SettleCardVO();
				vo.bankAccountNo = itemJson.getString("bankAccountNo");
				vo.openBankName = itemJson.getString("openBankName");
				vo.priority = itemJson.getString("priority");
				if (itemJson.has("startSettleAmount")) {
					vo.startSettleAmount = itemJson.getString("startSettleAmount");
				}
				list.add(vo);
			}
			// 按优先级排序后依次编号
			Collections.sort(list, new Comparator<SettleCardVO>() {
				// priority is compared as text, so "10" sorts before "2". Equal priorities keep
				// server order because Collections.sort is stable, and getString guarantees
				// priority is non-null here.
				@Override
				public int compare(SettleCardVO lhs, SettleCardVO rhs) {
					return lhs.priority.compareTo(rhs.priority);
				}
			});
			// seq is assigned after sorting, so it follows priority order. For example, priorities
			// "2", "1", "3" give seq "1" to the card with priority "1".
			for (int i = 0; i < list.size(); i++) {
				list.get(i).seq = String.valueOf(i + 1);
			}
			result.cardList = list;
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}

	public static TransSumResult parseTransSums(String response) throws WSError {
		// Each trade row needs five fields, and transAmount is passed through
		// CommonUtil.formatAmount before it is stored.
		TransSumResult result = new TransSumResult();
		ArrayList<TransSumVO> list = new ArrayList<TransSumVO>();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(807, kv.key);
		}

		try {
			JSONObject json = new JSONObject(response);
			JSONArray jsonArray = json.getJSONArray("tradeList");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemJson = (JSONObject) jsonArray.opt(i);
				TransSumVO vo = new TransSumVO();
				vo.customerNo = itemJson.getString("customerNo");
				vo.transAmount = CommonUtil.formatAmount(itemJson.getString("transAmount"));
				vo.transNum = itemJson.getString("transNum");
				vo.orderTime = itemJson.getString("orderTime");
				vo.customerName = itemJson.getString("customerName");
				list.add(vo);
			}
			result.sumList = list;
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}

	public static NoticeResult parseNotices(String response) throws WSError {
		// showSeq numbers notices from 1 in the order the server sent them; unlike
		// parseSettleCards, no sort happens first.
		NoticeResult result = new NoticeResult();
		ArrayList<NoticeVO> list = new ArrayList<NoticeVO>();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(776, kv.key);
		}

		try {
			JSONObject json = new JSONObject(response);
			JSONArray jsonArray = json.getJSONArray("bulletinList");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemJson = (JSONObject) jsonArray.opt(i);
				NoticeVO vo = new NoticeVO();
				vo.bulletinId = itemJson.getString("bulletinId");
				vo.title = itemJson.getString("title");
				vo.effTime = itemJson.getString("effTime");
				vo.extTime = itemJson.getString("extTime");
				vo.showSeq = String.valueOf(i + 1);
				list.add(vo);
			}
			result.noticeList = list;
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}

	public static PayResult parsePayments(String response) throws WSError {
		// settleAmount, settleFee and remitAmount pass through formatAmount, with remitAmount
		// stored as payAmount. failMessage is optional and left unset when absent.
		PayResult result = new PayResult();
		ArrayList<PaymentVO> list = new ArrayList<PaymentVO>();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(788, kv.key);
		}

		try {
			JSONObject json = new JSONObject(response);
			JSONArray jsonArray = json.getJSONArray("settleList");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemJson = (JSONObject) jsonArray.opt(i);
				PaymentVO vo = new PaymentVO();
				vo.settleId = itemJson.getString("settleId");
				vo.settleDate = itemJson.getString("settleDate");
				vo.settleAmount = CommonUtil.formatAmount(itemJson.getString("settleAmount"));
				vo.settleFee = CommonUtil.formatAmount(itemJson.getString("settleFee"));
				vo.status = itemJson.getString("settleStatus");
				vo.payAmount = CommonUtil.formatAmount(itemJson.getString("remitAmount"));
				vo.totalResult = itemJson.getString("totalResult");
				if (itemJson.has("failMessage")) {
					vo.failMessage = itemJson.getString("failMessage");
				}
				list.add(vo);
			}
			result.orderList = list;
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}

	public static CCPBResult parseCreditCardPaybacks(String response) throws WSError {
		// Shares WSError(788) with parsePayments for an errCode reply. Reads paybackList with five
		// required fields and a formatted paybackAmount.
		CCPBResult result = new CCPBResult();
		ArrayList<CCPBVO> list = new ArrayList<CCPBVO>();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(788, kv.key);
		}

		try {
			JSONObject json = new JSONObject(response);
			JSONArray jsonArray = json.getJSONArray("paybackList");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemJson = (JSONObject) jsonArray.opt(i);
				CCPBVO ccpbvo = new CCPBVO();
				ccpbvo.id = itemJson.getString("id");
				ccpbvo.creditCardNo = itemJson.getString("creditCardNo");
				ccpbvo.paybackAmount = CommonUtil.formatAmount(itemJson.getString("paybackAmount"));
				ccpbvo.createTime = itemJson.getString("createTime");
				ccpbvo.status = itemJson.getString("status");
				list.add(ccpbvo);
			}
			result.ccpbList = list;
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}

	public static TransOrderResult parseTransOrders(String response) throws WSError {
		// haveSignPic is read with getBoolean here, while parseTransDetail keeps the same flag as
		// a string. A value getBoolean cannot read ends the parse with E000.
		TransOrderResult result = new TransOrderResult();
		ArrayList<TransOrderVO> list = new ArrayList<TransOrderVO>();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(786, kv.key);
		}

		try {
			JSONObject json = new JSONObject(response);
			JSONArray jsonArray = json.getJSONArray("orderList");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemJson = (JSONObject) jsonArray.opt(i);
				TransOrderVO vo = new TransOrderVO();
				vo.orderId = itemJson.getString("orderId");
				vo.externalId = itemJson.getString("externalId");
				vo.amount = itemJson.getString("amount");
				vo.pan = itemJson.getString("pan");
				vo.createTime = itemJson.getString("createTime");
				vo.status = itemJson.getString("status");
				vo.customerNo = itemJson.getString("customerNo");
				vo.haveSignPic = itemJson.getBoolean("haveSignPic");
				list.add(vo);
			}
			result.orderList = list;
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}

	public static DroiderResult parseQuestions(String response) throws WSError {
		// Question and answer pairs from questionList, with all three fields required and entries
		// kept in server order.
		DroiderResult result = new DroiderResult();
		ArrayList<QuestionVO> list = new ArrayList<QuestionVO>();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(833, kv.key);
		}

		try {
			JSONObject json = new JSONObject(response);
			JSONArray jsonArray = json.getJSONArray("questionList");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemJson = (JSONObject) jsonArray.opt(i);
				QuestionVO vo = new QuestionVO();
				vo.qId = itemJson.getString("qId");
				vo.question = itemJson.getString("question");
				vo.answer = itemJson.getString("answer");
				list.add(vo);
			}
			result.qstnList = list;
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}

	public static TransDetailResult parseTransDetail(String response) throws WSError {
		// Reads a flat detail object in which nineteen fields are mandatory and only
		// authorizationCode is optional, defaulting to "". customerFee is stored as fee.
		TransDetailResult result = new TransDetailResult();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(801, kv.key);
		}

		try {
			JSONObject json = new JSONObject(response);
			result.amount = json.getString("amount");
			result.pan = json.getString("pan");
			result.createTime = json.getString("createTime");
			result.status = json.getString("status");
			result.customerNo = json.getString("customerNo");
			result.transType = json.getString("transType");
			result.issuer = json.getString("issuer");
			result.posCati = json.getString("posCati");
			result.posBatch = json.getString("posBatch");
			result.cardType = json.getString("cardType");
			result.externalId = json.getString("externalId");
			result.customerOrderCode = json.getString("customerOrderCode");
			result.posRequestId = json.getString("posRequestId");
			result.creditStatus = json.getString("creditStatus");
			result.haveSignPic = json.getString("haveSignPic");
			result.uploadSignPicType = json.getString("uploadSignPicType");
			result.fee = json.getString("customerFee");
			result.responseCode = json.getString("responseCode");
			result.responseMessage = json.getString("responseMessage");
			if (json.has("authorizationCode")) {
				result.authorizationCode = json.getString("authorizationCode");
			} else {
				result.authorizationCode = "";
			}
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}

	public static MainScreenResult parseMainScreen(String response) throws WSError {
		// Mixes required and optional fields: the first seven fields and orderList must exist,
		// while accountStatus, servicePhone, phoneNo and undoSign fall back to "".
		MainScreenResult result = new MainScreenResult();
		ArrayList<TransOrderVO> list = new ArrayList<TransOrderVO>();
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(774, kv.key);
		}

		try {
			JSONObject json = new JSONObject(response);
			result.customerShortName = json.getString("customerShortName");
			result.customerNo = json.getString("customerNo");
			result.unsettledAmount = json.getString("unsettledAmount");
			result.transAmount = json.getString("transAmount");
			result.transNum = json.getString("transNum");
			result.settleInfo = json.getString("settleInfo");
			result.settleDate = json.getString("settleDate");
			result.accountStatus = json.optString("accountStatus");
			result.servicePhone = json.optString("servicePhone");
			// phoneNo is stored as phoneNumber and undoSign as signFlag.
			result.phoneNumber = json.optString("phoneNo");
			result.signFlag = json.optString("undoSign");
			JSONArray jsonArray = json.getJSONArray("orderList");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemJson = (JSONObject) jsonArray.opt(i);
				TransOrderVO vo = new TransOrderVO();
				// Only amount, createTime and status of each TransOrderVO are filled here, with
				// amount taken from orderAmount. The other order fields stay at their initial
				// values.
				vo.amount = itemJson.getString("orderAmount");
				vo.createTime = itemJson.getString("createTime");
				vo.status = itemJson.getString("status");
				list.add(vo);
			}
			result.orderList = list;
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E000");
		}
		return result;
	}

	public static boolean checkMsgSuccess(String response) throws WSError {
		// Returns true only for msg "SUCCESS". Any other msg throws WSError(33, "E001") and a
		// missing msg throws E002, so the method never returns false.
		KeyValue kv = checkError(response);
		if (kv != null) {
			throw new WSError(792, kv.key);
		}

		try {
			JSONObject json = new JSONObject(response);
			// get throws JSONException when msg is absent, and the catch turns that into E002,
			// distinct from the E000 that other parsers use.
			String msg = (String) json.get("msg");
			if (!"SUCCESS".equals(msg)) {
				throw new WSError(33, "E001");
			}
			return true;
		} catch (JSONException e) {
			AppLog.error("json parse err,", e);
			throw new WSError(33, "E002");
		}
	}
}
