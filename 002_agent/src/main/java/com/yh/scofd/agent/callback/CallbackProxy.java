/*
 * Decorates a ConvertCallback: each notification is forwarded inside run, and onSuccess, onFailed
 * and onException then also call onFinally.
 */
package com.yh.scofd.agent.callback;

import com.yh.scofd.agent.ConvertCallback;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 包装用户回调：回调自身抛出的异常不打断工作线程；成功、失败、异常之后都调用 onFinally
 */
public class CallbackProxy implements ConvertCallback {
    private static final Logger log = LoggerFactory.getLogger(CallbackProxy.class);
    private final ConvertCallback target;

    public CallbackProxy(ConvertCallback target) {
        this.target = target;
    }

    @Override
    public OutputStream openOutput() throws IOException {
        // Not guarded by run: an IOException or runtime failure from openOutput reaches the
        // caller.
        return target.openOutput();
    }

    @Override
    public void onStart() {
        // onStart is not a terminal event, so it does not trigger onFinally.
        run(target::onStart);
    }

    @Override
    public void onSuccess() {
        run(target::onSuccess);
        onFinally();
    }

    @Override
    public void onFailed(String errorCode, String errorMessage) {
        run(() -> target.onFailed(errorCode, errorMessage));
        onFinally();
    }

    @Override
    public void onException(Exception ex) {
        run(() -> target.onException(ex));
        onFinally();
    }

    @Override
    public void onFinally() {
        run(target::onFinally);
    }

    private static void run(Runnable call) {
        // Only RuntimeException is caught and logged; an Error still propagates.
        try {
            call.run();
        } catch (RuntimeException e) {
            log.warn("Callback failed", e);
        }
    }
}
