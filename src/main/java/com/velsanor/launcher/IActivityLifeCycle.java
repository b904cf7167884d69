/*
 * Declares four no-argument lifecycle callbacks that an implementer must provide.
 */
package com.velsanor.launcher;

public interface IActivityLifeCycle {

    void onCreate();
    void onResume();
    void onPause();
    void onDestroy();

}
