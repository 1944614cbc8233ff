/*
 * Opens sharing targets through implicit intents: the Twitter, Facebook or LINE app when it is
 * installed, web pages for the first two when it is not, and an email composer. The constructor
 * calls SetPostJavaObject, so the object is registered as soon as it is built, before any
 * lifecycle callback. The recording methods do nothing, and the three recording queries always
 * return false.
 */
package jp.jalrito.memories;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PostActivity extends Activity
{
    public PostActivity(){
        SetPostJavaObject();
    }

    // Twitter呼び出し
    public void callTwitter(String text)
    {
        Intent i;
        if( isAppInstalled("com.twitter.android") ){
            // The app URI takes the message as given, while the web fallback below URL-encodes it
            // with get64Str.
            String	query = "twitter://post?message="+text;
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse( query ));
            startActivity( i );
        } else {
            Uri	uri = Uri.parse( "http://twitter.com/intent/tweet?text="+get64Str( text ));
            i = new Intent( Intent.ACTION_VIEW, uri );
            startActivity( i );
        }
    }

    // Facebook呼び出し
    public void callFacebook(String	text)
    {
        Intent i;
        // text is used in neither branch; only the app or the web page is opened.
        if( isAppInstalled("com.facebook.katana") ){
            String	query = "facebook://facebook.com/inbox";
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse( query ));
            startActivity(i);
        } else {
            Uri	uri = Uri.parse( "https://ja-jp.facebook.com/" );
            i = new Intent( Intent.ACTION_VIEW, uri );
            startActivity( i );
        }
    }

    // LINE呼び出し
    public void callLine(String	text)
    {
        // Nothing happens when LINE is not installed.
        if( isAppInstalled("jp.naver.line.android") ){
            String	query = "line://msg/text/?"+get64Str( text );
            DebugLog.d("Bridge", query );
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse( query ));
            startActivity( i );
        }
    }

    //アプリがインストールされているかを判別
    boolean isAppInstalled(String packageName){
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try
        {
            //	アプリケーションがアプリケーション一覧に存在するかを取得する
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            //	存在しない場合は、例外が発生する
        }
        return app_installed;
    }

    // Email呼び出し
    public void callMailer(String _Adress, String _Title, String _Body){
        DebugLog.d("Bridge", _Adress );
        DebugLog.d("Bridge", _Title );
        DebugLog.d("Bridge", _Body );
        // ACTION_SENDTO with a mailto URI limits the choice to email apps; the address goes into
        // the URI unencoded.
        Uri uri = Uri.parse("mailto:" + _Adress);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,_Title );
        emailIntent.putExtra(Intent.EXTRA_TEXT, _Body);
        // NEW_TASK lets the mail app start in its own task.
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(emailIntent);
    }

    public static String get64Str( String _str )
    {
        String ems = null;
        try{
            // URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c"; null input gives null,
            // and since UTF-8 is always supported the catch is not reached in practice.
            ems = (_str == null)?null:URLEncoder.encode(_str, "UTF-8");
        }catch(UnsupportedEncodingException e){ e.printStackTrace(); }
        return ems;
    }

    //----------
    //
    // Kamcord (何もしない)
    //
    //----------
    public void startKamcordRecording(){
    }

    // 録画停止
    public void stopKamcordRecording(){
    }

    // 録画再開
    public void resumeKamcordRecording(){
    }

    // 録画一時停止
    public void pauseKamcordRecording(){
    }

    // ビデオ選択画面
    public void showKamcordViewController(){
        DebugLog.v("tag","showKamcordViewController");
    }

    // 視聴画面
    public void showKamcordWatchViewController(){
        DebugLog.v("tag","showKamcordWatchViewController");
	}

    public boolean isKamcordRecording(){
        DebugLog.v("tag","Kamcord isKamcordRecording Call");
        return false;
    }

    public boolean isKamcordPaused(){
        DebugLog.v("tag","Kamcord isKamcordPaused Call");
        return false;
    }

    public boolean isKamcordEnabled(){
        DebugLog.v("tag","Kamcord isKamcordEnabled Call");
        return false;
    }

    private native void SetPostJavaObject();
}
