/*
 * Exercises MoeGamesWrapper and UnityBridge under Robolectric, after each test hands a set-up
 * CCFGameActivity to MoeGamesWrapper.initialize. Answers meant for the game arrive as messages to
 * the object named by CALLBACK, read back through unityMessages(), while dispatch problems appear
 * only as log lines under a tag. Package facts are changed in place through ShadowPackageManager's
 * mutable PackageInfo, so a later wrapper call sees a metadata or signature change made mid-test.
 * A shadow supplies the advertising id, and a registered binder supplies the install referrer.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import com.dravorio.cakecrush.push.CCFGameActivity;
import com.dravorio.cakecrush.push.PushTestSupport;
import com.dravorio.moelib.Unity2Android;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.UUID;

/** The Unity bridge jobs, called the way the game's C# scripts call them. */
public class MoeGamesWrapperTest extends PushTestSupport {
    /**
     * The object name with a trailing dot, so a method name and its argument list can follow, as
     * in "NativeJavaCallbackHelper.GetMoeAppChn(...)".
     */
    private static final String CALLBACK = "NativeJavaCallbackHelper.";

    @Before
    public void startGame() {
        Activity game = Robolectric.buildActivity(CCFGameActivity.class).setup().get();
        // The wrapper receives the activity before any test calls it.
        MoeGamesWrapper.initialize(game);
    }

    private PackageInfo ownPackage() {
        // The package manager's own record, not a copy, so edits here show in later lookups.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    private void setChannel(String channel) {
        // Replaces all metadata with a bundle that holds only CP_CHN.
        Bundle metaData = new Bundle();
        metaData.putString("CP_CHN", channel);
        ownPackage().applicationInfo.metaData = metaData;
    }

    @Test
    public void scriptCommandsAreDispatched() {
        // With an empty payload, GetMoeAppChn answers at once with JSON carrying the channel as
        // type, code 200 and message "-".
        UnityBridge.onJavaSide("GetMoeAppChn", "");
        assertEquals(CALLBACK + "GetMoeAppChn({\"type\":\"CC_ANDROID_ORIG\",\"code\":200,\"message\":\"-\"})",
                unityMessages().get(0));

        // These three commands get no assertion. Only the unknown "Spin" is checked, and it is
        // logged under MoeGames with its name.
        UnityBridge.onJavaSide("Tracer", "{\"action\":\"level_start\",\"param1\":\"3\"}");
        UnityBridge.onJavaSide("msgfromcsharp", "hi");
        UnityBridge.onJavaSide("ShowBannerAd", "");
        UnityBridge.onJavaSide("Spin", "");
        assertEquals("Unknown script command: Spin", last("MoeGames"));

        // With no callback set, dispatch logs under UnityBridge and sends nothing, so the message
        // count stays at 1.
        UnityBridge.setCallback(null);
        UnityBridge.onJavaSide("GetMoeAppChn", "");
        assertEquals("onScript Callback not set.", last("UnityBridge"));
        assertEquals(1, unityMessages().size());
    }

    private static String last(String tag) {
        // Returns the newest message for the tag and throws if the tag has logged nothing.
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void appAndDeviceInfoComeFromThePackage() {
        assertEquals("com.dravorio.cakecrush", MoeGamesWrapper.getAndroidPackageName());
        assertEquals(Build.MODEL, MoeGamesWrapper.getDeviceModel());
        assertEquals("4.1.20", MoeGamesWrapper.getVersionName());
        // The version code comes back as a string, not a number.
        assertEquals("2024010111", MoeGamesWrapper.getVersionCode());
        // All three channel readers agree, and each reports CC_ANDROID_ORIG from the default
        // metadata.
        assertEquals("CC_ANDROID_ORIG", MoeGamesWrapper.getMetaDataValue("CP_CHN"));
        assertEquals("CC_ANDROID_ORIG", MoeGamesWrapper.getMoeAppChannel());
        assertEquals("CC_ANDROID_ORIG", new Unity2Android().getChannel());

        // After the change, all three report "huawei_cn", so none of them keeps the value read at
        // initialize.
        setChannel("huawei_cn");
        assertEquals("huawei_cn", MoeGamesWrapper.getMetaDataValue("CP_CHN"));
        assertEquals("huawei_cn", MoeGamesWrapper.getMoeAppChannel());
        assertEquals("huawei_cn", new Unity2Android().getChannel());

        // A package without signatures yields -1.
        assertEquals(-1, MoeGamesWrapper.getPackageSignatureHashCode());
        Signature signature = new Signature(new byte[] {1, 2, 3, 4});
        ownPackage().signatures = new Signature[] {signature};
        // With one signature, the result is String.hashCode of the NO_WRAP Base64 text of its
        // bytes {1,2,3,4}.
        assertEquals(Base64.encodeToString(new byte[] {1, 2, 3, 4}, Base64.NO_WRAP).hashCode(),
                MoeGamesWrapper.getPackageSignatureHashCode());
    }

    /** Google Play services' answer, which this machine lacks; null when it has no id. */
    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdvertisingIdClient {
        /**
         * Set by the test; while null, getAdvertisingIdInfo returns null, the case with no
         * advertising id.
         */
        static AdvertisingIdClient.Info info;

        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return info;
        }
    }

    /**
     * instrumentedPackages lets Robolectric apply the shadow to a class outside the Android
     * framework.
     */
    @Test
    @Config(shadows = ShadowAdvertisingIdClient.class,
            instrumentedPackages = "com.google.android.gms.ads.identifier")
    public void persistentIdIsStoredThenHashedFromAndroidIdThenRandom() {
        // The preference file and the "PersistentUUID" key are where the wrapper keeps the id
        // between calls.
        android.content.SharedPreferences prefs =
                app.getSharedPreferences("MoeGamesPrefs", Context.MODE_PRIVATE);
        // The advertising id is kept, so limiting ad tracking later does not change the id.
        String adId = "38400000-8cf0-11bd-b23e-10b96e40000d";
        ShadowAdvertisingIdClient.info = new AdvertisingIdClient.Info(adId, false);
        assertEquals(adId, MoeGamesWrapper.getPersistentUUID());
        // The second argument of Info is the limit-ad-tracking flag, now true.
        ShadowAdvertisingIdClient.info = new AdvertisingIdClient.Info(adId, true);
        assertEquals(adId, MoeGamesWrapper.getPersistentUUID());
        // From here on there is no advertising id, so stored or derived ids take over.
        ShadowAdvertisingIdClient.info = null;

        String stored = "123e4567-e89b-12d3-a456-426614174000";
        // A well-formed stored UUID is returned unchanged.
        prefs.edit().putString("PersistentUUID", stored).commit();
        assertEquals(stored, MoeGamesWrapper.getPersistentUUID());

        // No advertising id: the id is hashed from ANDROID_ID, so it comes back the same.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // "not-a-uuid" is not accepted as stored. An id derived from ANDROID_ID replaces it and is
        // written back.
        prefs.edit().putString("PersistentUUID", "not-a-uuid").commit();
        String hashed = MoeGamesWrapper.getPersistentUUID();
        assertEquals(hashed, prefs.getString("PersistentUUID", ""));
        prefs.edit().clear().commit();
        assertEquals(hashed, MoeGamesWrapper.getPersistentUUID());

        // With an empty ANDROID_ID, a random UUID is made instead. It differs from the hashed one,
        // round-trips through UUID.fromString, and is stored, so the next call returns it again.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        prefs.edit().clear().commit();
        String random = MoeGamesWrapper.getPersistentUUID();
        assertNotEquals(hashed, random);
        assertEquals(random, UUID.fromString(random).toString());
        assertEquals(random, MoeGamesWrapper.getPersistentUUID());
    }

    @Test
    public void installReferrerAnswersUnityOnGetMoeAppChn() {
        // Installs a "com.android.vending" package at version code 90,000,000 with the referrer
        // service and its bind-action filter, so the wrapper's bind request resolves.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.setLongVersionCode(90_000_000L);
        pm.installPackage(store);
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Binding to that component hands back this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", "utm_source=store");
                        details.putLong("referrer_click_timestamp_seconds", 1L);
                        details.putLong("install_begin_timestamp_seconds", 2L);
                        details.putBoolean("google_play_instant", false);
                        return details;
                    }
                });

        MoeGamesWrapper.getInstallReferrer();
        assertEquals(CALLBACK + "GetMoeAppChn({\"type\":\"utm_source\\u003dstore\",\"code\":200,\"message\":\"-\"})",
                unityMessages().get(0));
    }

    @Test
    public void sendToUnityReachesUnitySendMessage() {
        UnityBridge.sendToUnity("Shop", "OnPrice", "1.99");
        // sendToUnity produces the same gameObject.method(message) text that
        // UnityPlayer.UnitySendMessage logs.
        assertEquals("Shop.OnPrice(1.99)", unityMessages().get(0));
        assertEquals(7, MoeGamesWrapper.addThree(4));
    }
}
