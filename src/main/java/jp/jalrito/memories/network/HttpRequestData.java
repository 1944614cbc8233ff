/*
 * Bundles the response stream, the OkHttp body and the status code returned by HttpGetUrlTask.
 */
package jp.jalrito.memories.network;

import java.io.ByteArrayOutputStream;

import okhttp3.ResponseBody;

/**
 * HttpURLTaskの返り値 outputStream, responseCode, responseBodyを一つのクラスに統合
 *
 */
public class HttpRequestData{
    public ByteArrayOutputStream outputStream;
    public ResponseBody responseBody;
    public int responseCode;
}
