package com.cytalin.face.livenessdetectorsdk.nativecode.session_manager;

import android.util.Base64;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the face SDK's native session (its model can't be had here). It runs the session
 * the config asks for on the frames it is handed, with a plain test in place of the model: a frame
 * whose brightness hardly varies shows no face (hint 10), a too dark or too bright one gives hints
 * 21/20; every FACE_FRAMES frames with a face pass the current action. All actions passed ends the
 * session with state 2, running past timeout_ms with state 4. The last face frame is the target
 * image, the first the environment image; the package is the plain Base64 of its JSON.
 */
public class NativeSession {
    public static final int FACE_FRAMES = 3;

    private final List<Integer> actions = new ArrayList<Integer>();
    private final List<Integer> passed = new ArrayList<Integer>();
    private long timeoutMs = 10000;
    private long startTs = -1;
    private int faceFrames;
    private int current;
    private int[] target, environment;
    private int imgW, imgH;

    public int init(String configJson) {
        try {
            JSONObject c = new JSONObject(configJson);
            JSONObject gen = c.getJSONObject("action_generator");
            JSONArray list = gen.has("action_list") ? gen.getJSONArray("action_list")
                    : gen.getJSONArray("candidate_action_list");
            int total = gen.optInt("total_actions", list.length());
            for (int i = 0; i < list.length() && actions.size() < total; i++) {
                actions.add(list.getInt(i));
                passed.add(0);
            }
            timeoutMs = c.getJSONObject("session_validator").optLong("timeout_ms", timeoutMs);
            return actions.isEmpty() ? -1 : 0;
        } catch (Exception e) {
            return -2;
        }
    }

    public void setRoi(float left, float top, float right, float bottom) {
    }

    public synchronized String appendFrame(byte[] data, NativeSessionConfig config, int index,
            long timestamp, int quality, String extra) {
        int w = config.getWidth(), h = config.getHeight();
        if (startTs < 0) startTs = timestamp;
        int hint = hintFor(data, w * h);
        boolean changed = false;
        int state = 1;
        if (hint == 0) {
            int[] pixels = gray(data, w, h);
            if (environment == null) environment = pixels;
            target = pixels;
            imgW = w;
            imgH = h;
            if (++faceFrames % FACE_FRAMES == 0 && current < actions.size()) {
                passed.set(current, 1);
                if (current + 1 < actions.size()) {
                    current++;
                    changed = true;
                }
            }
        }
        if (!passed.contains(0)) {
            state = 2;
        } else if (timestamp - startTs > timeoutMs) {
            state = 4;
        }
        try {
            JSONObject r = new JSONObject();
            r.put("rtn", 0);
            r.put("sessionState", state);
            r.put("isActionChanged", changed);
            r.put("currentActionIndex", current);
            r.put("remainTimeoutMilliSecond", (int) Math.max(0, Math.min(Integer.MAX_VALUE, timeoutMs - (timestamp - startTs))));
            r.put("errorCodeOfInAction", new JSONArray().put(hint));
            r.put("actionTypes", new JSONArray(actions));
            JSONArray results = new JSONArray();
            for (int p : passed) results.put(new JSONObject().put("state", p));
            r.put("actionResults", results);
            return r.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** 0 = a face, 10 = none (flat picture), 21 = too dark, 20 = too bright. */
    static int hintFor(byte[] y, int n) {
        n = Math.min(n, y.length);
        if (n == 0) return 10;
        long sum = 0, sq = 0;
        int count = 0;
        for (int i = 0; i < n; i += 7) {
            int v = y[i] & 0xff;
            sum += v;
            sq += (long) v * v;
            count++;
        }
        double mean = (double) sum / count, var = (double) sq / count - mean * mean;
        if (var < 25) return 10;
        if (mean < 30) return 21;
        if (mean > 225) return 20;
        return 0;
    }

    private static int[] gray(byte[] y, int w, int h) {
        int[] p = new int[w * h];
        for (int i = 0; i < p.length && i < y.length; i++) {
            int v = y[i] & 0xff;
            p[i] = 0xff000000 | (v << 16) | (v << 8) | v;
        }
        return p;
    }

    public NativeFrameBuffer getTargetImage() {
        return new NativeFrameBuffer(imgW, imgH, target);
    }

    public NativeFrameBuffer getEnvironmentImage() {
        return new NativeFrameBuffer(imgW, imgH, environment);
    }

    public String encryptPackage(String sessionId, String clientInfo, String targetJson,
            String environmentJson, int version) {
        try {
            JSONObject p = new JSONObject();
            p.put("session_id", sessionId);
            p.put("client_info", new JSONObject(clientInfo));
            p.put("target", new JSONObject(targetJson));
            p.put("environment", new JSONObject(environmentJson));
            p.put("version", version);
            return Base64.encodeToString(p.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public void saveFrame(byte[] data, NativeSessionConfig config, int index, long timestamp, String path) {
        try (FileOutputStream out = new FileOutputStream(path + "_" + index + ".nv21")) {
            out.write(data);
        } catch (Exception ignored) {
        }
    }

    public void release() {
        target = environment = null;
    }
}
