/*
 * Builds and runs HTTP GET and POST requests with OkHttp against the REST server whose protocol
 * and base address come from AppPreferences. A caller fills a RESTBuilder, calls build() to get a
 * RESTCall, and then one read method. Each read method turns the path into a full URI with
 * buildUri, and getInputStream assembles the request, creates a fresh client through buildClient
 * and maps the response status. Clients share one static connection pool and one Conscrypt-backed
 * TLS setup, created in the static initializer. Most failures are logged and their text is kept in
 * mExceptionMessage rather than thrown; a 401 is the exception, raised as UnauthorizedException.
 */
package br.com.lorbeno.qualitystorm.communication.base;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.exceptions.UnauthorizedException;
import br.com.lorbeno.qualitystorm.firebase.FirebaseHelper;
import br.com.lorbeno.qualitystorm.utils.FileUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;
import br.com.lorbeno.qualitystorm.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.GzipSink;
import okio.GzipSource;
import okio.Okio;

import org.conscrypt.Conscrypt;

public class RESTApi {

    /**
     * Decides where the parameter list goes: GET puts it in the query string, while POST puts it
     * in a form body, a multipart body or the URL.
     */
    public enum Method {
        GET,
        POST;
    }

    /**
     * Runs one request described by the builder it holds. Its read methods differ only in how they
     * consume the stream that getInputStream returns.
     */
    public static class RESTCall {

        private RESTBuilder mBuilder;
        /**
         * Text of the latest failure, either an exception message or the body of an HTTP error.
         * Each new failure overwrites it and nothing resets it, so it can still hold the text of
         * an earlier call.
         */
        private String mExceptionMessage;

        protected RESTCall(RESTBuilder builder) {
            super();

            mBuilder = builder;
        }

        public String getExceptionMessage() {
            return mExceptionMessage;
        }

        /**
         * Sends the request only for its side effects, such as the status callback. The response
         * stream is closed unread so that its connection is released.
         */
        public void readEmpty() {
            String urlEncode = buildUri(mBuilder.mUri, mBuilder.mAppendJsonSufixOnUri);
            try {
                InputStream inputStream = getInputStream(mBuilder.mMethod, mBuilder.mMediaType, mBuilder.mEncodeUrl, urlEncode, mBuilder.mFormParamsBody, mBuilder.mTimeout);
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                mExceptionMessage = e.getMessage();
                QLog.e(RESTApi.class, e);
            }
        }

        /**
         * Returns the response body as text, or null when the request fails or the status is an
         * ignored error with no stream. Try-with-resources closes the stream after it is read.
         */
        public String readString() {
            String responseString = null;

            String uri = buildUri(mBuilder.mUri, mBuilder.mAppendJsonSufixOnUri);
            try (InputStream inputStream = getInputStream(mBuilder.mMethod, mBuilder.mMediaType, mBuilder.mEncodeUrl, uri, mBuilder.mFormParamsBody, mBuilder.mTimeout)) {
                if (inputStream != null) {
                    responseString = StringUtils.getStringFromInputStream(inputStream);
                    if (!TextUtils.isEmpty(responseString)) {
                        // A literal body of "null" (in any case) becomes "{}", so JSON callers
                        // always receive an object. An empty body is returned as it is.
                        if (responseString.equalsIgnoreCase("null")) {
                            responseString = "{}";
                        }
                    }
                }
            } catch (UnauthorizedException e) {
                mExceptionMessage = e.getMessage();
                QLog.e(RESTApi.class, e);
                // A 401 becomes a fixed JSON object carrying notAllowed and httpErrorCode 401, so
                // callers can detect the rejection by parsing it rather than by a null.
                responseString = "{\"notAllowed\":\"true\", \"httpErrorCode\":401}";
            } catch (Exception e) {
                mExceptionMessage = e.getMessage();
                QLog.e(RESTApi.class, e);
            }

            return responseString;
        }

        /**
         * Reads the whole response into memory and returns the bytes, or null on any failure,
         * including a 401, which the general catch absorbs here.
         */
        public byte[] readBytes() {
            byte[] readBytes = null;

            String uri = buildUri(mBuilder.mUri, mBuilder.mAppendJsonSufixOnUri);
            try (InputStream inputStream = getInputStream(mBuilder.mMethod, mBuilder.mMediaType, mBuilder.mEncodeUrl, uri, mBuilder.mFormParamsBody, mBuilder.mTimeout)) {
                if (inputStream != null) {
                    readBytes = FileUtils.getBytes(inputStream);
                }
            } catch (Exception e) {
                mExceptionMessage = e.getMessage();
                QLog.e(RESTApi.class, e);
            }

            return readBytes;
        }

        /**
         * Hands the live response stream to the caller, who must close it. Returns null on failure
         * or for an ignored HTTP error.
         */
        public InputStream readInputStream() {
            InputStream inputStream = null;

            String uri = buildUri(mBuilder.mUri, mBuilder.mAppendJsonSufixOnUri);
            try {
                inputStream = getInputStream(mBuilder.mMethod, mBuilder.mMediaType, mBuilder.mEncodeUrl, uri, mBuilder.mFormParamsBody, mBuilder.mTimeout);
            } catch (Exception e) {
                mExceptionMessage = e.getMessage();
                QLog.e(RESTApi.class, e);
            }

            return inputStream;
        }

        /**
         * Builds the request for the chosen method, runs it on a new client and returns the body
         * stream for a successful status. Returns null for an ignored error status or a transport
         * failure. It throws only UnauthorizedException, on a 401, and calls itself again after a
         * 429.
         */
        private InputStream getInputStream(Method method, MediaType mediaType, boolean encodeUrl, final String uri, List<RESTParam> formParamsBody, int timeout) throws UnauthorizedException {
            InputStream stream = null;
            byte[] multipartBytes = null;
            Request request = null;
            String requestUri = uri;

            if (method == Method.GET) {
                // HttpUrl.parse returns null for a string it cannot parse, so a malformed URI
                // fails here with an exception that reaches the caller's catch.
                HttpUrl.Builder okURLBuilder = HttpUrl.parse(uri).newBuilder();
                if (!ListUtils.isEmpty(formParamsBody)) {
                    for (RESTParam param : formParamsBody) {
                        okURLBuilder.addQueryParameter(param.getParam(), param.getValue());
                    }
                }

                request = new Request.Builder()
                        .get()
                        .url(okURLBuilder.build())
                        .build();

            } else if (method == Method.POST) {
                RequestBody body = null;

                // A multipart stream that is absent, reports zero available bytes, or fails in
                // available() leaves the length at 0, which selects the non-multipart body below.
                int legth = 0;
                try {
                    if (mBuilder.mMultipartInputStream != null) {
                        legth = mBuilder.mMultipartInputStream.available();
                    }
                } catch (IOException e) {
                    QLog.e(RESTApi.class, e);
                }

                if (legth == 0) {
                    // A raw body takes precedence over form parameters and is sent with the
                    // builder's media type, which is JSON by default.
                    if (mBuilder.mBody != null) {
                        body = RequestBody.create(mBuilder.mBody, mBuilder.mMediaType);
                    } else {

                        FormBody.Builder formBuilder = new FormBody.Builder();

                        String authenticationToken = UserSession.getAuthToken();
                        // The phone_type field is added only when the session holds a non-empty
                        // auth token.
                        if (!TextUtils.isEmpty(authenticationToken)) {
                            formBuilder.add("phone_type", "android");
                        }

                        // With paramsOnUrl the parameters go into the request URI, and the form
                        // body then holds at most the phone_type field.
                        if (mBuilder.mFormParamsOnUrl) {
                            requestUri = appendParamsOnUri(uri, mBuilder.mFormParamsBody);
                        } else {
                            if (!ListUtils.isEmpty(formParamsBody)) {
                                for (RESTParam param : formParamsBody) {
                                    formBuilder.add(param.getParam(), param.getValue());
                                }
                            }
                        }

                        body = formBuilder.build();
                    }
                } else {

                    MultipartBody.Builder mulMB = new MultipartBody.Builder();
                    mulMB.setType(MediaType.get("multipart/form-data"));

                    String authenticationToken = UserSession.getAuthToken();
                    if (!TextUtils.isEmpty(authenticationToken)) {
                        mulMB.addFormDataPart("phone_type", "android");
                    }

                    String multipartFilename = mBuilder.mMultipartFilename;
                    if (TextUtils.isEmpty(multipartFilename)) {
                        // Without a caller-supplied name, the file part gets a random UUID name
                        // such as "<uuid>.jpg".
                        multipartFilename = UUID.randomUUID().toString() + ".jpg";
                    }
                    try {
                        // The bytes are kept in multipartBytes because reading consumes the
                        // stream, and a 429 retry must rebuild it.
                        byte[] bytes = FileUtils.read(mBuilder.mMultipartInputStream);
                        multipartBytes = bytes;
                        // The file is always sent as the part named "data" with media type
                        // image/jpg.
                        mulMB.addFormDataPart("data", multipartFilename,
                                RequestBody.create(MediaType.parse("image/jpg"), bytes));

                        if (mBuilder.mFormParamsOnUrl) {
                            requestUri = appendParamsOnUri(uri, mBuilder.mFormParamsBody);
                        } else {
                            if (!ListUtils.isEmpty(formParamsBody)) {
                                for (RESTParam param : formParamsBody) {
                                    mulMB.addFormDataPart(param.getParam(), param.getValue());
                                }
                            }
                        }
                    } catch (IOException e) {
                        QLog.e(RESTApi.class, e);
                    }

                    body = mulMB.build();
                }

                request = new Request.Builder()
                        .post(body)
                        .url(requestUri)
                        .addHeader("Connection", "close")
                        .build();
            }

            OkHttpClient client = null;
            try {
                QLog.d(RESTApi.class, "REQUEST/HTTP: " + request);
                // A new client is built for every call. It still reuses the static connection pool
                // and TLS factory.
                client = buildClient(timeout, encodeUrl, mBuilder);

                Response response = null;
                try {
                    response = client.newCall(request).execute();
                    QLog.d(RESTApi.class, "RESPONSE/HTTP: " + response);

                    final String finalUri = requestUri;
                    final Response finalResponse = response;
                    // The analytics call runs on its own thread so that logging the URI and status
                    // code does not delay the caller.
                    new Thread(() -> FirebaseHelper.Analytics.logApiRestCall(FirebaseHelper.Analytics.PARAM_HTTP_GET, finalUri, finalResponse.code())).start();

                    if (response.isSuccessful()) {
                        // The stream stays readable after the finally block below shuts down the
                        // client's dispatcher, because the response has already been executed on
                        // this thread.
                        stream = response.body().byteStream();
                    } else {

                        if (response.code() == 401) {
                            // The network service is told about the 401 before the exception is
                            // thrown. That throw skips the status callback further down.
                            AppServices.getInstance().getNetworkService().unauthorizedException();
                            throw new UnauthorizedException();
                        } else if (response.code() == 429) {
                            // Too many requests: wait and retry
                            try {
                                // On a 429 the thread blocks for 8000 ms before trying again. An
                                // interrupt during the sleep is swallowed, and the retry still
                                // happens.
                                Thread.sleep(8000);
                            } catch (Exception e) {
                            }

                            if (multipartBytes != null) {
                                // Puts a fresh stream over the saved bytes onto the builder, so
                                // that the recursive call measures a non-zero length and rebuilds
                                // the same multipart body.
                                mBuilder.mMultipartInputStream = new ByteArrayInputStream(multipartBytes);
                            }
                            // The retry is passed the URI from before the parameters were
                            // appended, so they are not added twice. Each further 429 adds another
                            // wait and another level of recursion.
                            stream = getInputStream(method, mediaType, encodeUrl, uri, formParamsBody, timeout);
                            return stream;
                        } else {

                            if (response != null && response.body() != null) {
                                ResponseBody responseBody = response.body();
                                if (responseBody != null) {
                                    // The error body becomes the exception message, so callers can
                                    // show the server's own error text through
                                    // getExceptionMessage.
                                    String result = responseBody.string();
                                    if (!Objects.isNull(result)) {
                                        mExceptionMessage = result;

                                        QLog.d(RESTApi.class, result);
                                    }
                                }
                            }

                            // A non-empty list of ignored codes replaces the all-or-nothing flag.
                            // For example, with codes 404 and 409, a 409 passes with a null stream
                            // while a 500 throws. With an empty list, only ignoreAllHttpErrors
                            // lets errors through.
                            if (mBuilder.mIgnoreHttpCodes.size() > 0) {
                                if (mBuilder.mIgnoreHttpCodes.stream().anyMatch(integer -> integer == finalResponse.code())) {
                                    //ignore...
                                } else {
                                    throw new IOException(mExceptionMessage);
                                }
                            } else {
                                if (!mBuilder.mIgnoreHttpErrors) {
                                    throw new IOException(mExceptionMessage);
                                }
                            }
                        }
                    }

                    // The callback runs only after a success or an ignored error, because every
                    // other status has already thrown.
                    if (mBuilder.mOnHttpResponse != null) {
                        mBuilder.mOnHttpResponse.onHttpResponseCallback(response.code(), response);
                    }

                } catch (SocketTimeoutException | ConnectException e) {
                    // Timeouts and refused connections are reported to the network service, and
                    // the method then returns null instead of throwing.
                    mExceptionMessage = e.getMessage();
                    AppServices.getInstance().getNetworkService().timeoutException();
                    QLog.e(RESTApi.class, e);
                } catch (UnknownHostException e) {
                    mExceptionMessage = e.getMessage();
                    // An unresolvable host gets its own network-service notification and also ends
                    // with a null return.
                    AppServices.getInstance().getNetworkService().unknowHostException();
                    QLog.e(RESTApi.class, e);
                } catch (IOException e) {
                    mExceptionMessage = e.getMessage();
                    QLog.e(RESTApi.class, e);
                } catch (UnauthorizedException e) {
                    // UnauthorizedException is rethrown at each level so that it alone escapes
                    // getInputStream.
                    throw e;
                } catch (Exception e) {
                    mExceptionMessage = e.getMessage();
                    QLog.e(RESTApi.class, e);
                }
            } catch (UnauthorizedException e) {
                throw e;
            } catch (Exception e) {
                mExceptionMessage = e.getMessage();
                QLog.e(RESTApi.class, e);
            } finally {
                if (client != null) {
                    try {
                        // Stopping the per-call dispatcher releases its threads. evictAll also
                        // closes idle connections in the shared static pool that other clients
                        // use.
                        client.dispatcher().executorService().shutdown();
                        client.connectionPool().evictAll();
                    } catch (Exception e) {
                        mExceptionMessage = e.getMessage();
                        QLog.e(RESTApi.class, e);
                    }
                }
            }
            return stream;
        }

    }

    /**
     * Fluent holder for one request's settings. Every setter returns this so calls can be chained,
     * and build() hands the builder itself, not a copy, to the RESTCall.
     */
    public static class RESTBuilder {
        public interface HttpErrorCodeListener {
            void onHttpResponseCallback(int code, Response response);
        }

        private Method mMethod = Method.GET;
        private String mBody;
        private String mUri;
        private List<RESTParam> mFormParamsBody = new LinkedList<>();
        /**
         * Default content type for a raw body. Form and multipart bodies set their own types.
         */
        private MediaType mMediaType = MediaType.parse("application/json; charset=utf-8");
        /**
         * When true, buildUri adds ".json" to the path.
         */
        private boolean mAppendJsonSufixOnUri = true;
        /**
         * When false, buildClient adds an interceptor that URL-decodes the final request URL.
         */
        private boolean mEncodeUrl = true;
        private boolean mFormParamsOnUrl = false;
        private boolean mDisableAccessToken = false;
        private boolean mGzip = true;
        private boolean mIgnoreHttpErrors = false;
        /**
         * Read from preferences when the builder is created. It becomes the read timeout, and
         * twice its value becomes the write timeout.
         */
        private int mTimeout = AppPreferences.getNetworkTimeout();
        private String mMultipartFilename;
        /**
         * Source of the multipart file. A 429 retry replaces it with a stream over the bytes
         * already read.
         */
        private InputStream mMultipartInputStream;
        /**
         * When set, replaces the session token in the Authorization header.
         */
        private String mBearerToken;

        /**
         * Status codes to let through without throwing. Calls to ignoreHttpErrorCodes add to this
         * list rather than replace it.
         */
        private List<Integer> mIgnoreHttpCodes = new LinkedList<>();

        private HttpErrorCodeListener mOnHttpResponse;

        public static RESTBuilder newBuilder() {
            return new RESTBuilder();
        }

        public RESTBuilder method(Method method) {
            mMethod = method;
            return this;
        }

        public RESTBuilder encode(boolean encode) {
            mEncodeUrl = encode;
            return this;
        }

        public RESTBuilder appendJsonSufixOnUri(boolean append) {
            mAppendJsonSufixOnUri = append;
            return this;
        }

        public RESTBuilder uri(String uri) {
            mUri = uri;
            return this;
        }

        public RESTBuilder paramsOnUrl(boolean onUrl) {
            mFormParamsOnUrl = onUrl;
            return this;
        }

        public RESTBuilder rawBody(String body) {
            mBody = body;
            return this;
        }

        public RESTBuilder mediaType(MediaType mediaType) {
            mMediaType = mediaType;
            return this;
        }

        /**
         * Replaces the parameter list, so parameters added earlier with putParam are dropped.
         * Later putParam calls add to the list passed in here.
         */
        public RESTBuilder formParamsBody(List<RESTParam> body) {
            mFormParamsBody = body;
            return this;
        }

        public RESTBuilder putParam(String param, String value) {
            mFormParamsBody.add(new RESTParam(param, value));
            return this;
        }

        public RESTBuilder timeout(int timeout) {
            mTimeout = timeout;
            return this;
        }

        /**
         * A stream that reports available bytes switches a POST to a multipart upload.
         */
        public RESTBuilder multipartInputStream(InputStream inputStream) {
            mMultipartInputStream = inputStream;
            return this;
        }

        /**
         * Suppresses the Authorization header, even when a bearer token was set.
         */
        public RESTBuilder disableAccessToken() {
            mDisableAccessToken = true;
            return this;
        }

        public RESTBuilder multipartFilename(String filename) {
            mMultipartFilename = filename;
            return this;
        }

        public RESTBuilder gzip(boolean gzip) {
            mGzip = gzip;
            return this;
        }

        public RESTBuilder bearerToken(String bearerToken) {
            mBearerToken = bearerToken;
            return this;
        }

        /**
         * Used only while no specific codes are listed with ignoreHttpErrorCodes.
         */
        public RESTBuilder ignoreAllHttpErrors(boolean onHttpErrorIgnore) {
            mIgnoreHttpErrors = onHttpErrorIgnore;
            return this;
        }

        public RESTBuilder ignoreHttpErrorCodes(Integer... ignoreCodes) {
            // List.of throws NullPointerException if any given code is null.
            mIgnoreHttpCodes.addAll(List.of(ignoreCodes));
            return this;
        }

        public RESTBuilder onHttpErrorCode(HttpErrorCodeListener onHttpResponse) {
            mOnHttpResponse = onHttpResponse;
            return this;
        }

        /**
         * Changes made to this builder after build() still affect the RESTCall, because it keeps a
         * reference to the builder.
         */
        public RESTCall build() {
            return new RESTCall(this);
        }
    }

    /**
     * Set once by initSSL. Both stay null if the TLS setup throws.
     */
    private static InternalSSLSocketFactory mSSLFactory;
    private static X509TrustManager mX509TrustManager;

    private static ConnectionPool mConnectionPool;

    private static void addAuthorizationToken(Request request) {
    }

    private static String buildUri(String uri, boolean appendJsonSufix) {
        String protocol = AppPreferences.getHttpProtocol();
        String urlBase = AppPreferences.getUrlRESTServer();

        StringBuilder sb = new StringBuilder(protocol + urlBase);
        sb.append("/" + uri);
        if (appendJsonSufix) {
            sb.append(".json");
        }

        return sb.toString();
    }

    /**
     * Appends each pair as name=value joined by "&", without any encoding. For example, "X" with
     * a=1 and b=2 first becomes "X&a=1&b=2&", and deleting the last character gives "X&a=1&b=2".
     * An empty or null list returns the URI unchanged.
     */
    private static String appendParamsOnUri(String uri, List<RESTParam> params) {
        if (ListUtils.isEmpty(params)) {
            return uri;
        }

        StringBuilder sb = new StringBuilder(uri);
        sb.append("&");
        for (RESTParam param : params) {
            sb.append(param.getParam()).append("=").append(param.getValue()).append("&");
        }
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    static {
        // Conscrypt is installed at position 1 so that it ranks ahead of the other security
        // providers. This runs before initSSL asks for a Conscrypt TLS context by name.
        Security.insertProviderAt(Conscrypt.newProvider(), 1);

        initSSL();
        // Keeps up to 5 idle connections, each for at most 2 minutes, shared by every client that
        // buildClient creates.
        mConnectionPool = new ConnectionPool(5, 2, TimeUnit.MINUTES);
    }

    /**
     * Creates a TLS context that uses Conscrypt's default trust manager. It keeps the trust
     * manager and the wrapped socket factory together, because OkHttp needs both. A failure is
     * only printed.
     */
    private static void initSSL() {
        try {
            mX509TrustManager = Conscrypt.getDefaultX509TrustManager();
            SSLContext sslContext = SSLContext.getInstance("TLS", "Conscrypt");
            sslContext.init(null, new TrustManager[]{mX509TrustManager}, null);
            mSSLFactory = new InternalSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures one client per request. Application interceptors run in the order they are added:
     * optional URL decoding, then the headers, then response decompression, and request
     * compression last, closest to the network.
     */
    private static OkHttpClient buildClient(int timeout, boolean encodeUrl, RESTBuilder builder) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
                .sslSocketFactory(mSSLFactory, mX509TrustManager)
                .connectionPool(mConnectionPool);

        int connectTimeout = AppPreferences.getConnectTimeout();
        // Restricting the client to HTTP/1.1 means HTTP/2 is never negotiated.
        clientBuilder.protocols(Arrays.asList(Protocol.HTTP_1_1));

        clientBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(timeout, TimeUnit.MILLISECONDS);
        // For example, a timeout of 15000 gives a 15000 ms read limit and a 30000 ms write limit.
        clientBuilder.writeTimeout(timeout * 2, TimeUnit.MILLISECONDS);
        clientBuilder.retryOnConnectionFailure(true);
        // Redirects are not followed, so a 3xx status reaches the error handling in
        // getInputStream.
        clientBuilder.followRedirects(false);

        if (!encodeUrl) {
            // Decodes percent-escapes in the URL OkHttp has already built, so that the server
            // receives the characters exactly as they were given.
            clientBuilder.interceptors().add(chain -> {
                Request request = chain.request();
                String url = URLDecoder.decode(request.url().toString());
                Request newRequest = request.newBuilder()
                        .url(url)
                        .build();

                return chain.proceed(newRequest);
            });
        }

        clientBuilder.interceptors().add(chain -> {
            Request.Builder newBuilder = chain.request().newBuilder();

            newBuilder.addHeader("Connection", "close");

            // A token set on the builder wins over the session token. An empty token, or
            // disableAccessToken, means no Authorization header is sent.
            String bearerToken = builder.mBearerToken;
            if (bearerToken == null) {
                bearerToken = UserSession.getAuthToken();
            }
            if (!TextUtils.isEmpty(bearerToken)) {
                if (!builder.mDisableAccessToken) {
                    newBuilder.addHeader("Authorization", "Bearer " + bearerToken);
                }
            }

            return chain.proceed(newBuilder.build());
        });

        if (builder.mGzip) {
            // When the application adds Accept-Encoding itself, OkHttp no longer decompresses
            // transparently, so this interceptor has to gunzip the response.
            clientBuilder.interceptors().add((Interceptor.Chain chain) -> {
                Request.Builder newBuilder = chain.request().newBuilder();
                newBuilder.addHeader("Accept-Encoding", "gzip");

                Response response = chain.proceed(newBuilder.build());
                if (isGzipped(response)) {
                    return unzip(response);
                } else {
                    return response;
                }
            });

            clientBuilder.interceptors().add((Interceptor.Chain chain) -> {
                Request originalRequest = chain.request();

                // Bodiless requests such as GET, and bodies that already declare an encoding, are
                // sent unchanged.
                if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
                    return chain.proceed(originalRequest);
                }

                Request compressedRequest = originalRequest.newBuilder()
                        .header("Content-Encoding", "gzip")
                        .method(originalRequest.method(), gzip(originalRequest.body()))
                        .build();

                return chain.proceed(compressedRequest);
            });
        }

        return clientBuilder.build();
    }

    /**
     * Wraps a body so that its bytes are gzip-compressed while they are written. The content type
     * stays the same.
     */
    private static RequestBody gzip(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                return -1; // We don't know the compressed length in advance!
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Closing the gzip sink writes the gzip trailer. Without the close the server
                // would receive an incomplete stream.
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                gzipSink.close();
            }
        };
    }

    /*
     * Decompress  GZiped body of response data
     */
    private static Response unzip(final Response response) throws IOException {
        // A response without a body is returned as it is, because there is nothing to decompress.
        if (response.body() == null) {
            return response;
        }

        GzipSource gzipSource = new GzipSource(response.body().source());
        // The whole decompressed body is buffered in memory as raw bytes before it is handed
        // on.
        byte[] bodyBytes = Okio.buffer(gzipSource).readByteArray();

        ResponseBody responseBody = ResponseBody.create(response.body().contentType(), bodyBytes);
        // Content-Encoding and Content-Length are removed because they describe the compressed
        // bytes, not the decompressed body that replaces them.
        return response.newBuilder()
                .headers(response.headers().newBuilder().removeAll("Content-Encoding").removeAll("Content-Length").build())
                .body(responseBody)
                .message(response.message())
                .build();
    }

    private static Boolean isGzipped(Response response) {
        // Matches only the exact, case-sensitive value "gzip". Any other encoding leaves the
        // response untouched.
        return response.header("Content-Encoding") != null && response.header("Content-Encoding").equals("gzip");
    }

}
