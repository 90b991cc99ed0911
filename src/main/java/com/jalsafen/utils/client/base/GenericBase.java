package com.jalsafen.utils.client.base;

public abstract class GenericBase<T, R> {

}
