/*
 * Keeps the list of transaction fee types in a map keyed by position from 0. It starts with one
 * built-in entry named 便民业务, with mcc 2005, marked as the default. parseFees turns a JSON array
 * into such a map. getNames reads the map back as an array of names indexed by key, and falls back
 * to the built-in entry when the map is null or empty.
 */
package com.jalsafen.zyt.device;

import com.jalsafen.utils.AppLog;
import com.jalsafen.utils.client.bean.TransFee;
import com.jalsafen.app.AppContext;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransFeeRegistry {

    public static final String[] DEFAULT_NAMES = new String[] { "便民业务" };

    /**
     * Public and replaceable by callers, for example with a parseFees result that may be null;
     * getNames copes with null.
     */
    public HashMap<Integer, TransFee> fees = null;

    private String[] names = null;

    public TransFeeRegistry() {
        fees = defaultFees();
    }

    /* 解析失败时返回null */
    public static HashMap<Integer, TransFee> parseFees(String data) {
        // Returns null, not a partial map, when anything fails: bad JSON, a non-object element, or
        // a missing name, mcc or isDefault key. An empty array gives an empty map.
        HashMap<Integer, TransFee> ret = null;
        try {

            ret = new HashMap<Integer, TransFee>();
            boolean isDefault = false;
            JSONArray arrData = new JSONArray(data);
            for (int i = 0; i < arrData.length(); i++) {
                JSONObject d = (JSONObject) arrData.opt(i);
                isDefault = "Y".equals(d.getString("isDefault"));
                // Only the first element's flag sets AppContext.transFeeFlag, and it is set before
                // later elements are read, so it stays changed even if parsing then fails. Any
                // value other than TRUE, including a missing flag, clears it.
                if (i == 0) {
                    String flag = d.optString("flag");
                    if ("TRUE".equals(flag)) {
                        AppContext.transFeeFlag = true;
                    } else {
                        AppContext.transFeeFlag = false;
                    }
                }
                // The array index is the key, e.g. [{name:A,mcc:1,isDefault:Y}] gives {0: A, 1,
                // default}.
                ret.put(i, new TransFee(d.getString("name"), d.getString("mcc"),
                        isDefault));
            }
        } catch (Exception e) {
            AppLog.error("TransFee parse err,", e);
            ret = null;
        }
        return ret;
    }

    private static HashMap<Integer, TransFee> defaultFees() {
        HashMap<Integer, TransFee> ret = new HashMap<Integer, TransFee>();
        ret.put(0, new TransFee("便民业务", "2005", true));

        return ret;
    }

    public String[] getNames() {
        // Keys are used as array indexes, so they must run from 0 to size-1, as parseFees and
        // defaultFees produce.
        if (fees != null && !fees.isEmpty()) {
            names = new String[fees.size()];
            for (Integer i : fees.keySet()) {
                TransFee fee = fees.get(i);
                names[i.intValue()] = fee.name;
            }
        } else {
            // A null or empty map is replaced by the built-in entry, whose name matches
            // DEFAULT_NAMES.
            names = DEFAULT_NAMES;
            fees = defaultFees();
        }
        return names;
    }

}
