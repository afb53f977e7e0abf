/*
 * Single-method callback that delivers a list of Integer values.
 */
package com.fenrivia.chinawisdom.impl;

import java.util.List;

public abstract interface OnIntListListener {
  public abstract void onCallback(List<Integer> paramList);
}
