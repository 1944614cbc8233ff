/*
 * Activity that native code uses as its HTTP bridge: native callers invoke its methods, and
 * results come back through native callbacks. Each asynchronous GET, POST, PUT, PATCH and DELETE
 * request borrows one slot from a fixed pool of RequestHandleData on the UI thread, runs as a task
 * and frees the slot from the handler callback. File downloads are delegated to DownloadService,
 * whose progress broadcasts reach the receiver registered here. Synchronous GET and POST go
 * through HTTPUrlTaskBase. An Authorization value built by CreateAuthorizationString is held
 * statically and prepended to the headers of the next async request or download only.
 */
package jp.jalrito.memories.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import jp.jalrito.memories.DebugLog;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class HTTPConnectActivity extends Activity {
	/**
	 * Only ordinals cross to native code (Failed is 2, TimeOut is 3), so reordering or inserting
	 * constants changes the values native code receives.
	 */
	public enum Network_ErrorType {
		Succeed,
		DataError,
		Failed,
		TimeOut,
		NotFound,
		StringCoadError
	};
	/**
	 * One reusable request slot: a handler whose callbacks pass the result to native GetRequestEnd
	 * and then clear use, returning the slot to the pool.
	 */
	public class RequestHandleData {
		public RequestHandleData() {
			// Activity.runOnUiThread runs the Runnable at once when called on the UI thread, as
			// from onCreate, so handle is set before the constructor returns; from another thread
			// it would be set later.
			runOnUiThread(new Runnable() {
				@Override
		        public void run()
				{
					handle = new HttpPostHandler() { 
						@Override 
						public void onPostCompleted(String response) 
						{
							GetRequestEnd(mErrorType, response, mSendID, mStatusCoad, http_ret_data, http_ret_size);
							use = false;
						} 
                        @Override
                        public void onPostFailed(String response)
                        {
                                // A null data array is replaced with a zero-filled 4-byte one, so
                                // native code always receives an array on failure.
                                if (http_ret_data == null) {
                                        http_ret_data = new byte[4];                                        
                                }
                                GetRequestEnd(mErrorType, response, mSendID, mStatusCoad, http_ret_data, http_ret_size);                                
                                use = false;
                        }
                   };
				}
			});
			use = false;
		}
		public HttpPostHandler handle;
		public boolean		   use;
	}
	/**
	 * Fixed pool created by Initialize; its size caps how many async requests can run at once.
	 */
	RequestHandleData[] m_HandleList = null;
	int				m_TimeOutMSec;
	/**
	 * Passed to each task as its activity; set in onCreate after Initialize.
	 */
	HTTPConnectActivity   m_Instance;
	DownloadProgressBroadcastReceiver m_ProgressReceiver;
	IntentFilter					  m_IntentFilter;
	public static SSLContext m_MySSLContext = null;
    String      m_Url        = null;
    int         m_SendID     = 0;
    String      m_Post       = null;
    /**
     * Pending Authorization header value; the next async request or FileDownload_Async consumes
     * and clears it, so it applies to exactly one request.
     */
    public static String        Authoriz     = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		// A 60-second timeout and a pool of four request slots.
		Initialize(60000, 4);
		m_Instance = this;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Term();
	}
	
    private native void GetRequestEnd(int errorType, String response, int sendID, int statusCode, byte[] data, int dataSize);
    private native void PostRequestEnd(int errorType, String response, int sendID, int statusCode, byte[] data, int dataSize);
	
    /**
     * Registers the progress receiver, then calls native SetNetworkJavaObject, then builds the
     * slot pool. Term undoes the registration and must be called once after this.
     */
    public void Initialize(int _TimeOutMSec, int _HandleNum)
    {	
    	m_TimeOutMSec = _TimeOutMSec;
    	m_ProgressReceiver = new DownloadProgressBroadcastReceiver();
    	m_IntentFilter = new IntentFilter();
	    m_IntentFilter.addAction("DOWNLOAD_PROGRESS_ACTION");
	    // ブロードキャストレシーバーを登録
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	        registerReceiver(m_ProgressReceiver, m_IntentFilter, Context.RECEIVER_NOT_EXPORTED);
	    } else {
	        registerReceiver(m_ProgressReceiver, m_IntentFilter);
	    }
    	SetNetworkJavaObject();
    	m_HandleList = new RequestHandleData[_HandleNum];
    	for (int i = 0; i < m_HandleList.length; i++) {
    		m_HandleList[i] = new RequestHandleData();
    	}
    }
    private native void SetNetworkJavaObject();
    /**
     * Async request methods must not run after this, since SerchFreeHandle reads the pool.
     */
    public void Term()
    {
    	for (int i = 0; i < m_HandleList.length; i++) {
    		m_HandleList[i] = null;
    	}
    	m_HandleList = null;
    	unregisterReceiver(m_ProgressReceiver);
    }
    
	/**
	 * Blocking GET returning the body as text, also for HTTP error statuses; null on transport
	 * failure or a decoding error. It must not run on the UI thread. The new HTTPUrlTaskBase keeps
	 * its timeout at zero, which OkHttp treats as no timeout.
	 */
	public String GetRequest(String Url)
	{	
		String ret;
		HttpRequestData httpRequestData = new HTTPUrlTaskBase().getHttpStream(Url, HTTP_METHOD.GET_METHOD);
		if (httpRequestData == null) {
			return null;
		}
		InputStream inputStream = new ByteArrayInputStream(httpRequestData.outputStream.toByteArray());
		try {
			ret = HttpTaskUtility.InputStreamToString(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}
	/**
	 * Carries the call arguments into the UI-thread Runnable; Header is a field so run can prepend
	 * the Authorization pair to it.
	 */
	protected abstract class MyRunable implements Runnable {
		protected String Url;
		protected int   SendID;
		protected String Header;
		protected byte[] Param;
		
		public MyRunable(String _Url, int _SendID, String _Header)
		{
			Url = _Url;
			SendID = _SendID;
			Header = _Header;
		}
		public MyRunable(String _Url, int _SendID, String _Header, byte[] _Param)
		{
			Url = _Url;
			SendID = _SendID;
			Header = _Header;
			Param = _Param;
	
		}
		@Override
		public abstract void run();
	}
     
	public void GetRequest_Async(String _Url, int _SendID, String _Header)
	{
		
        // The slot is looked up and marked on the UI thread, so two calls cannot take the same
        // slot. If every slot is busy, no task starts and no callback is made for this SendID.
        runOnUiThread(new MyRunable(_Url, _SendID, _Header){
			@Override
	        public void run()
			{  
				RequestHandleData handle = SerchFreeHandle();
				if (handle != null) {
					handle.use = true;
                    if (Authoriz != null) {
                            // Example: Authoriz "MAC id=..." with Header "Accept#,#x" gives
                            // "Authorization#,#MAC id=...#,#Accept#,#x".
                            Header = "Authorization#,#" + Authoriz + "#,#" + Header;
                            Authoriz = null;
                    }
					HttpGetTask task = new HttpGetTask(m_Instance, Url, handle.handle, m_TimeOutMSec, SendID, Header);
					task.execute();		
				}
			}
        });

	}
    public void DeleteRequest_Async(String _Url, int _SendID, String _Header)
    {
            
        // Same flow as GetRequest_Async, with a DELETE task.
        runOnUiThread(new MyRunable(_Url, _SendID, _Header){
                        @Override
                public void run()
                {  
                        RequestHandleData handle = SerchFreeHandle();
                        if (handle != null) {
                                handle.use = true;
                    if (Authoriz != null) {
                            Header = "Authorization#,#" + Authoriz + "#,#" + Header;
                            Authoriz = null;
                    }
                                HttpDeleteTask task = new HttpDeleteTask(m_Instance, Url, handle.handle, m_TimeOutMSec, SendID, Header);
                                task.execute();
                        }
                }
        });

    }
	/**
	 * Blocking form-encoded POST; the string concatenation turns a null Post into the text "null".
	 * Results follow the same rules as GetRequest.
	 */
	public String PostRequest(String Url, String Post)
	{
		RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),
				"" + Post);

		String ret;
		HttpRequestData httpRequestData = new HTTPUrlTaskBase().getHttpStream(Url, "", HTTP_METHOD.POST_METHOD, requestBody);
		if (httpRequestData == null) {
			return null;
		}
		InputStream inputStream = new ByteArrayInputStream(httpRequestData.outputStream.toByteArray());
		try {
			ret = HttpTaskUtility.InputStreamToString(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}
	public void PostRequest_Async(String _Url, byte[] _Param, int _SendID, String _Header)
	{   

		
        // Same slot and Authorization handling as GetRequest_Async, with the byte body passed to
        // the task.
        runOnUiThread(new MyRunable(_Url, _SendID, _Header, _Param){
			@Override
	        public void run()
			{
				RequestHandleData handle = SerchFreeHandle();
				if (handle != null) {
					handle.use = true;
                    if (Authoriz != null) {
                            Header = "Authorization#,#" + Authoriz + "#,#" + Header;
                            Authoriz = null;
                    }
					HttpPostTask task = new HttpPostTask(m_Instance, Url, Param, handle.handle, m_TimeOutMSec, SendID, Header);
					task.execute();
				}
			}
        });
		
	}
	public void PutRequest_Async(String _Url, byte[] _Param, int _SendID, String _Header)
	{
		
        // PUT variant of PostRequest_Async.
        runOnUiThread(new MyRunable(_Url, _SendID, _Header, _Param){
			@Override
	        public void run()
			{
				RequestHandleData handle = SerchFreeHandle();
				if (handle != null) {
					handle.use = true;
                    if (Authoriz != null) {
                            Header = "Authorization#,#" + Authoriz + "#,#" + Header;
                            Authoriz = null;
                    }
					HttpPutTask task = new HttpPutTask(m_Instance, Url, Param, handle.handle, m_TimeOutMSec, SendID, Header);
					task.execute();
				}
			}
        });
		
	}
	public void PatchRequest_Async(String _Url, byte[] _Param, int _SendID, String _Header)
	{

		
        // PATCH variant of PostRequest_Async.
        runOnUiThread(new MyRunable(_Url, _SendID, _Header, _Param){
			@Override
	        public void run()
			{
				RequestHandleData handle = SerchFreeHandle();
				if (handle != null) {
					handle.use = true;
                    if (Authoriz != null) {
                            Header = "Authorization#,#" + Authoriz + "#,#" + Header;
                            Authoriz = null;
                    }
					HttpPatchTask task = new HttpPatchTask(m_Instance, Url, Param, handle.handle, m_TimeOutMSec, SendID, Header);
					task.execute();
				}
			}
        });
		
	}
	/**
	 * Blocking download straight to output_path, with no progress or native callbacks. The custom
	 * SSL context applies only to https URLs when set. The file is opened before connecting, so a
	 * failure, which is only printed, can leave an empty or partial file.
	 */
	public void FileDownload(String url_path, String output_path)
	{
	    try {
	        // 保存先のファイルオブジェクトを作る
	        FileOutputStream fos = new FileOutputStream(output_path);
	        DataInputStream dis;
	        //ダウンロード開始
	        URL url = new URL(url_path);
	        if ((m_MySSLContext != null) &&  url_path.startsWith("https://")) {
	            //URL接続
	            HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
	            httpsConnection.setSSLSocketFactory(m_MySSLContext.getSocketFactory());
	            //TimeOut設定
	            httpsConnection.setReadTimeout(m_TimeOutMSec);
	            httpsConnection.setConnectTimeout(m_TimeOutMSec);

	            httpsConnection.connect();
	               
	            //コネクションを開く
	            dis = new DataInputStream(httpsConnection.getInputStream());
	        } else {
	            //URL接続
	            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
	            //TimeOut設定
	            httpConnection.setReadTimeout(m_TimeOutMSec);
	            httpConnection.setConnectTimeout(m_TimeOutMSec);
	            httpConnection.connect();                        
	               
	            //コネクションを開く
	            dis = new DataInputStream(httpConnection.getInputStream());
	        }                
	        //ファイルデータを書き込む
	        int num;
	        byte[] buf = new byte[4096];                // バッファークラスを作成
	        while(true) {
	            num = dis.read(buf);    // バッファーに読み込む
	            if ( num == -1 ) break;            // データがなくなったら終わり
	            fos.write(buf, 0, num);            // データを書き込む
	        }
	               
	        //開いたDataInputStreamとFileOutputStreamを閉じる
	        dis.close();
	        fos.close();
	        
	        System.out.println("ダウンロード完了しました");
	    }
	    catch (Exception e) {
	          System.out.println(e + "例外が発生しました");
	    }            

	}

	/**
	 * Hands the download to DownloadService; completion, progress and errors arrive later through
	 * native callbacks keyed by _SendID.
	 */
	public void FileDownload_Async(String url_path, String _OutputPath, int _SendID, String _Header, int _IsDeleteDownloadFile)
	{
		
		DebugLog.v("FileDownload","URLPath:" + url_path + ":save_path:" + _OutputPath);
        if (Authoriz != null) {
                _Header = "Authorization#,#" + Authoriz + "#,#" + _Header;
                Authoriz = null;
        }
		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra("url"   , url_path);
		// Left out when null so the service falls back to its tmp path.
		if(_OutputPath != null){
			intent.putExtra("OutputPath", _OutputPath);
		}
		intent.putExtra("sendID", _SendID);
		intent.putExtra("timeOut", m_TimeOutMSec);
		intent.putExtra("requestHeader", _Header);
		intent.putExtra("isDeleteFile", _IsDeleteDownloadFile);
		startService(intent);
	}
	/**
	 * Sets the service's static abort flag; the running download stops after its next chunk and
	 * reports Failed. A download that starts later clears the flag.
	 */
	public void OnDownloadError()
	{
		DownloadService.m_CompErrorFlag = true;
	}
	public void OpenUrl(String _Url)
	{
		Uri uri = Uri.parse(_Url); 
		Intent i = new Intent(Intent.ACTION_VIEW, uri);  
		startActivity(i); 
	}
	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public boolean isConnectNetwork()
	{
	
	    ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo nInfo = cm.getActiveNetworkInfo();
	    if(nInfo != null && nInfo.isConnected()) {
	        return true;
	    }
	    return false;	
	}
    /**
     * Scans the whole pool and returns the last free slot, or null when all are in use; it does
     * not mark the slot.
     */
    protected RequestHandleData SerchFreeHandle()
    {
		RequestHandleData handle = null;
		for (int i = 0; i < m_HandleList.length; i++) {
			if (false == m_HandleList[i].use) {
				handle = m_HandleList[i];
			}
		}
		return handle;
    }
    /**
     * Signs _signatureString with HMAC-SHA256 under _secret and formats a MAC Authorization value,
     * e.g. MAC id="tok", nonce="100:abc", ts="100", mac="<base64>". On success the value is also
     * stored in Authoriz for the next request. On a crypto error it returns an empty string and
     * leaves Authoriz as it was.
     */
    public String CreateAuthorizationString(String _nonceString, String _url, String method, String host, String port, byte[] _secret, String accessToken, byte[] _signatureString, long now_time)
    {
            String _ret = "";
            DebugLog.v("CreateAuthorizationString","Start");
                try {
                        String       type = "HmacSHA256";
                        Mac          mac = Mac.getInstance(type);
                        SecretKeySpec secret = new SecretKeySpec(_secret, type);
                        mac.init(secret);
                        // NO_WRAP keeps the Base64 signature on one line, as a header value must
                        // be.
                        String       _signature64 = Base64.encodeToString(mac.doFinal(_signatureString), Base64.NO_WRAP);
                        _ret  =         "MAC id=\"" + accessToken + "\", nonce=\"" + now_time + ":" + _nonceString + "\", ts=\"" + now_time + "\", mac=\"" + _signature64 + "\"";
                        
                } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        return "";
                } catch (InvalidKeyException e) {
                        e.printStackTrace();
                        return "";
                }
                // 次のリクエストのAuthorizationヘッダに使われる
                Authoriz = _ret;
                  
            return _ret;
    }
};
