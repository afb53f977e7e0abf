/*
 * Single-method callback that hands one int result to the caller.
 */
package com.syvivel.common.impl;

/**
 * 整数回调
 */
public interface OnIntListener {
    void callback(int value);
}
