// Stand-in for React Native's Promise: a module method's answer to JS.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);
}
