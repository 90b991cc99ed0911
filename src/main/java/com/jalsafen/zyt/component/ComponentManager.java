/*
 * Contract for enabling or disabling an app component by name and for listing component names; a
 * failed state change throws ComponentException.
 */
package com.jalsafen.zyt.component;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface ComponentManager {

    /**
     * 开启或关闭一个组件
     *
     * @param componentName 需要开启或关闭的组件名
     * @param state         开启或关闭状态，拉起等
     */
    void setComponentState(Context context,ComponentName componentName,int state) throws ComponentException;

    /**
     * 列出所有的组件名
     */
    List<String>listComponents();
}
