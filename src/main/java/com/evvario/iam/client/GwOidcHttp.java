/*
 * Sends GET, JSON POST and form POST requests over HttpURLConnection and returns the response body
 * as a UTF-8 string. Each public method builds a connection through defaultHttpConn, sets the
 * method and headers, writes any body, then hands the connection to readResponse. readResponse
 * maps the status code either to the body text or to an exception. A 301 answer comes back as the
 * private checked Http301Redirect, which the calling method catches to repeat the same request at
 * the Location URL. Every opened connection is disconnected in a finally block after its response
 * has been handled.
 */
package com.evvario.iam.client;

import com.evvario.iam.client.exception.GwOidcException;
import com.evvario.iam.client.exception.GwOidcIllegalException;
import com.evvario.iam.client.exception.GwOidcServerConnectionException;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * (내부용) http 관련 유틸리티
 */
@SuppressWarnings("CheckTagEmptyBody")
class GwOidcHttp {
    private static final Logger LOGGER = Logger.getLogger(GwOidcHttp.class.getName());
    private static final int BUFFER_SIZE = 8 * 1024;
    /**
     * Connect and read timeouts in milliseconds, applied to each connection by defaultHttpConn; 60
     * * 1000 gives 60 seconds each.
     */
    private static int DEFAULT_HTTP_TIMEOUT = 60 * 1000;   // 60s
    private static int DEFAULT_READ_TIMEOUT = 60 * 1000;   // 60s

    private GwOidcHttp() {
    }

    /**
     * Exceptions of type GwOidcException pass through unchanged. A ProtocolException from
     * setRequestMethod becomes a connection exception, and any other runtime exception is wrapped
     * with the URL in its message.
     */
    public static String get(String url) {
        HttpURLConnection httpConn = null;
        try {
            httpConn = defaultHttpConn(url);
            httpConn.setRequestMethod("GET");
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            LOGGER.info(() -> "GET :: " + url);
            return readResponse(httpConn);
        } catch (GwOidcException e) {
            throw e;
        } catch (ProtocolException e) {
            throw new GwOidcServerConnectionException("Server connection failed. : " + url, e);
        } catch (Http301Redirect e) {
            // The redirect is followed by recursing with the new location only when it differs
            // from the current URL, so a Location pointing back at the same address fails instead
            // of repeating the same request.
            if (!url.equals(e.getLocation())) {
                return get(e.getLocation());
            } else {
                throw new RuntimeException("해당 API 요청 중 오류가 발생하였습니다 : " + url, e);
            }
        } catch (RuntimeException e) {
            throw new RuntimeException("해당 API 요청 중 오류가 발생하였습니다 : " + url, e);
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
    }

    /**
     * Sends a POST whose body is the empty string.
     */
    public static String post(String url) {
        return post(url, "");
    }

    public static String post(String url, String body) {
        HttpURLConnection httpConn = null;
        try {
            httpConn = defaultHttpConn(url);
            httpConn.setRequestMethod("POST");
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setRequestProperty("Content-Type", "application/json; utf-8");
            httpConn.setRequestProperty("Accept", "application/json; utf-8");
            // The body is written and its stream closed before readResponse reads the reply.
            writeRequest(httpConn, body);
            LOGGER.info(() -> "POST :: " + url);
            return readResponse(httpConn);
        } catch (GwOidcException e) {
            throw e;
        } catch (ProtocolException e) {
            throw new GwOidcServerConnectionException("Server connection failed. : " + url, e);
        } catch (Http301Redirect e) {
            if (!url.equals(e.getLocation())) {
                // The redirect repeats the POST with the same body at the new location.
                return post(e.getLocation(), body);
            } else {
                throw new RuntimeException("해당 API 요청 중 오류가 발생하였습니다 : " + url, e);
            }
        } catch (RuntimeException e) {
            throw new RuntimeException("해당 API 요청 중 오류가 발생하였습니다 : " + url, e);
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
    }

    public static String postForm(String url, String formData) {
        HttpURLConnection httpConn = null;
        OutputStream outputStream = null;
        try {
            // The form string is encoded once, so the same UTF-8 bytes give both the
            // Content-Length and the written body; for example "a=가" is 2 ASCII bytes plus 3 for
            // the Korean character, so the header is 5.
            byte[] bytes = formData.getBytes(StandardCharsets.UTF_8);
            httpConn = defaultHttpConn(url);
            httpConn.setRequestMethod("POST");
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; utf-8");
            httpConn.setRequestProperty("Accept", "application/json; utf-8");
            httpConn.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            // Unlike post, the output stream stays open until the finally block, so it is closed
            // only after the response has been read.
            outputStream = httpConn.getOutputStream();
            outputStream.write(bytes);
            return readResponse(httpConn);
        } catch (GwOidcException e) {
            throw e;
        } catch (ProtocolException e) {
            throw new GwOidcServerConnectionException("Server connection failed. : " + url, e);
        } catch (Http301Redirect e) {
            if (!url.equals(e.getLocation())) {
                return postForm(e.getLocation(), formData);
            } else {
                throw new RuntimeException("해당 API 요청 중 오류가 발생하였습니다 : " + url, e);
            }
        } catch (RuntimeException e) {
            throw new RuntimeException("해당 API 요청 중 오류가 발생하였습니다 : " + url, e);
        } catch (IOException e) {
            throw new RuntimeException("요청 데이터 작성 중 오류 발생 : " + url, e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException("스트림 닫는 중 오류 발생 : " + url, e);
                }
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
    }

    /**
     * Parses the URL and opens a connection without sending anything yet, turning a malformed URL
     * or a failure to open into a RuntimeException naming the URL; the caller still sets the
     * method and headers.
     */
    private static HttpURLConnection defaultHttpConn(String url) {
        URL parsedUrl;
        try {
            parsedUrl = new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException("URL이 올바르지 않습니다. : " + url, e);
        }

        HttpURLConnection httpConn;
        try {
            httpConn = (HttpURLConnection) parsedUrl.openConnection();
        } catch (IOException e) {
            throw new RuntimeException("URL 연결에 실패하였습니다. 통신을 검토바랍니다. : " + url, e);
        }
        httpConn.setConnectTimeout(DEFAULT_HTTP_TIMEOUT);
        httpConn.setReadTimeout(DEFAULT_READ_TIMEOUT);
        // Caching is switched off so each call goes to the server instead of a cached copy.
        httpConn.setUseCaches(false);
        return httpConn;
    }

    @SuppressWarnings("CheckTagEmptyBody")
    private static void writeRequest(HttpURLConnection httpConn, String body) {
        OutputStream out = null;
        try {
            out = httpConn.getOutputStream();
            write(body, StandardCharsets.UTF_8, out);
        } catch (IOException e) {
            throw new RuntimeException("요청 데이터 작성 중 오류 발생", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new RuntimeException("스트림 닫는 중 오류 발생", e);
                }
            }
        }
    }

    /**
     * Decides the outcome by status code: 2xx returns the body text, 502 and 503 become connection
     * exceptions, 301 becomes Http301Redirect, and 4xx becomes GwOidcIllegalException. Every other
     * code becomes a RuntimeException carrying the body.
     */
    private static String readResponse(HttpURLConnection httpConn) throws Http301Redirect {
        InputStream in;
        try {
            in = httpConn.getInputStream();
        } catch (ConnectException e) {
            throw new GwOidcServerConnectionException("Server connection failed. : " + httpConn.getURL(), e);
        } catch (SocketTimeoutException e) {
            throw new GwOidcServerConnectionException("Server response timed out. : " + httpConn.getURL(), e);
        } catch (IOException e) {
            in = httpConn.getErrorStream();
        }
        String responseText = null;
        try {
            int responseCode = httpConn.getResponseCode();
            // 502 and 503 are checked before the body is read and are reported like a failed
            // connection rather than as an HTTP error.
            if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE || responseCode == HttpURLConnection.HTTP_BAD_GATEWAY) {
                throw new GwOidcServerConnectionException("Server connection failed. : " + httpConn.getURL());
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                String location = httpConn.getHeaderField("Location");
                LOGGER.info("301 Redirect : " + location);
                throw new Http301Redirect(location);
            }
            // Integer division gives the status class, e.g. 404 / 100 = 4 and 204 / 100 = 2.
            int responseSeries = responseCode / 100;
            responseText = read(in, StandardCharsets.UTF_8);
            if (responseSeries == 2) {
                return responseText;
            } else if (responseSeries == 4) {
                try {
                    // A 4xx body that parses as JSON with an "error" key uses that value as the
                    // message. A body that is not JSON, or that lacks the key, falls through to
                    // the generic message with the code and the raw text.
                    JSONObject json = new JSONObject(responseText);
                    if (json.has("error")) {
                        throw new GwOidcIllegalException(json.getString("error"));
                    }
                } catch (GwOidcIllegalException e) {
                    // Rethrown here so the broader Exception catch below does not swallow it.
                    throw e;
                } catch (Exception e) {
                    // ignore
                }
                throw new GwOidcIllegalException("Input error occurred during the HTTP request. (" + responseCode + ") : " + responseText);
            } else {
                throw new RuntimeException("HTTP 요청 중 오류 발생 : " + responseText);
            }
        } catch (ConnectException e) {
            throw new GwOidcServerConnectionException("Server connection failed. : " + httpConn.getURL(), e);
        } catch (SocketTimeoutException e) {
            throw new GwOidcServerConnectionException("Server response timed out. : " + httpConn.getURL(), e);
        } catch (IOException e) {
            // The body is added to the message when it had already been read before the failure.
            if (responseText != null) {
                throw new RuntimeException("HTTP 요청 중 오류 발생 : " + responseText, e);
            } else {
                throw new RuntimeException("HTTP 요청 중 오류 발생", e);
            }
        } finally {
            // An IOException while closing is thrown from the finally block and replaces any
            // exception already on its way out.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    throw new RuntimeException("스트림 닫는 중 오류 발생", e);
                }
            }
        }
    }

    /**
     * Flushes but does not close the writer, so the buffered characters reach the stream while
     * closing stays with the caller.
     */
    private static void write(String in, Charset charset, OutputStream out) {
        Writer writer = new OutputStreamWriter(out, charset);
        try {
            writer.write(in);
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException("요청 데이터 작성 중 오류 발생", e);
        }
    }

    private static String read(InputStream in, Charset charset) {
        // A null stream, as getErrorStream can give, reads as an empty body.
        if (in == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(BUFFER_SIZE);
        InputStreamReader reader = new InputStreamReader(in, charset);
        char[] buffer = new char[BUFFER_SIZE];
        int charsRead;
        try {
            while ((charsRead = reader.read(buffer)) != -1) {
                out.append(buffer, 0, charsRead);
            }
        } catch (IOException e) {
            throw new RuntimeException("HTTP 응답 데이터 읽는 중 오류 발생", e);
        }
        return out.toString();
    }

    /**
     * Checked exception that carries a 301 Location header from readResponse back to the public
     * method, which catches it and repeats its request there.
     */
    private static class Http301Redirect extends Exception {
        private final String location;

        private Http301Redirect(String location) {
            this.location = location;
        }

        String getLocation() {
            return location;
        }
    }
}
