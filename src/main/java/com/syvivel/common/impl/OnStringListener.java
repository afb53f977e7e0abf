/*
 * Single-method callback that hands one String result to the caller.
 */
package com.syvivel.common.impl;

/**
 * 字符串回调
 */
public interface OnStringListener {
    void callback(String str);
}
