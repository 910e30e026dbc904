/*
 * Reports an app-install conversion to a fixed HTTP endpoint when a broadcast carries a "referrer"
 * extra whose utm_source matches one accepted value. onReceive hands off to referrerAnalyticsMain,
 * which parses the referrer into key=value pairs, validates utm_source with checkUtmSource,
 * gathers and MD5-hashes device identifiers, reads an application id from manifest meta-data and
 * builds a GET query. The finished URL is stored in the instance field threadSendUrl, which a
 * background thread reads and passes to doGetRequest. doGetRequest performs the GET with fixed
 * timeouts and returns the body text, or null on a transport failure, and the result is only
 * logged.
 */
package jp.evnevio.android.sdk.igeneration;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import jp.evnevio.android.sdk.igeneration.util.MD5;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * igeneration Android SDK BroadCastReciver
 * 
 *
 */
public class IgAnalyticsReceiver extends BroadcastReceiver {

    private static final String I_GENERATION_URL = "http://tracker.example/action/conversion.php";

    /**
     * Sentinel for an identifier that could not be read; values equal to it are sent as-is rather
     * than hashed.
     */
    public static final String BLANK = "blank";
    public static final String ANDROID_PARAM = "a";

    /**
     * Written before the worker thread is started and read inside it; Thread.start guarantees the
     * thread sees the value set beforehand.
     */
    public String threadSendUrl;

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Catching Throwable keeps any exception from the synchronous part of the work from
            // escaping onReceive; failures inside the worker thread are not caught here.
            referrerAnalyticsMain(context, intent);
        } catch (Throwable e) {
            Log.v("igenerationSdkTag","referrerAnalyticsMain err e:"+e.toString());
        }
    }

    /**
     * referrerAnalyticsMain
     * @param context
     * @param intent
     */
    private void referrerAnalyticsMain(Context context, Intent intent) throws Throwable {

        String referrer = URLDecoder.decode(intent.getStringExtra("referrer"));

        Log.v("igenerationSdkTag","Referrer is: " + referrer);

        // A referrer that decodes to an empty string ends processing with nothing sent.
        if(referrer.length() == 0){
            Log.v("igenerationSdkTag","referrer.length:" + referrer.length());
            return;
        }

        String[] strAry;

        HashMap<String,String> intentParams = new HashMap<String,String>();

        String [] referrerParamsArray = referrer.split("&");

        for(int i=0; i<referrerParamsArray.length; i++){
            // Pieces that do not split into exactly two parts are dropped: for "a=1&flag&b=x=y",
            // only a=1 is kept, because "flag" gives one part and "b=x=y" gives three, and "k="
            // also gives one part since split removes trailing empty strings.
            strAry = referrerParamsArray[i].split("=");
            if(strAry.length == 2){
                // A repeated key overwrites the earlier value, so the last occurrence wins.
                intentParams.put(strAry[0], strAry[1]);
            }
        }

        if(!intentParams.containsKey("utm_source")){
            Log.v("igenerationSdkTag","utm_source key nothing");
            return;
        }

        /* check utm_source param */
        if(!checkUtmSource(intentParams.get("utm_source"))){
            Log.d("igenerationSdkTag","utm_source check err utm_source:"+intentParams.get("utm_source"));
            return;
        }

        /*
         * device is identifier parameter
         */
        String tDevice = BLANK;
        String tSerial = BLANK;
        TelephonyManager telephonyManager = null;

        // Device ID and SIM serial are read only when READ_PHONE_STATE is granted; otherwise both
        // stay BLANK.
        int readPhoneState = context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
        Log.v("igenerationSdkTag","readPhoneState:"+readPhoneState);
        if( readPhoneState == PackageManager.PERMISSION_GRANTED ){
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
            // Either getter can return null, which the hashing step below tests for; a null value
            // is later joined into deviceId as the text "null".
            tDevice = telephonyManager.getDeviceId();
            tSerial = telephonyManager.getSimSerialNumber();
        }
        String tAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty Android ID becomes BLANK so that the hashing step skips it.
        if( tAndroidId == null || tAndroidId.length() < 1){
            tAndroidId = BLANK;
        }

        Log.v("igenerationSdkTag","tDevice:"+tDevice);
        Log.v("igenerationSdkTag","tSerial:"+tSerial);
        Log.v("igenerationSdkTag","tAndroidId:"+tAndroidId);

        PackageManager pm = context.getPackageManager();

        // GET_META_DATA is needed for appInfo.metaData to be filled in; the checked exception this
        // call declares propagates to onReceive's catch.
        ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

        try {
            // Only real values are hashed; BLANK and null pass through unchanged.
            if(!tAndroidId.equals(BLANK)){
                tAndroidId = MD5.crypt(tAndroidId);
            }
            /* device id and SIM serial are hashed too */
            if(tDevice != null && !tDevice.equals(BLANK)){
                tDevice = MD5.crypt(tDevice);
            }
            if(tSerial != null && !tSerial.equals(BLANK)){
                tSerial = MD5.crypt(tSerial);
            }

        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the method returns and no request is sent.
            Log.d("igenerationSdkTag","NoSuchAlgorithmException tAndroidId:"+tAndroidId);
            return;
        }

        // Joins the three identifiers with "+" separators; for example, with the phone permission
        // denied this gives "blank+blank+" followed by the hashed Android ID.
        String deviceId = tDevice+"+"+tSerial+"+"+tAndroidId;

        String strSendUrl = I_GENERATION_URL; // 送信先URL
        String appId;

        // the application id may be stored as an int or as a string
        if(appInfo.metaData.getInt("I_GENERATION_USER_APPLICATION_ID") == 0){
            // Bundle.getInt returns 0 both when the key is missing and when it holds a
            // non-integer, so an id stored as a string is read here; an integer value of 1234
            // instead takes the else branch and becomes "1234".
            appId = appInfo.metaData.getString("I_GENERATION_USER_APPLICATION_ID");
        } else {
            appId = Integer.toString(appInfo.metaData.getInt("I_GENERATION_USER_APPLICATION_ID"));
        }

        strSendUrl += "?c="+appId; 
        // If ig_session is absent, String.valueOf turns the null into the text "null", which is
        // then encoded and sent.
        strSendUrl += "&a="+URLEncoder.encode(String.valueOf(intentParams.get("ig_session")), "UTF-8");
        strSendUrl += "&u="+deviceId;
        strSendUrl += "&sp="+ANDROID_PARAM;

        threadSendUrl = strSendUrl;


        // Network I/O runs on a separate thread so that it does not block the thread running
        // onReceive; nothing waits for it to finish.
        Thread getThread = new Thread( new Runnable() {
            public void run(){

                Log.d("igenerationSdkTag","Thread begin");

                Log.d("igenerationSdkTag","Http Request:"+threadSendUrl);

                String result = doGetRequest(threadSendUrl);

                Log.d("igenerationSdkTag","Http Request result:"+result);
            }
        });
        getThread.start();

    }


    /**
     * chekc utm_source
     * @param utmSource
     * @return boolean
     */
    private boolean checkUtmSource(String utmSource){

        // Returns true only for a non-null, non-empty value that exactly equals one fixed string.
        if( utmSource == null){
            Log.v("igenerationSdkTag","utm_source  null");
            return false;
        }

        /* check length */
        if( utmSource.length() < 1 ){
            Log.v("igenerationSdkTag","utm_source  length 0");
            return false;
        }

        // String.equals is case-sensitive, so a value that differs only in letter case is
        // rejected.
        if( !utmSource.equals("i-hearts")){
            Log.v("igenerationSdkTag","not i-hearts");
            return false;
        }
        return true;
    }

    /**
     * doGetRequest
     * @param sUrl
     * @return String
     */
    private String doGetRequest(String sUrl) {

        // 返値
        String sReturn = "";

        // HttpGetオブジェクト
        HttpGet httpGetObj = null;

        // HttpClientオブジェクト
        HttpClient httpClientObj = null;

        // Responseオブジェクト
        HttpResponse httpResponseObj = null;

        // HttpParamsオブジェクト
        HttpParams httpParamsObj = null;

        // StatusLineオブジェクト
        StatusLine statusLineObj = null;

        // HttpEntityオブジェクト
        HttpEntity httpEntityObj = null;

        // InputStreamオブジェクト
        InputStream inputStreamObj = null;

        // InputStreamReaderオブジェクト
        InputStreamReader inputStreamReaderObj = null;

        // BufferedReaderオブジェクト
        BufferedReader bufferedReaderObj = null;

        // StringBuilderオブジェクト
        StringBuilder stringBuilderObj = null;

        // 一行を文字列で保持
        String sLine = null;

        // HttpGetオブジェクトの作成
        httpGetObj = new HttpGet(sUrl);

        // HttpClientオブジェクトの作成
        httpClientObj = new DefaultHttpClient();

        // HttpParamsオブジェクトの取得
        httpParamsObj = httpClientObj.getParams();

        // 通信のタイムアウト(5000ms)の設定
        HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000);
        // データ転送のタイムアウト(10000ms)の設定
        HttpConnectionParams.setSoTimeout(httpParamsObj, 10000);

        //User-Agentを設定する。
        httpParamsObj.setParameter(
                CoreProtocolPNames.USER_AGENT,"ig_for_SP_android_SDK Http ua");

        // A status of 400 or above skips the body and returns the empty string, while a protocol
        // or I/O failure returns null, so callers can tell the two apart; the finally block shuts
        // the connection manager down on every path.
        try {
            // HttpGetオブジェクトを実行
            httpResponseObj = httpClientObj.execute(httpGetObj);

            // StatusLineオブジェクトの取得
            statusLineObj = httpResponseObj.getStatusLine();

            // 実行結果を確認
            if (statusLineObj.getStatusCode() < 400) {
                // HttpEntityオブジェクトの取得
                httpEntityObj = httpResponseObj.getEntity();

                // InputStreamの取得
                inputStreamObj = httpEntityObj.getContent();

                // InputStreamReaderクラスのインスタンスを生成
                inputStreamReaderObj = new InputStreamReader(inputStreamObj);

                // BufferedReaderクラスのインスタンスを生成
                bufferedReaderObj = new BufferedReader(inputStreamReaderObj);

                // StringBuilderクラスのインスタンスを生成
                stringBuilderObj = new StringBuilder();

                // 読み込んだ値を一行ずつ返値に追加
                while ((sLine = bufferedReaderObj.readLine()) != null) {
                    // Every line is re-terminated with CRLF, so a body "a\nb" becomes
                    // "a\r\nb\r\n", including a final line that had no newline.
                    stringBuilderObj.append(sLine + "\r\n");
                }

                // StringBuilderに追加された文字列の取得
                sReturn = stringBuilderObj.toString();
            }

            // BufferedReaderオブジェクトのクローズ
            if (bufferedReaderObj != null) bufferedReaderObj.close();

            // InputStreamオブジェクトのクローズ
            if (inputStreamObj != null) inputStreamObj.close();

            // InputStreamReaderオブジェクトのクローズ
            if (inputStreamReaderObj != null) inputStreamReaderObj.close();

        } catch (ClientProtocolException e) {
            Log.e("doGetRequest", "ClientProtocolException:" + e.toString());
            return null;
        } catch (IOException e) {
            Log.e("doGetRequest", "IOException:" + e.toString());
            return null;
        } finally {
            // 接続のクローズ
            httpClientObj.getConnectionManager().shutdown();
        }

        // 返値を返す
        return sReturn;
    }
}
