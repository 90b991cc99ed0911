/*
 * Parses the per-frame result that the liveness session reports as a JSON string into public
 * fields. These are the frame's return code, session state, whether the action changed, the
 * current action index, the remaining time, and three integer lists for action types, per-action
 * states and in-action face error codes. fromString() fills the object and reports success;
 * toString() prints only the state and the two action lists.
 */
package com.cytalin.face.livenessdetectorsdk.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.cytalin.libcommon.util.Logger2;

/**
 *
 * 活体检测中的每帧结果
 */
public class LivenessFrameResult {
    // key used for json parsing
    private static final String resultCodeKey = "rtn";  // return value of the check

    private static final String errorCodeOfInActionKey = "errorCodeOfInAction";
    private static final String sessionStateKey = "sessionState";
    private static final String currentActionIndexKey = "currentActionIndex";
    private static final String remainTimeoutKey = "remainTimeoutMilliSecond";
    private static final String isActionChangedKey = "isActionChanged";
    private static final String actionTypesKey = "actionTypes";
    private static final String actionResultsKey = "actionResults";


    public int resultCode;              // 当前帧的执行结果
    public int sessionState;            // 当前会话执行状态
    public boolean actionChanged;       // 当前帧是否引起动作转换
    public int currentActionIndex;      // 当前动作在总动作的索引
    public int remainTimeoutMilliSecond;// 剩余超时时间，单位ms

    public ArrayList<Integer> actionTypes = new ArrayList<>();       // 动作列表
    public ArrayList<Integer> actionResults = new ArrayList<>();     // 动作列表中每个动作的执行状态

    // 人脸错误状态
    public ArrayList<Integer> errorCodeOfInAction = new ArrayList<>();

    /**
     * 从json串解析每帧结果
     * jsonStr字段:
     * 0、rtn    : 当前帧的执行结果
     * 1、sessionState     : 当前会话执行状态
     * 2、isActionChanged      : 当前帧是否引起动作转换
     * 3、currentActionIndex : 当前动作在总动作的索引
     * 4、remainTimeoutMilliSecond   : 剩余超时时间，单位ms
     * 5、actionTypes     : 动作列表
     * 6、actionResults          : 动作列表中每个动作的执行状态
     * 7、errorCodeOfInAction    : 人脸错误状态
     */
    public boolean fromString(String frameResult) {
        // Each get call throws JSONException when its key is missing or has the wrong type. The
        // catch then returns false, but fields and list entries read before the failing key keep
        // their new values.
        boolean ret = false;
        try {
            // The full raw string is logged at info level for every frame parsed.
            Logger2.info("LivenessFrameResult",
                    "Read LivenessFrameResult from String: " + frameResult);
            JSONObject root = new JSONObject(frameResult);
            resultCode = root.getInt(resultCodeKey);
            sessionState = root.getInt(sessionStateKey);
            actionChanged = root.getBoolean(isActionChangedKey);
            currentActionIndex = root.getInt(currentActionIndexKey);
            remainTimeoutMilliSecond = root.getInt(remainTimeoutKey);


            // The lists are appended to and never cleared, so calling fromString twice on one
            // object adds the second frame's entries after the first's; use a fresh object per
            // frame.
            JSONArray errorCodeofInAction = root.getJSONArray(errorCodeOfInActionKey);
            for (int i = 0; i < errorCodeofInAction.length(); i++) {
                this.errorCodeOfInAction.add(errorCodeofInAction.getInt(i));
            }


            JSONArray types = root.getJSONArray(actionTypesKey);
            for (int i = 0; i < types.length(); i++) {
                actionTypes.add(types.getInt(i));
            }

            // Each actionResults element is an object, and only its integer "state" field is kept,
            // so actionResults lines up index by index with actionTypes whenever the JSON arrays
            // do.
            JSONArray results = root.getJSONArray(actionResultsKey);
            for (int i = 0; i < results.length(); i++) {
                JSONObject val = results.getJSONObject(i);
                actionResults.add(val.getInt("state"));
            }


        } catch (JSONException e) {
            Logger2.error("LivenessFrameResult", "JSONException at LivenessFrameResult::fromString, frameResult = " + frameResult, e);
            return ret;
        }
        ret = true;
        return ret;
    }

    /**
     * print the frame information.
     */
    @Override
    public String toString() {
        return "SessionState: " + sessionState
                + ", actionTypes: " + actionTypes.toString()
                + ", actionResults: " + actionResults.toString();
    }
}
