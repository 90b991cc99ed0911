package com.cytalin.face.livenessdetectorsdk.core;

import com.cytalin.face.livenessdetectorsdk.model.ModelData;

import java.util.ArrayList;

/**
 * <p>
 * {@link LivenessDetector} 的检测反馈与结果回调接口
 */
public interface LivenessResultListener {

    /**
     * 反馈进行中的检测信息
     *
     * @param actionId     回调动作类型
     * @param errorCode    错误代码
     * @param status       消息类型
     * @param detectType   交互动作类型
     */
    public void onFeedback(int actionId, int errorCode, int status, int detectType);

    /**
     * onFeedback的一种, 附带帧序号列表
     *
     * @param actionId     回调动作类型
     * @param errorCode    错误代码
     * @param status       消息类型
     * @param detectType   交互动作类型
     * @param frameIndices 帧序号列表
     */
    public void onFeedbackWithIndices(
            int actionId, int errorCode, int status, int detectType, ArrayList<Integer> frameIndices);

    /**
     * 检测结果
     *
     * @param errorCode 错误代码
     * @param modelData 结果模型
     */
    public void onDetectionResult(int errorCode, ModelData modelData);

    /**
     * 活体检测的最终结果
     *
     * @param modelData 活体结果模型
     */
    public void onLivenessResult(ModelData modelData);
}
