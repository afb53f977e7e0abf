/*
 * Single-method callback that reports a play position as an int.
 */
package com.fenrivia.chinawisdom.impl;

public abstract interface OnPlayPositionListener {
  public abstract void onPosition(int paramInt);
}
