/*
 * Checked exception that carries only a detail message.
 */
package com.jalsafen.zyt.component;

public class ComponentException extends Exception {

    public ComponentException(String detailMessage){
        super(detailMessage);
    }
}
