/*
 * Receives the download progress broadcasts sent by DownloadService and hands each one to native
 * code. Each intent is either a progress step, passed on with its byte counts, or the final one.
 * On the final one the downloaded file is read whole into memory, passed on and deleted when
 * deletion was asked for; otherwise only completion is reported, with no data.
 */
package jp.jalrito.memories.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DownloadProgressBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
		int completePercent = bundle.getInt("completePercent");
		int totalByte  = bundle.getInt("totalByte");

		int SendID = bundle.getInt("sendID");
		int FileSize = bundle.getInt("fileSize");
		int n_read =  bundle.getInt("read");
		int isProgressEnd = bundle.getInt( "isProgressEnd");

		int IsDeleteFile = bundle.getInt("isDeleteFile");
		// Missing extras read as 0, so an intent without isProgressEnd counts as a progress step.
		if (isProgressEnd == 0) {
			FileReciveProgress(completePercent, totalByte, FileSize, SendID, n_read);			
		} else {
	
			if (IsDeleteFile != 0) {
			
				try {
				
					String filename = bundle.getString("filename");
    
					// ファイルを読み込む
					FileInputStream fis = new FileInputStream(filename);
    
					// readするバイト数を求める
					int bufferLength = fis.available();
    
					// バイト数分の配列を用意する
					byte[] readBuffer = new byte[bufferLength];
			
				
					fis.read(readBuffer);
					fis.close();
					FileReciveComplete(SendID, readBuffer, readBuffer.length);
					File f = new File(filename);
					// The file is deleted only after native code has received its bytes; a read
					// failure is swallowed and skips both the callback and the delete.
					f.delete();
				
				} catch (FileNotFoundException ex) {
				} catch (IOException ex) {
				}
			} else {
				FileReciveComplete(SendID, null, 0);
			}
		}
    
	}
    
	private native void FileReciveComplete(int sendID, byte[] filedata, int dataSize);
	private native void FileReciveProgress(int completePercent, int totalByte, int filesize, int sendID, int now_read);
}
