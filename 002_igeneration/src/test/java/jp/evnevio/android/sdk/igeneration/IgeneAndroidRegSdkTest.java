/*
 * Runs IgeneAndroidRegSdk under Robolectric against a freshly built Activity whose ANDROID_ID is
 * fixed to "abc123" before each test. Two tests check the three-part, "+"-joined identifier
 * returned by IgeneAndroidRegSdkMain, with and without READ_PHONE_STATE. The third test checks
 * that getAppIdInfo reads the app id from meta-data injected into the package info.
 */
package jp.evnevio.android.sdk.igeneration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class IgeneAndroidRegSdkTest {

    /** MD5 of the ANDROID_ID "abc123" */
    private static final String MD5_OF_ANDROID_ID = "e99a18c428cb38d5f260853678922e03";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fixed ANDROID_ID keeps the third part of every expected identifier equal to
        // MD5_OF_ANDROID_ID.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
    }

    @Test
    public void deviceIdIsBlanksAndMd5OfAndroidIdWithoutReadPhoneState() {
        // The permission is not granted here, so the first two parts are the literal "blank" and
        // only the ANDROID_ID part is hashed.
        assertEquals("blank+blank+" + MD5_OF_ANDROID_ID, IgeneAndroidRegSdk.IgeneAndroidRegSdkMain(activity));
    }

    @Test
    public void deviceIdStartsWithMd5OfDeviceIdAndSimSerialWithReadPhoneState() {
        // Granting the permission is what replaces the two blanks, and the device id and SIM
        // serial are set on the activity's TelephonyManager shadow.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
        telephony.setDeviceId("356938035643809");
        telephony.setSimSerialNumber("89811000000000000001");

        assertEquals("af2d48f2495881aed1737bb21017f9b6+84da5946369aaf2bd3ca4ac7bb17ef9a+" + MD5_OF_ANDROID_ID,
                IgeneAndroidRegSdk.IgeneAndroidRegSdkMain(activity));
    }

    @Test
    public void appIdComesFromTheManifestMetaData() {
        Bundle metaData = new Bundle();
        metaData.putInt("I_GENERATION_USER_APPLICATION_ID", 1234);
        // Writes straight into the package info served by the PackageManager shadow, so the value
        // reads as if the manifest declared it.
        shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;

        assertEquals(1234, IgeneAndroidRegSdk.getAppIdInfo(activity));
    }
}
