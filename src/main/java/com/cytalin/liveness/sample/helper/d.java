/*
 * Short-named setters that forward to ParamBean's setters, so an instance fills the same four
 * fields and can be passed to b.a.
 */
package com.cytalin.liveness.sample.helper;

/**
 * ParamBean under the short setter names that the app's screens call (the helper library was
 * shipped with shortened names): a = customer number, b = spare value, c = check URL, d = source.
 */
public class d extends ParamBean {
    public void a(String v) { setFirstValue(v); }
    public void b(String v) { setSecondValue(v); }
    public void c(String v) { setThirdValue(v); }
    public void d(String v) { setFourthValue(v); }
}
