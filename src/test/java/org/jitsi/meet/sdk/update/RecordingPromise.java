/*
 * Stands in for the React Native Promise in tests: every reject overload funnels into the
 * four-argument form, so code and message are recorded the same way whichever overload the module
 * calls.
 */
package org.jitsi.meet.sdk.update;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/** The JavaScript side of a call: records what the module settled the promise with. */
class RecordingPromise implements Promise {
    /**
     * Set only by resolve; a rejection leaves it false, which is how toString and the tests tell
     * the two outcomes apart.
     */
    boolean resolved;
    Object value;
    String code;
    String message;

    @Override
    public void resolve(Object value) {
        this.resolved = true;
        this.value = value;
    }

    @Override
    public void reject(String code, String message, Throwable e, WritableMap userInfo) {
        this.code = code;
        // A rejection carrying only a Throwable records the throwable's message, so reject(new
        // Exception("x")) leaves message "x" and code null.
        this.message = message != null || e == null ? message : e.getMessage();
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null, null);
    }

    @Override
    public void reject(String code, Throwable e) {
        reject(code, null, e, null);
    }

    @Override
    public void reject(String code, String message, Throwable e) {
        reject(code, message, e, null);
    }

    @Override
    public void reject(String message) {
        reject(null, message, null, null);
    }

    @Override
    public void reject(Throwable e) {
        reject(null, null, e, null);
    }

    @Override
    public void reject(Throwable e, WritableMap userInfo) {
        reject(null, null, e, userInfo);
    }

    @Override
    public void reject(String code, WritableMap userInfo) {
        reject(code, null, null, userInfo);
    }

    @Override
    public void reject(String code, Throwable e, WritableMap userInfo) {
        reject(code, null, e, userInfo);
    }

    @Override
    public void reject(String code, String message, WritableMap userInfo) {
        reject(code, message, null, userInfo);
    }

    @Override
    public String toString() {
        // Gives strings such as "resolved true" or "rejected INSTALL_ERROR <message>", which tests
        // compare directly.
        return resolved ? "resolved " + value : "rejected " + code + " " + message;
    }
}
