/*
 * Plain holder of an action's type and index; both start at 0.
 */
package com.cytalin.face.livenessdetectorsdk.prestart.model;

/** The action a prestart frame belongs to (the prestart stage reports none: null). */
public class ActionInfo {
    public int actionType;
    public int actionIndex;
}
