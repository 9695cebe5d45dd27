/*
 * Callback for a conversion job: it supplies the output stream and receives start, success,
 * failure, exception and final notifications.
 */
package com.yh.scofd.agent;

import java.io.IOException;
import java.io.OutputStream;

public interface ConvertCallback {
    OutputStream openOutput() throws IOException;

    void onStart();

    void onSuccess();

    void onFailed(String errorCode, String errorMessage);

    void onException(Exception ex);

    void onFinally();

}
