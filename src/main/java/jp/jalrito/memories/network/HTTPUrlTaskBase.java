/*
 * Performs one blocking HTTP call with OkHttp and buffers the whole response body in memory.
 * getHttpStream builds the headers from the packed "name#,#value" string. It builds a client whose
 * connect, write and read timeouts all use m_TimeOutMSec, and a request for the chosen method. It
 * returns the status code and body bytes in an HttpRequestData, or null on a transport failure.
 */
package jp.jalrito.memories.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HTTPUrlTaskBase {
    /**
     * Nothing in this class sets it, so it stays 0 unless a subclass does; OkHttp reads 0 as no
     * timeout.
     */
    protected int m_TimeOutMSec;
    /**
     * Reads the stream to the end into memory. A read error is printed and thrown on, so a body
     * that is cut short is never returned as a whole one.
     */
    protected ByteArrayOutputStream getByteArrayOutputStream(InputStream inputStream) throws IOException
    {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		int       read_size = 0; 
		byte[]    p = new byte[4096];
		
		try {
			while (true) {
		        read_size = inputStream.read(p);
		        if(-1 >= read_size) break;
		        outputStream.write(p, 0, read_size);
			}
        } catch(Exception e) {
        	e.printStackTrace();
        	throw e;
        }
		
		return outputStream;
    }
    
    /**
     * Same packed format as DownloadService: names and values alternate, and an unpaired last
     * field is dropped. Headers.Builder.add rejects malformed names or values, and this runs
     * outside the try below, so such an exception reaches the caller instead of yielding null.
     */
    private Headers.Builder getHeaders(String requestHeader) {
        Headers.Builder headers = new Headers.Builder();
        if (requestHeader != null && (requestHeader.length() > 0)) {
    		String[] headerFields = requestHeader.split("#,#");
    		if (headerFields != null) {
    			for (int p = 0; p + 1 < headerFields.length; p+=2) {
    				headers.add(headerFields[p], headerFields[p + 1]);
    			}
    		}
    	}
        return headers;
    }

    protected HttpRequestData getHttpStream(String url, String requestHeader,
											HTTP_METHOD httpMethod, RequestBody requestBody) {
		HttpRequestData httpRequestData = new HttpRequestData();

		Headers.Builder headers = this.getHeaders(requestHeader);

		// A new client is built for each call, so no connections are shared between calls.
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(m_TimeOutMSec, TimeUnit.MILLISECONDS)
                .writeTimeout(m_TimeOutMSec, TimeUnit.MILLISECONDS)
				.readTimeout(m_TimeOutMSec, TimeUnit.MILLISECONDS)
				.build();

		Request request = null;

		// GET and DELETE ignore requestBody; PUT, POST and PATCH send it.
		switch (httpMethod) {
			case GET_METHOD:
				request = new Request.Builder()
						.url(url)
						.headers(headers.build())
						.get()
						.build();
				break;
			case PUT_METHOD:
				request = new Request.Builder()
						.url(url)
						.headers(headers.build())
						.put(requestBody)
						.build();
				break;
			case POST_METHOD:
				request = new Request.Builder()
						.url(url)
						.headers(headers.build())
						.post(requestBody)
						.build();
				break;
			case PATCH_METHOD:
				request = new Request.Builder()
						.url(url)
						.headers(headers.build())
						.patch(requestBody)
						.build();
				break;
			case DELETE_METHOD:
				request = new Request.Builder()
						.url(url)
						.headers(headers.build())
						.delete()
						.build();
				break;
			default:
				break;
		}

		try {
            // OkHttp does not throw on HTTP error statuses, so these still return data with
            // responseCode set. Only transport failures, a cut-short body among them, yield null.
            try (Response response = client.newCall(request).execute()) {
				httpRequestData.responseCode = response.code();
				httpRequestData.outputStream = this.getByteArrayOutputStream(response.body().byteStream());
				httpRequestData.responseBody = response.body();
            }
        } catch (Exception e) {
            e.printStackTrace();
			httpRequestData = null;
        }
        return httpRequestData;
	}

	/**
	 * Bodiless shortcut with no extra headers, meant for GET and DELETE.
	 */
	protected HttpRequestData getHttpStream(String url, HTTP_METHOD httpMethod) {
		return this.getHttpStream(url, "", httpMethod, null);
	}
}
