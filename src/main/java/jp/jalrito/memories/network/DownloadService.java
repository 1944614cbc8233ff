/*
 * Downloads one URL per intent to a local file on the IntentService worker thread, which handles
 * intents one at a time. After every chunk written it broadcasts progress. Once the stream ends it
 * syncs the file and broadcasts a final message, which DownloadProgressBroadcastReceiver turns
 * into native calls. Failures skip the broadcasts and go straight to the native error callback.
 * The static abort flag is shared with HTTPConnectActivity.OnDownloadError, which sets it to stop
 * the running download.
 */
package jp.jalrito.memories.network;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import jp.jalrito.memories.DebugLog;
import jp.jalrito.memories.MainActivity;

public class DownloadService extends IntentService 
{
  static final String TAG = "Download1";
  /**
   * Applied to https URLs only when set; otherwise the connection keeps its default socket
   * factory. It is a separate field from HTTPConnectActivity.m_MySSLContext.
   */
  static SSLContext m_MySSLContext = null;
  static boolean     m_CompErrorFlag = false;
  public DownloadService() 
  {
    	 super("DownloadService");
  }

@Override
protected void onHandleIntent(Intent intent)
{
     Bundle       bundle    = intent.getExtras(); 
     int        sendID    = 0;
     if (bundle == null) {
    	DebugLog.d(TAG, "bundle == null");
	 } else {

		     //変数を準備
		     String	urlPath = bundle.getString("url");
		     sendID    = bundle.getInt("sendID");
		     // Cleared per intent so an abort requested during an earlier download does not stop
		     // this one.
		     m_CompErrorFlag = false;
     
		     int isDeleteFile = bundle.getInt("isDeleteFile");
		     try {
		     			String output_path = bundle.getString("OutputPath");
			            int	 timeOut   = bundle.getInt("timeOut");
			            String requestHeader = bundle.getString("requestHeader");
				    	DebugLog.d(TAG, urlPath);
				        URL 			 url = new URL(urlPath);
				        HttpURLConnection conn;
				        String      filename;
				    
				        // With no OutputPath the file goes to the tmp folder under the URL's last
				        // path segment, e.g. .../a/b.png?x=1 becomes LocalData_Path/tmp/b.png.
				        filename = MainActivity.LocalData_Path + "/tmp/" + getFilenameFromURL(urlPath);
				    	if (output_path != null) {
							   filename = output_path;
				    	}     
				        DebugLog.d(TAG, filename);
				        //ダウンロード開始
				        if (urlPath.startsWith("https://")) {
							HttpsURLConnection scon = (HttpsURLConnection) url.openConnection();
							
							if (null != m_MySSLContext) {
								scon.setSSLSocketFactory(m_MySSLContext.getSocketFactory());
							}
							conn = scon;
						} else {
				    	conn = (HttpURLConnection) url.openConnection();
						}
				    	if (requestHeader != null && (requestHeader.length() > 0)) {
				    		// ヘッダは "名前#,#値#,#名前#,#値..." の形式
				    		String[] headerFields = requestHeader.split("#,#");
				    		if (headerFields != null) {
				    			for (int p = 0; p + 1 < headerFields.length; p+=2) {
				    				DebugLog.d(TAG, "RequestHeader:" + headerFields[p]);
				    				conn.setRequestProperty(headerFields[p], headerFields[p + 1]);
				    			}
				    		}
				    	}
				    	conn.setConnectTimeout(timeOut);
				    
				        conn.connect();
			                    
				    	int fileSize = conn.getContentLength();
				        //DataInputStreamの設定
				        DataInputStream dis = new DataInputStream(conn.getInputStream());
				       
				        //ファイル出力
				        FileOutputStream fos = new FileOutputStream(filename);
				    
				        int totalByte = 0;
				        //データを書き出し
				        byte[] buf = new byte[1024 * 16];
				        while (true) {
				            //読み込めるだけ読み込み
				            int readByte = dis.read(buf);
				            //読み込みデータがなければ処理終了
				            if (readByte == -1) break;
				            // On abort the streams are closed here, then ErrorFlagChacke throws,
				            // so the generic catch reports Failed.
				            if (m_CompErrorFlag){
				            	dis.close();
				            	fos.close();					
				            }
				            ErrorFlagChacke();
				            //読み込んだサイズ分をファイルに書き込み
				            fos.write(buf, 0, readByte);
				            //進行状況を通知する準備
				            totalByte += readByte;
				            // Sent after every chunk, e.g. 16384 of 65536 bytes gives
				            // completePercent 25.
				            sendProgressBroadcast(fileSize, totalByte, filename, sendID, readByte, isDeleteFile, 0);
				        }
				        // Forces the data to storage before the final broadcast, since the
				        // receiver reads the file back from this path.
				        fos.getFD().sync();
				        //開いたDatainputStreamとFileOutputStreamを閉じる
				        dis.close();
				        fos.close();
				        
				        DebugLog.d(TAG, "FileDownLoadEnd:" + filename);
				        // getContentLength gives -1 when the server sends no length; the byte
				        // count then stands in as the size, so the final percent is 100 rather
				        // than -1.
				        if (fileSize < 0) {
				        	   sendProgressBroadcast(totalByte, totalByte, filename, sendID, 0, isDeleteFile, 1);
				        } else {
				        	sendProgressBroadcast(fileSize, totalByte, filename, sendID, 0, isDeleteFile, 1);
				        }
		     } catch (IOException e) {
		    	        DebugLog.d(TAG, "IOException");
		    	        // Any IOException, from connecting, reading or writing, is reported as
		    	        // TimeOut; other exceptions, including an abort, as Failed.
		    	        FileReciveError(sendID, HTTPConnectActivity.Network_ErrorType.TimeOut.ordinal());
				        e.printStackTrace();
		     } catch (Exception e) {
		            FileReciveError(sendID, HTTPConnectActivity.Network_ErrorType.Failed.ordinal());
			        e.printStackTrace();
			 }
 
     }
     
}
protected void ErrorFlagChacke() throws Exception
{
	if (m_CompErrorFlag) 
		throw new Exception("Zero Download Time Out");

}
/**
 * The extra keys must match those DownloadProgressBroadcastReceiver reads. setPackage keeps the
 * broadcast inside this app, matching the not-exported registration in HTTPConnectActivity.
 */
protected void sendProgressBroadcast(int fileSize, int totalByte, String filename, int sendID, int _NowRead, int isDeleteFile, int IsEnd)
{
	Intent broadcastIntent = new Intent();
	// 送信データを準備
	broadcastIntent.putExtra("completePercent", (fileSize<0) ? -1 : (int) Math.floor((float) totalByte / fileSize * 100.0f));
	broadcastIntent.putExtra("totalByte", totalByte);
	broadcastIntent.putExtra("fileSize" , fileSize);
	broadcastIntent.putExtra("filename" , filename);
	broadcastIntent.putExtra("sendID"   , sendID);
	broadcastIntent.putExtra("read"     , _NowRead);
	broadcastIntent.putExtra("isDeleteFile", isDeleteFile);
	broadcastIntent.putExtra("isProgressEnd", IsEnd);
	broadcastIntent.setAction("DOWNLOAD_PROGRESS_ACTION");
	broadcastIntent.setPackage(getPackageName());
	// ブロードキャストを送信
	getBaseContext().sendBroadcast(broadcastIntent);
}


protected String	getFilenameFromURL(String url)
{
	// Strips the query, then keeps the text after the last slash. A trailing slash yields the
	// segment before it, because split drops trailing empty strings.
	String[] p = url.split("\\?");
	String[] q;
	if (p != null) {
		q = p[0].split("/");
	} else {
		q = url.split("/");
	}
	return q[q.length - 1];
}

private native void FileReciveError(int sendID, int errorType);

}
