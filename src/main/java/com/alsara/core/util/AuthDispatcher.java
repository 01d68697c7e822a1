package com.alsara.core.util;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.nio.DefaultClientIOEventDispatch;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.nio.protocol.BufferingHttpClientHandler;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOEventDispatch;
import org.apache.http.nio.reactor.SessionRequest;
import org.apache.http.nio.reactor.SessionRequestCallback;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.RequestContent;
import org.apache.log4j.Logger;

import unnamed.ChatException;

/**
 * Sends the auth URL requests (HTTP GET) through one non-blocking I/O reactor and hands each
 * result to its AuthCallback on a pool thread.
 */
public final class AuthDispatcher {

    static final Logger logger = Logger.getLogger(AuthDispatcher.class);

    /**
     * This is used for both the connect timeout and the read timeout, 10 seconds each.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private static AuthDispatcher instance;

    /**
     * Callbacks run on these threads, which are made on demand, never on the reactor thread.
     */
    private final Executor executor = Executors.newCachedThreadPool(new NamedThreadFactory());

    private final UrlAuthHandler handler = new UrlAuthHandler();

    private ConnectingIOReactor reactor;

    private AuthDispatcher() {
        HttpParams params = new BasicHttpParams();
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT_MILLIS);
        params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT_MILLIS);
        params.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024);
        BasicHttpProcessor processor = new BasicHttpProcessor();
        processor.addInterceptor(new RequestContent());
        BufferingHttpClientHandler clientHandler = new BufferingHttpClientHandler(processor, this.handler,
                new DefaultConnectionReuseStrategy(), params);
        final IOEventDispatch dispatch = new DefaultClientIOEventDispatch(clientHandler, params);
        try {
            // There is one I/O dispatch thread. If the reactor can not be made it stays null, so
            // every later authenticate fails in its catch and the callback gets result 3.
            this.reactor = new DefaultConnectingIOReactor(1, params);
        } catch (Exception e) {
            logger.error("Url authentication reactor start error: " + e);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    reactor.execute(dispatch);
                } catch (Exception e) {
                    logger.error("Url authentication reactor stopped: " + e);
                }
            }
        }, "UrlAuthentication");
        // A daemon thread, so the reactor never keeps the JVM alive by itself.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Synchronized so that concurrent first calls still make only one reactor and one pool.
     */
    public static synchronized AuthDispatcher getInstance() {
        if (instance == null) {
            instance = new AuthDispatcher();
        }
        return instance;
    }

    public final Executor getExecutor() {
        return this.executor;
    }

    /**
     * Sends a GET for url. The callback gets the result of its consume on a 2xx reply, else
     * result 3 with a ChatException.
     */
    public static void authenticate(final String url, final AuthCallback callback) {
        final AuthDispatcher dispatcher = getInstance();
        try {
            URL target = new URL(url);
            // getPort is -1 when the URL names no port; the protocol's default is used then, for
            // example 80 for http.
            int port = target.getPort() < 0 ? target.getDefaultPort() : target.getPort();
            String path = target.getFile().length() == 0 ? "/" : target.getFile();
            BasicHttpRequest request = new BasicHttpRequest("GET", path);
            // The Host header carries the port only when the URL names one explicitly.
            request.addHeader("Host", target.getPort() < 0 ? target.getHost() : target.getHost() + ":" + port);
            // one request per connection: the server closes it after the reply
            request.addHeader("Connection", "close");
            // The PendingRequest is the session attachment. It carries the request, callback and
            // URL to the client handler once the connection is made.
            dispatcher.reactor.connect(new InetSocketAddress(target.getHost(), port), null,
                    new PendingRequest(request, callback, url), new SessionRequestCallback() {
                        // Nothing is done here; sending the request and reading the reply are left
                        // to the client handler.
                        public void completed(SessionRequest sessionRequest) {
                        }

                        public void failed(SessionRequest sessionRequest) {
                            dispatcher.fail(callback, "Url authentication connect failed: "
                                    + sessionRequest.getException() + " -- " + url);
                        }

                        public void timeout(SessionRequest sessionRequest) {
                            dispatcher.fail(callback, "Url authentication connect timeout -- " + url);
                        }

                        public void cancelled(SessionRequest sessionRequest) {
                            dispatcher.fail(callback, "Url authentication connect cancelled -- " + url);
                        }
                    });
        } catch (Exception e) {
            // This also covers a malformed URL, which is reported with the same result code as a
            // network failure.
            dispatcher.fail(callback, "Url authentication request error: " + e + " -- " + url);
        }
    }

    private void fail(AuthCallback callback, String message) {
        logger.error(message);
        // Every failure reaches the callback as result 3 with a ChatException, always on a pool
        // thread, even when it is raised in the caller's thread.
        this.executor.execute(new RequestFailureNotifier(this.handler, callback, 3, new ChatException(message)));
    }
}
