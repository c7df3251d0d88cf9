/*
 * Bridges Unity and Android with static methods that read package details (name, version, manifest
 * metadata, signature hash), build a device ID that persists, and fetch the install referrer.
 * Replies go back to Unity as Gson-encoded Data objects through UnitySendMessage on the object
 * NativeJavaCallbackHelper. The package and preference queries read the static unityActivity
 * context, so it must be set first; only getAndroidPackageName catches the failure and returns its
 * placeholder. The context is set either by the static initializer from
 * UnityPlayer.currentActivity or by initialize. Both paths then register a UnityBridge callback
 * that dispatches string commands sent from Unity; GetMoeAppChn, for example, answers with the
 * channel metadata value.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.BaseBundle;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class MoeGamesWrapper {
	/**
	 * Holds a Context, not necessarily an Activity. The static initializer assigns it, and each
	 * initialize call overwrites it.
	 */
	private static Context unityActivity;
	
	
	private static final String TAG = "MoeGames"; 
	/**
	 * Serves both as an incoming command name and as the Unity method that receives the channel
	 * and referrer replies.
	 */
	private static final String GetMoeAppChn = "GetMoeAppChn"; 
	
	/**
	 * These command strings are matched in the callback switch, which is case-sensitive, so Unity
	 * must send exactly this text.
	 */
	private static final String DemoMessageFromCSharp = "msgfromcsharp";
	private static final String ShowBannerAd = "ShowBannerAd";
	
	private static final String Tracer = "Tracer";

	
	/**
	 * Handles the msgfromcsharp command by posting work to the UI thread.
	 */
	public static void DemoFunction() {
		showDemoFunctionInMainThread();
	}
	/**
	 * 将数字加三后返回。
	 * @param paramInt Unity引擎传入的参数。
	 * @return 加三后的结果。
	 */
	public static int addThree(int paramInt) {
        return paramInt + 3;
    }
	
	/**
	 * 用于Java2Cs回调。我们收到Java那边的回调后，可以用这个来把结果发回
	 * @param target C#那边的回调方法名
	 * @param DataType 数据的类型
	 * @param iRet 数据的返回值
	 * @param message 消息内容
	 */
	static void forwardToUnity(String target, String DataType, int iRet, String message)
	{
		// Package-private entry point that lets code outside this class reach the private
		// four-argument sendDataToUnity.
		sendDataToUnity(target, DataType, iRet, message);
	}
	
	
	/**
	 * Packs the first 16 bytes big-endian into two longs: bytes 0–7 form the high half and bytes
	 * 8–15 the low half, so a shorter array makes the indexing throw. Masking with 0xFF stops sign
	 * extension, so byte -1 is added as 255 rather than as a long of all ones.
	 */
	private static UUID bytesToUUID(byte[] bytes) {
		long most = 0;
		long least = 0;
		
		for(int i = 0; i < 8; i++) {
			most = (most << 8) | (bytes[i] & 0xFF);
		}
		for(int i = 8; i < 16; i++) {
			least = (least << 8) | (bytes[i] & 0xFF);
		}
		return new UUID(most, least);
	}
	
	/**
	 * Hashes the UTF-8 bytes of the ID with SHA-256 and turns the first 16 of the 32 digest bytes
	 * into a UUID string, so the same input always gives the same UUID.
	 */
	private static String generateUUIDFromAndroidID(String androidID) throws NoSuchAlgorithmException {
		MessageDigest dig = MessageDigest.getInstance("SHA-256");
		byte[] digest = dig.digest(androidID.getBytes(StandardCharsets.UTF_8));
		UUID generatedUUID = bytesToUUID(digest);
		return generatedUUID.toString();
	}
	
	public static String getAndroidPackageName() {
		// Returned if the context call throws, for example when unityActivity is still null.
		String retPackageName = "com.hongmoe.*";
		try {
			retPackageName = unityActivity.getPackageName();
		}catch (Exception e) {
			Log.e(TAG, "getAndroidPackageName - exception");
		}
		return retPackageName;
	}
	
	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	//读取AndroidManifest.xml中的meta标记
	public static String getMetaDataValue(String metaName) {
		// Returned when the manifest has no metadata bundle, the key is absent, or the package
		// lookup fails.
		String retValue = "CC_ANDROID_ORIG";
		String packageName = unityActivity.getPackageName();
		try {
			PackageManager packageManager = unityActivity.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			BaseBundle bundle = applicationInfo.metaData;
			if (null != bundle) {
				// Falls back to retValue when the key is missing or its value is not a String.
				retValue = bundle.getString(metaName, retValue);
			}
		}catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getMetaDataValue - error");
		}
		return retValue;
	}
	
	//此方法读取版本号
	public static String getVersionName() {
		// Kept only when the lookup throws; a package whose versionName is null makes the method
		// return null.
		String myversion = "1.0";
		try {
			PackageInfo info = unityActivity.getPackageManager().getPackageInfo(unityActivity.getPackageName(), 0);
			myversion = info.versionName;        //获取版本号
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed to get versionName", e);
		}
		
		return myversion;
	}
	
	public static String getVersionCode() {
		try {
			PackageInfo info = unityActivity.getPackageManager().getPackageInfo(unityActivity.getPackageName(), 0);
			// getLongVersionCode exists from API 28 (P); older releases read the int versionCode
			// field, which is widened to long.
			long versionCode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? info.getLongVersionCode() : info.versionCode;
			return String.valueOf(versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed to get build number", e);
			return "0";  // 返回默认值
		}
	}
	
	
	/**
	 * Returns an empty string when metadata is missing, the value is empty, or the lookup fails.
	 * Only a bundle that lacks the key or holds an empty value logs the error below.
	 */
	public static String getMoeAppChannel() {
		try {
			ApplicationInfo appInfo = unityActivity.getPackageManager().getApplicationInfo(unityActivity.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null && appInfo.metaData != null) {
				String moeAppChannel = appInfo.metaData.getString("CP_CHN");
				if (moeAppChannel != null && !moeAppChannel.isEmpty()) {
					return moeAppChannel;
				}
				Log.e(TAG, "MetaData 'CP_CHN' not found or empty");
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed to get MoeAppChannel", e);
		}
		return "";
	}
	
	
	/**
	 * Uses only the first signer returned for GET_SIGNATURES, Base64-encodes its bytes without
	 * line breaks, and returns String.hashCode of that text. It returns -1 when there is no
	 * signature or the lookup fails.
	 */
	public static int getPackageSignatureHashCode() {
		try {
			PackageInfo info = unityActivity.getPackageManager().getPackageInfo(unityActivity.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;
			if (signatures != null && signatures.length > 0) {
				Signature signature = signatures[0];
				// 签名的Base64字符串的哈希值
				return Base64.encodeToString(signature.toByteArray(), Base64.NO_WRAP).hashCode();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package not found: " + e.getMessage(), e);
		}
		
		return -1;
	}
	
	
	/**
	 * Order: a stored valid UUID, then the advertising ID, then a hash of ANDROID_ID, then a
	 * random UUID. Whichever is chosen is stored, so later calls return the same ID.
	 */
	public static String getPersistentUUID()
	{
		final String PREFS_NAME = "MoeGamesPrefs";
		final String PREFS_UUID_KEY = "PersistentUUID";
		String persistentId = null;
		
		// MODE_PRIVATE preferences belong to this app, so the stored ID survives restarts until
		// the app data is cleared.
		SharedPreferences prefs = unityActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String storedUUID = prefs.getString(PREFS_UUID_KEY, null);
        
        // 如果已存在有效的 UUID，直接返回
        if (storedUUID != null && isValidUUID(storedUUID)) {
            Log.i(TAG, "Returning stored UUID: " + storedUUID);
            return storedUUID;
        }
        
        // Read before the ad-ID attempt, but used only when no advertising ID is accepted.
        String androidID = Settings.Secure.getString(unityActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        
        
		// 尝试获取广告ID, 广告ID有可能因为用户设置而获得全零，这种情况下不使用全零的广告id
		AdvertisingIdClient.Info adInfo = null;
		try {
			// This call throws when made on the main thread; the catch below then logs and leaves
			// the ANDROID_ID path to supply the ID.
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(unityActivity);
			if (adInfo != null && !adInfo.isLimitAdTrackingEnabled()) {
                String adID = adInfo.getId();
                // Both the dashed all-zero form and any string made only of zeros count as
                // unusable.
                if (!"00000000-0000-0000-0000-000000000000".equals(adID) && !adID.matches("0+")) {
					Log.i(TAG, "Returning Advertising ID");
					persistentId = adID;
				}
			}
		}catch (Exception e){
			Log.e(TAG, "Error retrieving advertising ID", e);
		}
        
        
		// 广告id不可用的情况下，使用androidID
		if (persistentId == null && androidID != null && !androidID.isEmpty()) {
			try {
				persistentId = generateUUIDFromAndroidID(androidID);
				Log.i(TAG, "Generated UUID from Android ID: " + persistentId);
			} catch (NoSuchAlgorithmException e){
				Log.e(TAG, "SHA-256 algorithm not found, falling back to random UUID", e);
				persistentId = null;
			}
		}
		
		// 上面两个id都不可用之后只能生成随机uuid
		if(persistentId == null) {
			persistentId = UUID.randomUUID().toString();
			Log.i(TAG, "Generated random UUID: " + persistentId);
		}
        
        // 保存生成的 UUID
        prefs.edit().putString(PREFS_UUID_KEY, persistentId).apply();
        Log.i(TAG, "Stored new UUID: " + persistentId);
		return persistentId;
	}
	
	/**
	 * Accepts anything UUID.fromString parses, so a stored advertising ID or hashed ID in UUID
	 * form is reused on later calls.
	 */
	private static boolean isValidUUID(String uuid) {
		try {
			UUID.fromString(uuid);
			return true;
		}catch (IllegalArgumentException e){
			return false;
		}
	}
	
	
	
	/**
	 * Sends a reply with the fixed code 200 and message "-". The JSON carries the fields type,
	 * code and message, and goes to the method named TargetObject on the Unity object
	 * NativeJavaCallbackHelper.
	 */
	private static void sendDataToUnity(String TargetObject, String DataType)
	{
		Data data = new Data();
		data.type = DataType;
		data.message = "-";
		data.code = 200;
		
		Gson gson = new Gson();
		String ret = gson.toJson(data);
		
		Log.i(TAG, "UnityBridge sendDataToUnity type=" + DataType + ",ret=" + ret);
		UnityPlayer.UnitySendMessage("NativeJavaCallbackHelper", TargetObject, ret);
	}
	
	/**
	 * By default Gson leaves out null fields, so a null type or message is simply absent from the
	 * JSON rather than sent as null.
	 */
	private static void sendDataToUnity(String TargetObject, String DataType, int iRet, String message)
	{
		Data data = new Data();
		data.type = DataType;
		data.code = iRet;
		data.message = message;
		
		Gson gson = new Gson();
		String ret = gson.toJson(data);
		
		Log.i(TAG, "sendDataToUnity type=" + DataType + ", ret=" + ret + ", message=" + message);
		UnityPlayer.UnitySendMessage("NativeJavaCallbackHelper", TargetObject, ret);
	}
	
	
	/**
	 * Connects to the Play Install Referrer service asynchronously, so the listener runs later.
	 * Only the OK branch replies to Unity, and it then ends the connection in finally.
	 * FEATURE_NOT_SUPPORTED and SERVICE_UNAVAILABLE send nothing back.
	 */
	public static void getInstallReferrer() {
		
		
		InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(unityActivity).build();
		referrerClient.startConnection(new InstallReferrerStateListener() {
			@Override
			public void onInstallReferrerSetupFinished(int responseCode) {
				switch (responseCode) {
				case InstallReferrerResponse.OK:
					// Connection established.
					try {
						ReferrerDetails response = referrerClient.getInstallReferrer();
						String referrerUrl = response.getInstallReferrer();
						
						
						// Unity receives the referrer as the type, with code 200, through GetMoeAppChn.
						UnityPlayer.currentActivity.runOnUiThread(() -> forwardToUnity(GetMoeAppChn, referrerUrl, 200, "-"));

						
					}catch(Exception e) {
						Log.e(TAG, "getInstallReferrer - error", e);
						// This failure reply is sent from the listener's thread directly, not
						// posted to the UI thread like the success reply.
						forwardToUnity(GetMoeAppChn, "MoeChnFailed", 0, "");
					}finally {
						// Runs after either reply, so the client is released whether the referrer
						// was read or the read failed.
						referrerClient.endConnection();
					}
					
					break;
				case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
					// API not available on the current Play Store app.
					break;
				case InstallReferrerResponse.SERVICE_UNAVAILABLE:
					// Connection couldn't be established.
					break;
				}
			}
			@Override
			public void onInstallReferrerServiceDisconnected() {
				// Try to restart the connection on the next request to
				// Google Play by calling the	startConnection() method
			}
		});
	}
	
	/**
	 * Uses UnityPlayer.currentActivity directly instead of unityActivity, and posts a Runnable
	 * whose body is empty.
	 */
	public static void showDemoFunctionInMainThread() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	
	
	/**
	 * Payload that Gson serializes for every reply to Unity; the field names become the JSON keys
	 * type, code and message.
	 */
	private static class Data
	{
		String type;
		int code;
		String message;
	}
    
	/**
	 * Target for Gson parsing of the Tracer command's JSON argument; the keys action, param1 and
	 * param2 map to fields by name.
	 */
	private static class TracerData {
    	String action;
    	String param1;
    	String param2;
	}

	/**
	 * UnityBridge keeps a single callback, so each call replaces the previous handler instead of
	 * adding another.
	 */
	private static void initMoeGamesWrapper() {
		Log.i(TAG, "MoeGamesWrapper initMoeGamesWapper");
		
		// 初始化数据回调
		UnityBridge.setCallback(new UnityBridge.ICallback() {
			@Override
			public void onJavaSide(String command, String argument) {
				Log.i(TAG, "MoeGamesWrapper initMoeGamesWapper command= " + command + " argument= " + argument);
				//接收脚本传过来的一些信息
				switch (command) {
					case DemoMessageFromCSharp:
						DemoFunction();
						break;
					case GetMoeAppChn:
						String chn = getMoeAppChannel();
						// Replies with the channel in the type field and code 200; an empty string
						// arrives when no channel is set.
						sendDataToUnity(GetMoeAppChn, chn);
						break;
					case Tracer:
						Gson gson = new Gson();
						// Malformed JSON makes fromJson throw JsonSyntaxException out of the
						// callback.
						TracerData data = gson.fromJson(argument, TracerData.class);
						break;
					
					case ShowBannerAd:
						break;

					default:
						Log.w(TAG, "Unknown script command: " + command);
						break;
				}
			}
		});
	}
	
    /**
     * Call this before the query methods when the class may load before
     * UnityPlayer.currentActivity is set.
     */
    public static void initialize(Context context) {
    	Log.i(TAG, "MoeGamesWrapper init");
    	unityActivity = context;
    	
    	initMoeGamesWrapper();
    }
    
    static {
    	// Runs once, on the first use of the class. It initializes only if a Unity activity
    	// already exists; otherwise it logs and leaves setup to initialize.
    	try {
    		
    		
    		if (UnityPlayer.currentActivity != null) {
                Log.i(TAG, "MoeGamesWrapper: Automatically initializing...");
        		unityActivity = UnityPlayer.currentActivity;
    			initMoeGamesWrapper();
    			
            } else {
                Log.e(TAG, "MoeGamesWrapper: UnityPlayer.currentActivity is null!");
            }
    	} catch (Exception e) {
        	Log.e(TAG, "MoeGamesWrapper: Initialization failed", e);
    	}
   	}
}
