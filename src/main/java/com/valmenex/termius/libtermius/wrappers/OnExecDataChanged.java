/*
 * Callback interface delivering a character array together with an integer type code.
 */
package com.valmenex.termius.libtermius.wrappers;

public interface OnExecDataChanged {
    void onExecData(int type, char[] data);
}
