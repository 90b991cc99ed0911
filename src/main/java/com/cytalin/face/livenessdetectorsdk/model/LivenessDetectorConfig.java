/*
 * Holds the settings of a liveness session: how many actions to generate and from which list, the
 * pass and fail limits, the timeout and file paths. Callers fill the public fields directly or
 * start from a numbered preset via applyPreset(), then check them with validate(). toString()
 * renders them as a nested JSON object with action_generator, session_validator,
 * facial_action_verifier and sdcard_path entries.
 */
package com.cytalin.face.livenessdetectorsdk.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.cytalin.libcommon.util.ConfigDefaults;
import com.cytalin.libcommon.util.Logger2;

/**
 * 活体检测会话的配置.
 */
public class LivenessDetectorConfig {
    // 开始索引
    public int startIndex;

    // 需要完成的动作数
    public int totalActions;

    // 最少通过动作数
    public int minPass;

    // 允许失败的动作数上限
    public int maxFail;

    // 会话超时时间，以毫秒为单位
    public int timeoutMs;

    // 动作候选列表
    public List<Integer> candidateActions = new ArrayList<>();

    // 是否使用指定的动作表，true 则会使用actionList，否则使用候选动作列表
    public boolean useActionList = false;

    // 指定的动作表
    public List<Integer> actionList = new ArrayList<>();

    // 模型存放路径，传递给动作识别模块
    public String modelPath;

    // 其他数据存放路径
    public String sdcardPath;

    /**
     * Starts from the default preset: candidates 53, 60, 1 and 3, three actions that must all
     * pass, no failure allowed and a 10 000 ms timeout.
     */
    public LivenessDetectorConfig() {
        applyPreset(0);
        modelPath = ConfigDefaults.defaultModelPath;
        sdcardPath = ConfigDefaults.defaultSdcardPath;

    }

    /**
     * Sanity check of the config.
     */
    public void validate() throws Exception {
        // useActionList decides which list must hold at least totalActions entries, so only the
        // list actually in use is checked.
        if (useActionList) {
            if (actionList == null || actionList.isEmpty()) {
                throw new IllegalArgumentException("动作列表不能为空或null");
            }
            if (actionList.size() < totalActions) {
                throw new IllegalArgumentException("动作列表中的动作数少于需要完成的动作数");
            }

        } else {
            if (candidateActions == null || candidateActions.isEmpty()) {
                throw new IllegalArgumentException("候选动作列表不能为空或null");
            }
            if (candidateActions.size() < totalActions) {
                throw new IllegalArgumentException("候选动作列表中的动作少于需要完成的动作数。无法生成合法的动作序列");
            }
        }

        // Together these checks require 0 <= maxFail < totalActions and 0 <= minPass <=
        // totalActions. For the default preset, 3 actions with minPass 3 and maxFail 0 pass, while
        // maxFail 3 would throw.
        if (totalActions <= 0 || maxFail < 0 || minPass < 0) {
            throw new IllegalArgumentException("需要完成的动作数、最少通过动作数、最多允许失败动作数不能<0");
        }

        if (minPass > totalActions) {
            throw new IllegalArgumentException("最少通过动作数不能大于需要完成的动作数");
        }

        if (maxFail >= totalActions) {
            throw new IllegalArgumentException("最多允许失败的动作数不能大于需要完成的动作数，否则用户永远不会失败");
        }

        // A timeout of 100 ms or less throws; any larger value is accepted, up to
        // Integer.MAX_VALUE as in preset 4.
        if (timeoutMs <= 100) {
            throw new IllegalArgumentException("超时时间不能太小");
        }
    }

    /**
     * Load preset config.
     */
    public void applyPreset(int preset) {
        // Only the fields named in a case are set, so useActionList and actionList keep their
        // earlier values in cases that do not assign them. Any preset number without a case, such
        // as 5, gets the default. The lists come from Arrays.asList, so they are fixed size, and
        // add() on them throws UnsupportedOperationException until they are replaced.
        switch (preset) {
            case 1: {
                candidateActions = Arrays.asList(53, 51, 52, 1, 3);
                startIndex = 0;
                totalActions = 3;
                minPass = 3;
                maxFail = 1;
                timeoutMs = 10000;
                break;
            }
            case 2: {
                candidateActions = Arrays.asList(53, 51, 52, 1, 3);
                startIndex = 0;
                totalActions = 2;
                minPass = 2;
                maxFail = 0;
                timeoutMs = 10000;
                break;
            }
            case 3: {
                candidateActions = Arrays.asList(53, 51, 52, 1, 3);
                startIndex = 0;
                totalActions = 1;
                minPass = 1;
                maxFail = 0;
                timeoutMs = 10000;
                break;
            }

            case 4: {
                useActionList = true;
                actionList = Arrays.asList(50);
                startIndex = 0;
                totalActions = 1;
                minPass = 1;
                maxFail = 0;
                timeoutMs = Integer.MAX_VALUE;
                break;
            }

            // Case 6 lists one action, 3, with a timeout of 10 000 000 ms; its break sits after
            // the block and ends the case the same way.
            case 6: {
                useActionList = true;
                actionList = Arrays.asList(3);
                startIndex = 0;
                totalActions = 1;
                minPass = 1;
                maxFail = 0;
                timeoutMs = 10000000;
            }
            break;

            default: {
                totalActions = 3;
                candidateActions = Arrays.asList(53, 60, 1, 3);
                startIndex = 0;
                minPass = 3;
                maxFail = 0;
                timeoutMs = 10000;
                break;
            }
        }
    }

    @Override
    public String toString() {
        JSONObject config = new JSONObject();
        JSONObject actionGenerator = new JSONObject();
        JSONObject sessionValidator = new JSONObject();
        JSONObject facialActionVerifier = new JSONObject();

        JSONArray candidates = new JSONArray();
        JSONArray actions = new JSONArray();
        // Only one of the two arrays gets filled. With useActionList set, candidate_action_list is
        // written empty and action_list carries the actions; otherwise action_list is left out.
        if (useActionList) {
            for (int i = 0; i < actionList.size(); i++) {
                actions.put(actionList.get(i));
            }
        } else {
            for (int i = 0; i < candidateActions.size(); i++) {
                candidates.put(candidateActions.get(i));
            }
        }

        try {
            actionGenerator.put("total_actions", totalActions);
            actionGenerator.put("candidate_action_list", candidates);
            if (useActionList) {
                actionGenerator.put("action_list", actions);
            }
            sessionValidator.put("min_pass", minPass);
            sessionValidator.put("max_fail", maxFail);
            // max_actions is written from totalActions, the same value as total_actions.
            sessionValidator.put("max_actions", totalActions);
            sessionValidator.put("timeout_ms", timeoutMs);

            facialActionVerifier.put("model_path", modelPath);

            config.put("action_generator", actionGenerator);
            config.put("session_validator", sessionValidator);

            config.put("facial_action_verifier", facialActionVerifier);

            config.put("sdcard_path", sdcardPath);
        } catch (JSONException e) {
            Logger2.error("LivenessDetectorConfig", "JSONException at LivenessDetector::init", e);
        }

        return config.toString();
    }
}
