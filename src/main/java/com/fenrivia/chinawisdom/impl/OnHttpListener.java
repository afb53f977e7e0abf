/*
 * Single-method callback that hands the listener one commond string.
 */
package com.fenrivia.chinawisdom.impl;

public interface OnHttpListener {
   void onReq(String commond);
}
