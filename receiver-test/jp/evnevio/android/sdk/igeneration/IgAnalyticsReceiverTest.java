package jp.evnevio.android.sdk.igeneration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.URLEncoder;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import stubs.ConversionServer;

@RunWith(RobolectricTestRunner.class)
public class IgAnalyticsReceiverTest {

    /** MD5 of the ANDROID_ID "abc123" */
    private static final String MD5_OF_ANDROID_ID = "e99a18c428cb38d5f260853678922e03";

    private ConversionServer server;
    private Application context;

    @Before
    public void setUp() throws Exception {
        server = new ConversionServer();
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        Bundle metaData = new Bundle();
        metaData.putInt("I_GENERATION_USER_APPLICATION_ID", 1234);
        setMetaData(metaData);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void installReferrerFromIHeartsSendsTheConversion() throws Exception {
        sendInstallReferrer("utm_source=i-hearts&ig_session=session1");

        // next returns null after the timeout, so a request that never arrives fails at the get
        // call below with a NullPointerException.
        Map<String, String> conversion = server.next(10);
        // c carries the int meta-data 1234 as text, and a carries the ig_session value from the
        // referrer.
        assertEquals("1234", conversion.get("c"));
        assertEquals("session1", conversion.get("a"));
        // u keeps its "+" separators, because the server's query map does not turn "+" into
        // spaces.
        assertEquals("blank+blank+" + MD5_OF_ANDROID_ID, conversion.get("u"));
        assertEquals("a", conversion.get("sp"));
    }

    @Test
    public void referrerFromAnotherSourceSendsNothing() throws Exception {
        // This referrer must send nothing. If it did, its conversion would be queued first and
        // next would return "other" instead of "good".
        sendInstallReferrer("utm_source=google&ig_session=other");
        sendInstallReferrer("utm_source=i-hearts&ig_session=good");

        assertEquals("good", server.next(10).get("a"));
    }

    @Test
    public void appIdGivenAsAStringGoesOutAsThatString() throws Exception {
        Bundle metaData = new Bundle();
        // The whole Bundle set in setUp is replaced, so only the string id remains and it is sent
        // unchanged as c.
        metaData.putString("I_GENERATION_USER_APPLICATION_ID", "app1234");
        setMetaData(metaData);

        sendInstallReferrer("utm_source=i-hearts&ig_session=session1");

        assertEquals("app1234", server.next(10).get("c"));
    }

    @Test
    public void deviceIdAndSimSerialGoOutHashedWithReadPhoneState() throws Exception {
        // Same permission and telephony values as the SDK test, so u must match the same
        // three-part identifier.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager telephony = shadowOf(context.getSystemService(TelephonyManager.class));
        telephony.setDeviceId("356938035643809");
        telephony.setSimSerialNumber("89811000000000000001");

        sendInstallReferrer("utm_source=i-hearts&ig_session=session1");

        assertEquals("af2d48f2495881aed1737bb21017f9b6+84da5946369aaf2bd3ca4ac7bb17ef9a+" + MD5_OF_ANDROID_ID,
                server.next(10).get("u"));
    }

    /** The meta-data that the app including the SDK gives in its manifest */
    private void setMetaData(Bundle metaData) {
        // Replaces the meta-data Bundle as a whole rather than merging it with the one already
        // set.
        shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
    }

    /** Google Play's broadcast after an install, as Android delivers it to the receiver of the manifest */
    private void sendInstallReferrer(String referrer) throws Exception {
        // Encoded once as in the delivered extra: "utm_source=i-hearts&ig_session=session1"
        // becomes "utm_source%3Di-hearts%26ig_session%3Dsession1".
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", URLEncoder.encode(referrer, "UTF-8")));
        // sendBroadcast only queues delivery, so idling the main looper runs the receiver before
        // the test starts waiting on the server.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
