// Stand-in for React Native, which is not served here: only the members this project calls.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);

    void reject(String message);
}
