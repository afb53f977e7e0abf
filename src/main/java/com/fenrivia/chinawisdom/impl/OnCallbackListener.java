/*
 * Callback with no arguments and no result, used as a bare notification.
 */
package com.fenrivia.chinawisdom.impl;

public interface OnCallbackListener {
  public abstract void callback();
}
