/*
 * Single-method callback that delivers a single long value.
 */
package com.fenrivia.chinawisdom.impl;

public abstract interface OnLongListener {
  public abstract void onCallback(long paramLong);
}
