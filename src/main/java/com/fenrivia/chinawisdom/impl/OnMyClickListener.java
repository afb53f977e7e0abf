/*
 * Click callback that carries an untyped Object, so implementers must cast it.
 */
package com.fenrivia.chinawisdom.impl;

public interface OnMyClickListener {
    void onClick(Object object);
}
