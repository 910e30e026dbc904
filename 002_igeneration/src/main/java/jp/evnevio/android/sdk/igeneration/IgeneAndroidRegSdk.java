/*
 * Builds the same "device+serial+androidId" identifier as the receiver, hashing each real value
 * with MD5, for a caller that holds an Activity. It also reads the app ID from manifest meta-data
 * as an int. Neither method sends anything.
 */
package jp.evnevio.android.sdk.igeneration;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.NoSuchAlgorithmException;

import jp.evnevio.android.sdk.igeneration.util.MD5;

/** アプリを識別する暗号化ID生成 クラス **/
public class IgeneAndroidRegSdk {

    /**
     * アプリを識別する暗号化IDを生成
     * @param activity アクティビティ
     * @return String
     */
    public static String IgeneAndroidRegSdkMain(Activity activity) {

        //簡易個体識別用
        String tDevice = "blank";
        String tSerial = "blank";

        //READ_PHONE_STATEパーミッション有無チェック
        int readPhoneState = activity.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);// パーミッションチェック

        Log.v("igenerationSdkTag", "readPhoneState:" + readPhoneState);
        if (readPhoneState == PackageManager.PERMISSION_GRANTED) {
            //携帯情報の取得
            TelephonyManager telMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            tDevice = telMgr.getDeviceId();
            tSerial = telMgr.getSimSerialNumber();
        }

            //ANDROID_IDの取得
            String tAndroidId = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Only null is replaced by "blank"; an empty ANDROID_ID is not equal to "blank", so it
            // goes on to hashing.
            if (tAndroidId == null) {
                tAndroidId = "blank";
            }

        //Android 個体識別ID暗号化
        try {
            if (!tAndroidId.equals("blank")) {
                tAndroidId = MD5.crypt(tAndroidId);
            }
            //端末IDとSIMシリアルも暗号化
            if (tDevice != null && !tDevice.equals("blank")) {
                tDevice = MD5.crypt(tDevice);
            }
            if (tSerial != null && !tSerial.equals("blank")) {
                tSerial = MD5.crypt(tSerial);
            }
        } catch (NoSuchAlgorithmException e) {
            // After logging, the method still returns a result, and any value not yet hashed when
            // MD5 failed is joined as read.
            Log.d("IgeneAndroidRegSdkTag", "NoSuchAlgorithmException tAndroidId:" + tAndroidId);

        }

        //識別情報を結合
        String deviceId = tDevice + "+" + tSerial + "+" + tAndroidId;

        // For example, with READ_PHONE_STATE denied, the result is "blank+blank+" followed by the
        // ANDROID_ID hash.
        return deviceId;
    }

    /**
     * AndroidManifest.xmlからアプリIDを取得
     * @param activity アクティビティ
     * @return int
     */
    public static int getAppIdInfo(Activity activity) {
        //アプリID
        int tAppId = 0;

        //MetaData取得
        PackageManager myPackageManager = activity.getPackageManager();
        ApplicationInfo myAppInfo = null;
        try {
            myAppInfo = myPackageManager.getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            // The result stays 0 when the package is not found, there is no meta-data, the key is
            // missing, or the key holds a string rather than an int, because Bundle.getInt
            // defaults to 0.
            if (myAppInfo.metaData != null) {
                tAppId =  myAppInfo.metaData.getInt("I_GENERATION_USER_APPLICATION_ID");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("IgeneAndroidRegSdkTag", "NameNotFoundException tAppId:" + tAppId);
        }
        return tAppId;
    }

}
