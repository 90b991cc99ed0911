/*
 * Callback interface through which prestart capture reports failure codes, the packed result on
 * success, and per-frame detections.
 */
package com.cytalin.face.livenessdetectorsdk.prestart;

import com.cytalin.face.livenessdetectorsdk.model.ModelData;
import com.cytalin.face.livenessdetectorsdk.prestart.model.ActionInfo;

import java.util.ArrayList;

/**
 * 预先视频采集的事件回调接口
 */
public interface PrestartEventListener {


  /**
   * 当预先进行视频采集失败时的回调
   */
  void onPrestartFail(int errorCode);

  /**
   * 当预先进行视频采集成功时的回调
   */
  void onPrestartSuccess(ModelData modelData);


  /**
   * Called for detected frames with a frame id and a list of integers.
   */
  void onPrestartFrameDetected(ActionInfo actionInfo, int frameId, ArrayList<Integer> frameScoreList);
}
