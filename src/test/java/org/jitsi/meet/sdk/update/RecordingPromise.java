package org.jitsi.meet.sdk.update;

import com.facebook.react.bridge.Promise;

/** The JavaScript side of a call: records what the module settled the promise with. */
class RecordingPromise implements Promise {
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
    public void reject(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public void reject(String code, Throwable e) {
        reject(code, e.getMessage());
    }

    @Override
    public void reject(String code, String message, Throwable e) {
        reject(code, message);
    }

    @Override
    public void reject(String message) {
        reject(null, message);
    }

    @Override
    public void reject(Throwable e) {
        reject(null, e.getMessage());
    }

    @Override
    public String toString() {
        return resolved ? "resolved " + value : "rejected " + code + " " + message;
    }
}
