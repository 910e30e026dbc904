/*
 * Handles an install-referrer broadcast by parsing the referrer's query-style parameters, and
 * reports a conversion only when utm_source is exactly "i-hearts". It collects the device ID and
 * SIM serial (only when READ_PHONE_STATE is granted) and ANDROID_ID, MD5-hashes each real value,
 * and joins them with "+". It then reads the app ID from manifest meta-data and builds a GET URL.
 * The request runs on a new thread through doGetRequest, which receives the URL through the
 * threadSendUrl field. onReceive catches and logs every failure inside.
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/** コンバージョン計測用レシーバークラス **/
public class IgAnalyticsReceiver extends BroadcastReceiver  {

    /** i-generationにデータを送信するためのURL **/
    private static final String I_GENERATION_URL = "http://conversion.example/action/conversion.php";

    /** ブランクの場合の置き換え文字列 **/
    public static final String BLANK = "blank";

    /** Android用 **/
    public static final String ANDROID_PARAM = "a";

    /** i-generationに送信用スレッドURL **/
    public String threadSendUrl;

    /**
     * メイン
     * @param context コンテキスト
     * @param intent インテントオブジェクト
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Any Throwable from the measurement, such as a missing package or unreadable meta-data,
        // is only logged, so a bad broadcast cannot crash the app.
        try{
            referrerAnalyticsMain(context, intent);
        }catch (Throwable err) {
            Log.v("igenerationSdkTag", "referrerAnalyticsMain err e:" + err.toString());
        }

    }

    /**
     * 計測メイン
     * @param context コンテキスト
     * @param intent インテントオブジェクト
     */
    private void referrerAnalyticsMain(Context context, Intent intent) throws Throwable{
        //Retrive referrer extra
        String referrer =
        URLDecoder.decode(intent.getStringExtra("referrer"));
        Log.v("igenerationSdkTag", "Referrer is: " + referrer);
        // An empty referrer carries no parameters, so nothing is sent.
        if (referrer.length() == 0) {
            Log.v("igenerationSdkTag", "referrer.length:" + referrer.length());
            return;
        }

        //リファラーパラメータをMAPに
        HashMap<String,String> params = new HashMap<String,String>();
        String[] referrers = referrer.split("&");
        for(int i = 0 ; i < referrers.length ; i++){
            // Only pieces that split into exactly two parts are kept: "ig_session=abc" is stored,
            // while "a=" yields one part and "a=b=c" three, so both are dropped. A repeated key
            // keeps its last value.
            String[] ref = referrers[i].split("=");
            if(2 == ref.length){
                params.put(ref[0], ref[1]);
            }
        }

        // checkUtmSource then requires the exact value "i-hearts"; a missing key or any other
        // source stops here without sending.
        if(!params.containsKey("utm_source")){
            Log.v("igenerationSdkTag","utm_source key nothing" );

            return;
        }

        //チェック
        if(!checkUtmSource(params.get("utm_source"))){
            Log.d("igenerationSdkTag", "utm_source check err utm_source:" + params.get("utm_source"));

            return;
        }


        //簡易個体識別用
        String tDevice = BLANK;
        // Both identifiers stay "blank" unless READ_PHONE_STATE is granted; even then the
        // TelephonyManager calls may return null, which the hashing step leaves unchanged.
        String tSerial = BLANK;

        TelephonyManager telMgr = null;
        //READ_PHONE_STATE
        int readPhoneState = context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);// パーミッションチェック

        Log.v("igenerationSdkTag", "readPhoneState:" + readPhoneState);
        //READ_PHONE_STATEアクセス時
        if (readPhoneState == PackageManager.PERMISSION_GRANTED) {
            //携帯情報の取得．IMEIやシリアルの取得
            telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            tDevice = telMgr.getDeviceId();
            tSerial = telMgr.getSimSerialNumber();
        }


        //ANDROID_IDの取得
        String tAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // A null or empty ANDROID_ID becomes "blank", so it is never null when hashing.
        if (tAndroidId == null || tAndroidId.length() < 1) {
            tAndroidId = BLANK;
        }

        Log.v("igenerationSdkTag", "tDevice:" + tDevice);
        Log.v("igenerationSdkTag", "tSerial:" + tSerial);
        Log.v("igenerationSdkTag", "tAndroidId:" + tAndroidId);



        //MetaData取得
        PackageManager myPackageManager = context.getPackageManager();
        // A NameNotFoundException here propagates to the catch in onReceive, and nothing is sent.
        ApplicationInfo myAppInfo = myPackageManager.getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);


        //Android 個体識別ID暗号化
        try {
            // Only real values are hashed, while "blank" and null go into the ID as text. For
            // example, without the permission the ID is "blank+blank+<hash>", and a null device ID
            // appears as "null".
            if(!tAndroidId.equals(BLANK))
            {
                tAndroidId = MD5.crypt(tAndroidId);
            }
            //端末IDとSIMシリアルも暗号化
            if(tDevice != null && !tDevice.equals(BLANK))
            {
                tDevice = MD5.crypt(tDevice);
            }
            if(tSerial != null && !tSerial.equals(BLANK))
            {
                tSerial = MD5.crypt(tSerial);
            }
        }catch(NoSuchAlgorithmException e) {
            Log.d("igenerationSdkTag", "NoSuchAlgorithmException tAndroidId:" + tAndroidId);

            // When MD5 is unavailable, no URL is built, so unhashed identifiers are not placed in
            // a request.
            return;
        }

        //識別情報を結合
        String deviceId = tDevice + "+" + tSerial + "+" + tAndroidId;

        String strSendUrl = I_GENERATION_URL;
        String appId;

        // アプリIDの取得
            if(myAppInfo.metaData.getInt("I_GENERATION_USER_APPLICATION_ID") == 0)
            {
                // Bundle.getInt returns 0 when the key is absent or holds a string, so a
                // string-typed ID is read with getString. A numeric ID such as 12345 becomes
                // "12345", but a numeric 0 also falls through to getString.
                appId = myAppInfo.metaData.getString("I_GENERATION_USER_APPLICATION_ID");
            }else
            {
                appId = Integer.toString(myAppInfo.metaData.getInt("I_GENERATION_USER_APPLICATION_ID"));
            }
        strSendUrl += "?c=" + appId;


        // A missing ig_session becomes the text "null" through String.valueOf before URL-encoding.
        // The app ID and device ID are appended without encoding.
        strSendUrl += "&a=" + URLEncoder.encode(String.valueOf(params.get("ig_session")), "UTF-8");
        strSendUrl += "&u=" + deviceId;
        strSendUrl += "&sp=" + ANDROID_PARAM;


        //送信
        threadSendUrl = strSendUrl;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("igenerationSdkTag", "Thread begin");
                Log.d("igenerationSdkTag", "Http Request:" + threadSendUrl);
                String result = doGetRequest(threadSendUrl);

                Log.d("igenerationSdkTag", "Http Request result:" + result);
            }
        });
        // The thread is started but not joined, so onReceive returns at once and the response is
        // only logged.
        t.start();
    }

    /**
     * utm_source チェック
     * @param utmSource utm_source
     * @return boolean
     */
    private boolean checkUtmSource(String utmSource)
    {
        // Returns true only for exactly "i-hearts". Null and empty are checked first so each case
        // logs its own reason.
        if(utmSource == null)
        {
            Log.v("igenerationSdkTag", "utm_source  null");
            return false;
        }

        if(utmSource.length() < 1)
        {
            Log.v("igenerationSdkTag", "utm_source  length 0");
            return false;
        }

        if(!utmSource.equals("i-hearts"))
        {
            Log.v("igenerationSdkTag", "not i-hearts");
            return false;
        }

        return true;

    }

    /**
     * HTTPリクエスト
     * @param sUrl URL
     * @return String
     */
    private String doGetRequest(String sUrl)
    {
        String sReturn = "";
        HttpGet httpGetObj = new HttpGet(sUrl);

        HttpClient httpClientObj = new DefaultHttpClient();
        HttpParams httpParamsObj = httpClientObj.getParams();
        HttpEntity httpEntityObj = null;
        InputStream inputStreamObj = null;
        InputStreamReader inputStreamReaderObj = null;
        BufferedReader bufferedReaderObj = null;
        // The connect timeout is 5000 ms and the read timeout is 10000 ms.
        HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5 * 1000);
        HttpConnectionParams.setSoTimeout(httpParamsObj, 10 * 1000);

        String userAgent = "hogehoge testHttp ua";
        httpParamsObj.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

        try {
            HttpResponse httpResponseObj = httpClientObj.execute(httpGetObj);
            // The body is read only for a status below 400; a 404 or 500 returns the initial empty
            // string. Protocol and I/O errors return null instead.
            if(httpResponseObj.getStatusLine().getStatusCode() < 400)
            {
                httpEntityObj = httpResponseObj.getEntity();
                inputStreamObj = httpEntityObj.getContent();
                inputStreamReaderObj = new InputStreamReader(inputStreamObj);
                bufferedReaderObj = new BufferedReader(inputStreamReaderObj);

                    // Each line is rejoined with "\r\n", so a body of "OK" comes back as "OK\r\n".
                    StringBuilder stringBuilderObj = new StringBuilder();
                    String sLine;
                    while((sLine = bufferedReaderObj.readLine()) != null)
                        stringBuilderObj.append(sLine + "\r\n");
                    sReturn = stringBuilderObj.toString();

            }
            if(bufferedReaderObj != null)
                bufferedReaderObj.close();
            if(inputStreamObj != null)
                inputStreamObj.close();
            if(inputStreamReaderObj != null)
                inputStreamReaderObj.close();
        } catch (ClientProtocolException e) {
            Log.e("doGetRequest", "ClientProtocolException:" + e.toString());
            return null;
        } catch (IOException e) {
            Log.e("doGetRequest", "IOException:" + e.toString());
            return null;
        } finally {
            // Shutting down the connection manager here releases the client's connections on every
            // path, including the early null returns.
            httpClientObj.getConnectionManager().shutdown();
        }
        return sReturn;
    }
}
