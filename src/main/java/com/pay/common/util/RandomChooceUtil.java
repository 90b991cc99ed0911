/*
 * Picks one key from a map at random, weighting each key by its integer percentage. fetch lays the
 * weights end to end as half-open ranges starting at 0, checks they total 100, then draws a number
 * and returns the key whose range holds it; main runs it on a sample map.
 */
package com.pay.common.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RandomChooceUtil {

    /**
     * 概率值应为百分制，前后范围是个区间，前包后不包
     * 
     * <pre>
     * Map&lt;String, Integer&gt; moneyPercentMap = new HashMap&lt;String, Integer&gt;();
     * moneyPercentMap.put(&quot;接单金额1&quot;, 20);
     * moneyPercentMap.put(&quot;接单金额2&quot;, 30);
     * moneyPercentMap.put(&quot;接单金额3&quot;, 50);
     * String fetch = RandomChooceUtil.fetch(moneyPercentMap);
     * </pre>
     */
    public static String fetch(Map<String, Integer> attrMap) {
        Set<String> keys = attrMap.keySet();

        int base = 0;
        Map<String, String> attrScope = new HashMap<String, String>();

        // 计算并填充各个属性概率
        for (String key : keys) {
            // A null weight fails here with a NullPointerException when unboxed to int.
            int prob = attrMap.get(key);
            // base is read before += updates it, so the scope holds the old and new totals; with
            // weights 20, 30, 50 in that iteration order the scopes are 0-20, 20-50 and 50-100.
            String scope = base + "-" + (base += prob);
            attrScope.put(key, scope);
        }

        // Weights must sum to exactly 100; an empty map sums to 0 and is rejected here.
        if (base != 100) {
            throw new IllegalArgumentException("param is wrong!");
        }

        // 生成随机数字
        int random = new Double(AmountUtil.mul(100.0, Math.random())).intValue();
        // 找出对应的区间段
        Iterator<String> it = attrScope.keySet().iterator();
        String key;
        while (it.hasNext()) {
            key = it.next();
            String string = attrScope.get(key);
            String[] range = string.split("-");
            int fromValue = Integer.valueOf(range[0]);
            int toValue = Integer.valueOf(range[1]);
            if (random >= fromValue && random < toValue) {
                return key;
            }
        }

        // Reached only when the drawn number lies in none of the ranges.
        return null;
    }

    public static void main(String[] args) {
        Map<String, Integer> probMap = new HashMap<String, Integer>();
        probMap.put("sss1", 20);
        probMap.put("sss2", 30);
        probMap.put("sss3", 50);
        System.out.println(fetch(probMap));
    }
}
