package tv.belsario.utils.Async;

import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import tv.belsario.utils.Logger;

/**
 * Asynchronous HTTP over OkHttp. Each call sends one request and reports the outcome to its
 * handler. A trailing boolean "true" trusts any TLS certificate for that request (devices such as
 * SmartCast TVs serve HTTPS with a self-signed certificate). getFast uses short timeouts.
 */
public class AsyncHttp {

    private static final String LOG_TAG = AsyncHttp.class.getSimpleName();
    private static final MediaType JSON = MediaType.parse("application/json");
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
    private static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");

    private static AsyncHttp sInstance;

    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();
    private final OkHttpClient mFastClient = mClient.newBuilder()
            .connectTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build();
    private OkHttpClient mTrustAllClient;

    public static synchronized AsyncHttp getInstance() {
        if (null == sInstance) {
            sInstance = new AsyncHttp();
        }
        return sInstance;
    }

    public void get(String url, AsyncHttpResponseHandler handler) {
        send(mClient, request(url, null).get(), handler);
    }

    public void get(String url, Map<String, String> headers, AsyncHttpResponseHandler handler) {
        if (null == HttpUrl.parse(url)) {
            // A URL that can't be parsed (such as a video's empty image URL) fails like any request
            handler.sendResponse(0, null, null, new IOException("Bad URL: " + url));
            return;
        }
        send(mClient, request(url, headers).get(), handler);
    }

    public void get(String url, Map<String, String> headers, AsyncHttpResponseHandler handler, boolean trustAllCerts) {
        send(client(trustAllCerts), request(url, headers).get(), handler);
    }

    public void getFast(String url, AsyncHttpResponseHandler handler) {
        send(mFastClient, request(url, null).get(), handler);
    }

    /* The params go into the URL query (as Roku ECP reads them); the body is empty. */
    public void post(String url, Map<String, String> params, AsyncHttpResponseHandler handler) {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (null != params) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        send(mClient, new Request.Builder().url(builder.build()).post(RequestBody.create(new byte[0], null)), handler);
    }

    /* The params as a text/plain body "k1=v1&k2=v2" (URL-encoded values), as DIAL launch takes them. */
    public void postText(String url, Map<String, String> params, AsyncHttpResponseHandler handler) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
        }
        send(mClient, request(url, null).post(body(null, TEXT, body.toString())), handler);
    }

    public void postJSON(String url, JSONObject json, AsyncHttpResponseHandler handler) {
        send(mClient, request(url, null).post(body(null, JSON, json.toString())), handler);
    }

    public void postJSON(String url, Map<String, String> headers, JSONObject json, AsyncHttpResponseHandler handler) {
        send(mClient, request(url, headers).post(body(headers, JSON, json.toString())), handler);
    }

    public void postXML(String url, Map<String, String> headers, String xml, AsyncHttpResponseHandler handler) {
        send(mClient, request(url, headers).post(body(headers, XML, xml)), handler);
    }

    public void put(String url, AsyncHttpResponseHandler handler) {
        send(mClient, request(url, null).put(RequestBody.create(new byte[0], null)), handler);
    }

    public void putJSON(String url, Map<String, String> headers, JSONObject json, AsyncHttpResponseHandler handler, boolean trustAllCerts) {
        send(client(trustAllCerts), request(url, headers).put(body(headers, JSON, json.toString())), handler);
    }

    public void delete(String url, AsyncHttpResponseHandler handler) {
        send(mClient, request(url, null).delete(), handler);
    }

    private static Request.Builder request(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        if (null != headers) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        return builder;
    }

    /* The body's type is the Content-Type the headers give, else the default. */
    private static RequestBody body(Map<String, String> headers, MediaType defaultType, String content) {
        MediaType type = defaultType;
        if (null != headers) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if ("Content-Type".equalsIgnoreCase(header.getKey())) type = MediaType.parse(header.getValue());
            }
        }
        return RequestBody.create(content.getBytes(), type);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(String.valueOf(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(OkHttpClient client, Request.Builder builder, final AsyncHttpResponseHandler handler) {
        final Request request = builder.build();
        Logger.v(LOG_TAG, request.method() + " " + request.url());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.v(LOG_TAG, request.method() + " " + request.url() + " failed: " + e);
                handler.sendResponse(0, null, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                byte[] body;
                try {
                    body = response.body().bytes();
                } catch (IOException e) {
                    handler.sendResponse(0, null, null, e);
                    return;
                } finally {
                    response.close();
                }
                Header[] headers = new Header[response.headers().size()];
                for (int i = 0; i < headers.length; i++) {
                    headers[i] = new Header(response.headers().name(i), response.headers().value(i));
                }
                handler.sendResponse(response.code(), headers, body, null);
            }
        });
    }

    private synchronized OkHttpClient client(boolean trustAllCerts) {
        if (!trustAllCerts) return mClient;
        if (null == mTrustAllClient) {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) { }

                @Override
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            };
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[] { trustAll }, new SecureRandom());
                mTrustAllClient = mClient.newBuilder()
                        .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                        .hostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) { return true; }
                        }).build();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return mTrustAllClient;
    }
}
