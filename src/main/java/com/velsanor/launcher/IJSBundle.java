/*
 * Declares one no-argument callback, onBundleLoadFinish, for implementers to receive.
 */
package com.velsanor.launcher;

public interface IJSBundle {

    void onBundleLoadFinish();

}
