/*
 * Stand-in for ExoPlayer's extension-okhttp, which no registry here serves. Its data sources do the
 * HTTP through the given OkHttp client: the DataSpec's position and length go out as a Range, with
 * the user agent, request properties and cache control; a non-2xx answer throws
 * InvalidResponseCodeException. Only what VvsPlayerApplication calls and HttpDataSource requires.
 */
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    private final Call.Factory callFactory;
    @Nullable private final String userAgent;
    @Nullable private final CacheControl cacheControl;

    public OkHttpDataSourceFactory(
            Call.Factory callFactory, @Nullable String userAgent, @Nullable CacheControl cacheControl) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.cacheControl = cacheControl;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        return new OkHttpDataSource(defaultRequestProperties);
    }

    private final class OkHttpDataSource extends BaseDataSource implements HttpDataSource {
        private final RequestProperties defaultRequestProperties;
        private final RequestProperties requestProperties = new RequestProperties();
        @Nullable private Response response;
        @Nullable private InputStream responseStream;
        @Nullable private DataSpec dataSpec;
        private long bytesRemaining;
        private boolean opened;

        OkHttpDataSource(RequestProperties defaultRequestProperties) {
            super(/* isNetwork= */ true);
            this.defaultRequestProperties = defaultRequestProperties;
        }

        @Override
        public long open(DataSpec dataSpec) throws HttpDataSourceException {
            this.dataSpec = dataSpec;
            transferInitializing(dataSpec);
            // Every request here goes out as a GET with no body, whatever the DataSpec asks.
            // ExoPlayer's OkHttpDataSource instead sends the DataSpec's HTTP method and body, such
            // as a POST.
            Request.Builder builder = new Request.Builder();
            try {
                builder.url(dataSpec.uri.toString());
            } catch (IllegalArgumentException e) {
                throw new HttpDataSourceException("Malformed URL", dataSpec, HttpDataSourceException.TYPE_OPEN);
            }
            Map<String, String> headers = new HashMap<>(defaultRequestProperties.getSnapshot());
            headers.putAll(requestProperties.getSnapshot());
            headers.putAll(dataSpec.httpRequestHeaders);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            String range = HttpUtil.buildRangeRequestHeader(dataSpec.position, dataSpec.length);
            if (range != null) {
                builder.header("Range", range);
            }
            if (userAgent != null) {
                builder.header("User-Agent", userAgent);
            }
            if (cacheControl != null) {
                builder.cacheControl(cacheControl);
            }
            if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
                // A compressed body would not match the byte range that was asked for.
                builder.header("Accept-Encoding", "identity");
            }
            try {
                response = callFactory.newCall(builder.build()).execute();
                responseStream = response.body().byteStream();
            } catch (IOException e) {
                throw new HttpDataSourceException("Unable to connect", e, dataSpec, HttpDataSourceException.TYPE_OPEN);
            }
            if (!response.isSuccessful()) {
                byte[] errorBody;
                try {
                    errorBody = response.body().bytes();
                } catch (IOException e) {
                    errorBody = new byte[0];
                }
                Map<String, List<String>> responseHeaders = response.headers().toMultimap();
                int code = response.code();
                String message = response.message();
                closeConnection();
                throw new InvalidResponseCodeException(code, message, responseHeaders, dataSpec, errorBody);
            }
            // A server that ignores Range answers 200 with the whole body: skip to the position.
            long bytesToSkip = response.code() == 200 ? dataSpec.position : 0;
            if (dataSpec.length != C.LENGTH_UNSET) {
                bytesRemaining = dataSpec.length;
            } else {
                long contentLength = response.body().contentLength();
                bytesRemaining = contentLength != -1 ? contentLength - bytesToSkip : C.LENGTH_UNSET;
            }
            opened = true;
            transferStarted(dataSpec);
            try {
                while (bytesToSkip > 0) {
                    long skipped = responseStream.skip(bytesToSkip);
                    if (skipped <= 0) {
                        throw new IOException("Body ended before the position " + dataSpec.position);
                    }
                    bytesToSkip -= skipped;
                }
            } catch (IOException e) {
                closeConnection();
                throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
            }
            return bytesRemaining;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
            if (length == 0) {
                return 0;
            }
            if (bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            int toRead = bytesRemaining == C.LENGTH_UNSET ? length : (int) Math.min(length, bytesRemaining);
            int read;
            try {
                read = responseStream.read(buffer, offset, toRead);
            } catch (IOException e) {
                throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
            }
            if (read == -1) {
                return C.RESULT_END_OF_INPUT;
            }
            if (bytesRemaining != C.LENGTH_UNSET) {
                bytesRemaining -= read;
            }
            bytesTransferred(read);
            return read;
        }

        @Nullable
        @Override
        public Uri getUri() {
            return response == null ? null : Uri.parse(response.request().url().toString());
        }

        @Override
        public int getResponseCode() {
            return response == null ? -1 : response.code();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return response == null ? Collections.emptyMap() : response.headers().toMultimap();
        }

        @Override
        public void setRequestProperty(String name, String value) {
            requestProperties.set(name, value);
        }

        @Override
        public void clearRequestProperty(String name) {
            requestProperties.remove(name);
        }

        @Override
        public void clearAllRequestProperties() {
            requestProperties.clear();
        }

        @Override
        public void close() {
            if (opened) {
                opened = false;
                transferEnded();
            }
            closeConnection();
        }

        private void closeConnection() {
            if (response != null) {
                response.close();
                response = null;
            }
            responseStream = null;
        }
    }
}
