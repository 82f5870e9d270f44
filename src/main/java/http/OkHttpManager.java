/*
 * Holds a lazily created singleton with two OkHttp clients and builds calls from JSON text or
 * URLs. The main client forces HTTP/1.1, sends Connection: close, gzips request bodies and logs
 * curl commands in debug mode, while the plain client has only the 6-second timeouts. getInstance
 * must run first, because every static call builder returns null while no instance exists.
 * shutdown cancels the queued and running calls on both clients and drops the instance. Per-call
 * timeouts come from newBuilder, so the derived clients share the main client's pool and
 * dispatcher.
 */
package http;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import game.base.MyApplication;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

public class OkHttpManager {


    private OkHttpClient client;
    /**
     * Used only by postCall, and it lacks the gzip and Connection: close interceptors, so its
     * bodies go out uncompressed.
     */
    private OkHttpClient plainClient;
    private static OkHttpManager instance = null;

    private OkHttpManager() {
        // retryOnConnectionFailure(false) leaves connection failures to the caller's onFailure
        // instead of OkHttp resending silently.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .addNetworkInterceptor(new ConnectionCloseInterceptor())
            .retryOnConnectionFailure(false)
            .protocols(Collections.singletonList(Protocol.HTTP_1_1))
            .connectTimeout(6000, TimeUnit.MILLISECONDS)
            .readTimeout(6000, TimeUnit.MILLISECONDS)
            .writeTimeout(6000, TimeUnit.MILLISECONDS);
        // Curl logging is added before GzipInterceptor, so the logged command shows the
        // uncompressed body.
        if (MyApplication.debugMode) {
            builder.addInterceptor(new com.moczul.ok2curl.CurlInterceptor(new com.moczul.ok2curl.logger.Logger() {
                @Override
                public void log(String s) {
                    Log.v("Ok2Curl", s);
                }
            }));
        }
        builder.addInterceptor(new OkHttpManager.GzipInterceptor());
        client = builder.build();

        plainClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .connectTimeout(6000, TimeUnit.MILLISECONDS)
                .readTimeout(6000, TimeUnit.MILLISECONDS)
                .writeTimeout(6000, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Cancelled enqueued calls report onFailure to their callbacks. Afterwards getCall, postCall,
     * postWithTimeouts and newRangeCall return null until getInstance creates a new instance.
     */
    public static synchronized void shutdown() {
        if (instance == null) return;
        Dispatcher dispatcher = instance.client.dispatcher();
        for (Call call : dispatcher.queuedCalls()) {
            call.cancel();
        }
        for (Call call : dispatcher.runningCalls()) {
            call.cancel();
        }
        instance.client = null;

        dispatcher = instance.plainClient.dispatcher();
        for (Call call : dispatcher.queuedCalls()) {
            call.cancel();
        }
        for (Call call : dispatcher.runningCalls()) {
            call.cancel();
        }
        instance.plainClient = null;
        instance = null;
    }

    /**
     * Synchronized with shutdown, so the instance cannot be cleared between the null check and its
     * use.
     */
    public static synchronized Call newRangeCall(String url, long offset) {
        if (instance == null) return null;

        return instance.buildRangeCall(url, offset);
    }

    private Call buildGetCall(String text) {
        JSONObject data = JSON.parseObject(text);
        String url = data.getString("url");
        // getIntValue reads a missing timeout as 0. Only -1 keeps the default 6 s, and any other
        // value, 0 included, replaces the connect timeout, which OkHttp treats as no limit when it
        // is 0.
        int timeout = data.getIntValue("timeout");
        OkHttpClient callClient;
        if (timeout != -1)
            callClient = client.newBuilder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();
        else callClient = client;
        Request request = new Request.Builder().get().url(url).build();
        return callClient.newCall(request);
    }

    /**
     * Locks the class, the same lock that the static synchronized methods use, so creation cannot
     * interleave with shutdown or call building.
     */
    public static OkHttpManager getInstance() {
        synchronized (OkHttpManager.class) {
            if (null == instance) {
                instance = new OkHttpManager();
            }
            return instance;
        }
    }

    public static synchronized Call getCall(String text) {
         if (instance == null)
            return null;
        return instance.buildGetCall(text);
    }

    /**
     * Keep-Alive is sent as set, because plainClient has no interceptor that rewrites the
     * Connection header.
     */
    private Call buildPostCall(RequestBody body, String url) {
        Request request = new Request.Builder()
                .addHeader("Connection", "Keep-Alive")
                .url(url).post(body).build();

        return plainClient.newCall(request);
    }

    public static synchronized Call postCall(RequestBody body, String url) {
        if (instance == null)
            return null;
        return instance.buildPostCall(body, url);
    }

    private Call buildPostCallWithTimeouts(String text, RequestBody body) {
        OkHttpClient callClient = client;
        JSONObject data = JSON.parseObject(text);
        String url = data.getString("url");
        int timeout = data.getIntValue("timeout");
        int rtimeout = data.getIntValue("readtimeout");
        // A derived client is built only when timeout or readtimeout differs from -1. For example,
        // timeout 3000 with readtimeout -1 changes only the connect timeout and keeps the 6 s read
        // timeout.
        if (timeout != -1 || rtimeout != -1) {
            OkHttpClient.Builder builder = callClient.newBuilder();
            if (timeout != -1) {
                builder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
            }
            if (rtimeout != -1) {
                builder.readTimeout(rtimeout, TimeUnit.MILLISECONDS);
            }
            callClient = builder.build();
        }

        Request request = new Request.Builder().url(url).post(body).build();

        return callClient.newCall(request);
    }

    public static synchronized Call postWithTimeouts(String text, RequestBody body) {
        if (instance == null)
            return null;
        return instance.buildPostCallWithTimeouts(text, body);
    }

    private Call buildRangeCall(String url, long offset) {

        // Open-ended range, so offset 1024 sends "bytes=1024-" and requests every byte from 1024
        // to the end.
        Request request = new Request.Builder().url(url).addHeader("Range", "bytes=" + offset + "-").build();
        return client.newCall(request);
    }

    /**
     * As a network interceptor it edits the request actually written to the socket, so every
     * request on the main client asks the server to close the connection afterwards.
     */
    class ConnectionCloseInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            return chain.proceed(chain.request().newBuilder().addHeader("Connection", "close").build());
        }
    }

    class GzipInterceptor implements Interceptor {
        /**
         * Wraps body so that its bytes pass through a GzipSink while OkHttp writes the request.
         */
        private RequestBody gzipBody(final RequestBody body) {

            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return body.contentType();
                }

                @Override
                public long contentLength() {
                    return -1; // 无法知道压缩后的数据大小
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                    body.writeTo(gzipSink);
                    // Closing finishes the deflater and writes the gzip trailer; without it the
                    // server would receive a truncated stream.
                    gzipSink.close();
                }
            };
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // Requests with no body, such as GETs and range calls, and requests that are already
            // encoded pass through unchanged, so a body is never compressed twice.
            if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
                return chain.proceed(originalRequest);
            }

            // header() replaces any existing value, and method() keeps the original verb while
            // swapping in the compressed body.
            Request compressedRequest = originalRequest.newBuilder()
                    .header("Content-Encoding", "gzip")
                    .method(originalRequest.method(), gzipBody(originalRequest.body()))
                    .build();
            return chain.proceed(compressedRequest);
        }
    }
}
