/*
 * Callback contract for the liveness screen. Two defaults cover detector set-up, and an
 * implementer must supply the rest: the preview, the prestart stage, per-frame feedback and the
 * results.
 */
package com.cytalin.face.livenessdetectionviewsdk.listener;

import com.cytalin.face.livenessdetectorsdk.model.ModelData;
import com.cytalin.face.livenessdetectorsdk.prestart.model.ActionInfo;

import java.util.ArrayList;

/**
 * What the liveness screen hears from VerificationManager and the camera: set-up, per-frame
 * feedback, the prestart (face present) stage and the final result.
 */
public interface LivenessViewListener {
    /** Both detectors are ready; frames are taken from now on. */
    default void onInitializeSucc() {
    }

    /** A detector could not be set up; reported as an error by default. */
    default void onInitializeFail(Throwable e) {
        // Because of this default, an implementer that leaves onInitializeFail alone must handle
        // set-up failures inside onError.
        onError(e);
    }

    void onPreviewStart();

    void onPrestartFail(int lastResultCode);

    void onPrestartSuccess(ModelData dataModel);

    void onPrestartFrameDetected(ActionInfo info, int actionIndex, ArrayList<Integer> detectedHintList);

    /**
     * Carries the same four values as onFeedback, plus the list of detected hint codes.
     */
    void onFeedbackWithIndices(int actionIndex, int livenessAll, int imageCount, int netCode,
            ArrayList<Integer> detectedHintList);

    void onFeedback(int actionIndex, int livenessAll, int imageCount, int netCode);

    void onDetectionResult(int msgType, ModelData detectResult);

    void onLivenessResult(ModelData dataModel);

    void onError(Throwable error);
}
