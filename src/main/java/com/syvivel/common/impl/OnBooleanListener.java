/*
 * Single-method callback delivering a yes-or-no result.
 */
package com.syvivel.common.impl;

/**
 * 布尔值回调
 */
public interface OnBooleanListener {
    void callback(boolean flag);
}
