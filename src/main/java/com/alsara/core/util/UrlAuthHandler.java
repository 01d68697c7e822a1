/*
 * Drives one asynchronous HTTP exchange for a PendingRequest and reports its outcome to an
 * AuthCallback on the AuthDispatcher executor. initalizeContext stores the request, the callback
 * and the URL in the context, and submitRequest takes the request back out. handleResponse removes
 * the callback, and finalizeContext reports failure only if the callback is still present.
 */
package com.alsara.core.util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.nio.protocol.HttpRequestExecutionHandler;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import unnamed.ChatException;

final class UrlAuthHandler implements HttpRequestExecutionHandler {

    public final void initalizeContext(final HttpContext context, final Object attachment) {
        final PendingRequest pendingRequest = (PendingRequest) attachment;
        context.setAttribute("request", pendingRequest.getRequest());
        context.setAttribute("callback", pendingRequest.getListener());
        context.setAttribute("urlstr", pendingRequest.getUrl());
    }

    public final HttpRequest submitRequest(final HttpContext context) {
        // removeAttribute hands the request out once; a later call returns null.
        return (HttpRequest) context.removeAttribute("request");
    }

    public final void handleResponse(final HttpResponse response, final HttpContext context) {
        // removed here, so finalizeContext knows the reply was handled
        final AuthCallback callback = (AuthCallback) context.removeAttribute("callback");
        final String urlstr = (String) context.getAttribute("urlstr");
        RequestFailureNotifier notifier = null;
        // Stays 3 unless consume returns normally, so non-2xx replies and consume failures both
        // report 3.
        int result = 3;
        Exception exception = null;
        int statusCode;
        // Only 2xx counts as success; a 302, for example, goes to the else branch with a
        // ChatException.
        if (200 <= (statusCode = response.getStatusLine().getStatusCode()) && statusCode < 300) {
            try {
                // getBytes uses the platform default charset. A null callback throws here and is
                // logged like any consume failure.
                result = callback.consume(EntityUtils.toString(response.getEntity()).getBytes());
            } catch (Exception e) {
                exception = e;
                AuthDispatcher.logger.error("Url authentication handleResponse method catched error: " + e
                        + " -- " + urlstr);
            }
        } else {
            final String message = "Url authentication http request error, statusCode: " + statusCode
                    + ", please verify the url -- " + urlstr;
            exception = new ChatException(message);
            AuthDispatcher.logger.error(message);
        }
        // The callback runs later on the executor thread; if the task cannot be submitted, this is
        // only logged.
        if (callback != null) {
            try {
                notifier = new RequestFailureNotifier(this, callback, result, exception);
                AuthDispatcher.getInstance().getExecutor().execute(notifier);
            } catch (Exception e) {
                AuthDispatcher.logger.error("Url authentication execute callback task error: " + e);
            }
        }
    }

    /**
     * The connection is closed. If no reply was handled, the callback gets result 3.
     */
    public final void finalizeContext(final HttpContext context) {
        final AuthCallback callback = (AuthCallback) context.removeAttribute("callback");
        if (callback != null) {
            final String message = "Url authentication connection closed without a response -- "
                    + context.getAttribute("urlstr");
            AuthDispatcher.logger.error(message);
            AuthDispatcher.getInstance().getExecutor().execute(
                    new RequestFailureNotifier(this, callback, 3, new ChatException(message)));
        }
    }
}
