/*
 * Single-method callback that hands one typed result to the caller.
 */
package com.syvivel.common.impl;

/**
 * 泛型对象回调
 * @param <T> 回调的数据类型
 */
public interface OnTListener<T> {
    void callback(T t);
}
