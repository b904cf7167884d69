/*
 * Runnable wrapper that runs SDLActivity's network test on whatever thread executes it.
 */
package com.galberia.xchatkit;

final class NetworkTestTask implements Runnable {
    @Override
    public void run() {
        SDLActivity.runNetworkTest();
    }
}
