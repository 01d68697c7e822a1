package com.alsara.core.util;

/**
 * Hands the result of an auth URL request to its callback, off the I/O thread.
 */
final class RequestFailureNotifier implements Runnable {
    private final AuthCallback callback;
    private final int result;
    private final Exception exception;

    RequestFailureNotifier(UrlAuthHandler owner, AuthCallback callback, int result, Exception exception) {
        this.callback = callback;
        this.result = result;
        this.exception = exception;
    }

    /**
     * Runs on the dispatcher's pool thread; AuthDispatcher.fail always passes result 3 and a
     * ChatException.
     */
    public final void run() {
        this.callback.onResult(this.result, this.exception);
    }
}
