/*
 * Thin per-method wrappers around HTTPUrlTaskBase.getHttpStream. Each wrapper passes the matching
 * HTTP_METHOD value and returns the HttpRequestData, which holds the status code and body, for the
 * task classes to interpret.
 */
package jp.jalrito.memories.network;

import okhttp3.RequestBody;

public class HttpGetUrlTask extends HTTPUrlTaskBase{
    
    public HttpGetUrlTask(int timeOutMSec){
        // The timeout is stored in the inherited field, for getHttpStream to use on every request
        // made through this instance.
        this.m_TimeOutMSec = timeOutMSec;
    }
    
    public HttpRequestData getHttpURLConnection(String url, String requestHeader) {
        // GET sends no body, so null is passed.
        return getHttpStream(url, requestHeader, HTTP_METHOD.GET_METHOD, null);
    }
    
    public HttpRequestData postHttpURLConnection(String url, String requestHeader, RequestBody post_send_param) {
        return getHttpStream(url, requestHeader, HTTP_METHOD.POST_METHOD, post_send_param);
    }
    
    public HttpRequestData putHttpURLConnection(String url, String requestHeader, RequestBody put_send_param) {
        return getHttpStream(url, requestHeader, HTTP_METHOD.PUT_METHOD, put_send_param);
    }
    
    public HttpRequestData patchHttpURLConnection(String url, String requestHeader, RequestBody patch_send_param) {
        return getHttpStream(url, requestHeader, HTTP_METHOD.PATCH_METHOD, patch_send_param);
    }
    
    public HttpRequestData deleteHttpURLConnection(String url, String requestHeader, RequestBody delete_send_param) {
        // DELETE is always issued with a null body, whatever is passed in.
        return getHttpStream(url, requestHeader, HTTP_METHOD.DELETE_METHOD, null);
    }

}
