package com.alsara.core.util;

import org.apache.http.HttpRequest;

/**
 * The attachment of one auth URL connection: the request to send, its callback and the URL.
 */
final class PendingRequest {
    /**
     * All fields are set once. authenticate makes a new instance for each connection attempt.
     */
    private final HttpRequest request;
    private final AuthCallback listener;
    private final String url;

    PendingRequest(HttpRequest request, AuthCallback listener, String url) {
        this.request = request;
        this.listener = listener;
        this.url = url;
    }

    final HttpRequest getRequest() {
        return this.request;
    }

    final AuthCallback getListener() {
        return this.listener;
    }

    final String getUrl() {
        return this.url;
    }
}
