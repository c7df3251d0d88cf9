package com.dravorio.moelib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Bridge methods that Unity calls on an instance. UnityPlayer is reached only through reflection,
 * so this class compiles without Unity classes on the classpath.
 */
public class Unity2Android {
	
	private Activity _unityActivity;
	
	private Context context;
	/**
	 * Reads UnityPlayer.currentActivity by reflection. On any reflection failure the message is
	 * printed and the previously stored context, possibly null, is returned.
	 */
	private Context getContext() {
		if (_unityActivity == null) {
			try {
				// 使用反射获取 UnityPlayer 的 currentActivity 字段
				Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
				// currentActivity is static, so the object passed to get() below is ignored.
				Field currentActivityField = unityPlayerClass.getDeclaredField("currentActivity");
				// 获取字段的值
				Activity activity = (Activity) currentActivityField.get(unityPlayerClass);
				this.context = activity;
			} catch (ClassNotFoundException e) {
				System.out.println(e.getMessage());
			} catch (IllegalAccessException e) {
				System.out.println(e.getMessage());
			} catch (NoSuchFieldException e) {
				System.out.println(e.getMessage());
			}
		}
		return this.context;
	}
	
	/**
	 * 这个方法是用来将数字加三后返回的，是专门提供给Unity引擎调用的。
	 * @param  paramInt Unity引擎传入的参数。
	 * @return Unity引擎需要的结果。
	 */
	public int addThree(int paramInt) {
		// Plain int addition that wraps on overflow: addThree(4) is 7, and Integer.MAX_VALUE + 3
		// is Integer.MIN_VALUE + 2.
		return paramInt + 3;
	}
	
	// 使用原生Android代码中的字符串参数向Unity引擎返回字符串，提供给Unity引擎调用
	public String GetClipboardContent(){
		return readFromClipboard();
	}
	
	// 回调原生Android代码中的函数，让原生Android代码中的函数向Unity引擎回传参
	// objectName：Unity引擎中的游戏对象名称
	// methodName：Unity引擎中的游戏对象中的方法名称
	// message：传给Unity引擎中的参数，字符串类型
    boolean callUnity(String objectName, String methodName, String message) {
        // Every reflection failure is reported only as false, including an exception thrown inside
        // UnitySendMessage itself.
        try {
	   // 取得 UnityPlayer 类
            Class<?> playerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Class<?>[] params = new Class<?>[3];
            params[0] = String.class;
            params[1] = String.class;
            params[2] = String.class;
            // The lookup needs exactly three String parameters in this order, or getMethod throws
            // NoSuchMethodException.
            Method m = playerClass.getMethod("UnitySendMessage", params);
            Object[] args = new Object[3];
            args[0] = objectName;
            args[1] = methodName;
            args[2] = message;
            // UnitySendMessage is static, so the receiver argument is ignored.
            m.invoke(playerClass, args);
            return true;
        }
        catch (ClassNotFoundException e) {
        }
        catch (NoSuchMethodException e) {
        }
        catch (IllegalAccessException e) {
        }
        catch (InvocationTargetException e){
        }
        return false;
    }
	
	
	
	/**
	 * 从剪切板里提取出文本
	 * @param item Item.
	 * @return Text of the item.
	 */
	@SuppressLint("NewApi")
	public CharSequence coerceToText(Context context, ClipData.Item item) {
		// If this Item has an explicit textual value, simply return that.
		CharSequence text = item.getText();
		// Preference order is text, then URI, then Intent, then the empty string, so every path
		// returns non-null.
		if (text != null) {
			return text;
		}

		// If this Item has a URI value, try using that.
		Uri uri = item.getUri();
		if (uri != null) {
			// First see if the URI can be opened as a plain text stream
			// (of any sub-type).  If so, this is the best textual
			// representation for it.
			FileInputStream stream = null;
			try {
				// Ask for a stream of the desired type.
				AssetFileDescriptor descr = context.getContentResolver()
						.openTypedAssetFileDescriptor(uri, "text/*", null);
				stream = descr.createInputStream();
				InputStreamReader reader = new InputStreamReader(stream,
						"UTF-8");

				// Got it...  copy the stream into a local string and return it.
				StringBuilder builder = new StringBuilder(128);
				char[] buffer = new char[8192];
				int len;
				// read returns -1 at end of stream; up to 8192 chars are copied per pass.
				while ((len = reader.read(buffer)) > 0) {
					builder.append(buffer, 0, len);
				}
				return builder.toString();

			} catch (FileNotFoundException e) {
				// Unable to open content URI as text...  not really an
				// error, just something to ignore.

			} catch (IOException e) {
				// Something bad has happened.
				Log.w("ClippedData", "Failure loading text", e);
				// On a read failure the exception's text itself is returned as the clipboard
				// content.
				return e.toString();

			} finally {
				// Runs on every path, including the early returns inside the try.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}

			// If we couldn't open the URI as a stream, then the URI itself
			// probably serves fairly well as a textual representation.
			return uri.toString();
		}

		// Finally, if all we have is an Intent, then we can just turn that
		// into text.  Not the most user-friendly thing, but it's something.
		Intent intent = item.getIntent();
		if (intent != null) {
			return intent.toUri(Intent.URI_INTENT_SCHEME);
		}

		// Shouldn't get here, but just in case...
		return "";
	}
	
	/**
	 * 从剪切板里面取字符串
	 *
	 * @return 剪切板中的文本,没有内容时为空字符串
	 */
	@SuppressLint("NewApi")
	public String readFromClipboard() {
		// 取得系统剪切板管理器
		ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		
		ClipData clip = cmb.getPrimaryClip();
		// getPrimaryClip is null when the clipboard is empty, which gives "". Only the first item
		// of a clip is read.
		if (clip != null) {
			ClipData.Item item = clip.getItemAt(0);
			CharSequence text = coerceToText(getActivity(), item);
			
			// coerceToText never returns null, so toString cannot hit null here.
			return text.toString();
		}else {
			return "";
		}
	}
	
	/**
	 * 复制文本到粘帖板.
	 *
	 * @param toClipboard
	 *            要复制的文本
	 * @return 是否成功.
	 */
	@SuppressLint("NewApi")
	public boolean copyToClipboard(Context context, String toClipboard) {
		try {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			// The R.string.message resource only labels the clip; the copied content is
			// toClipboard. Any failure returns false.
			ClipData clip = ClipData.newPlainText(context.getResources().getString(R.string.message), toClipboard);
			clipboard.setPrimaryClip(clip);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	
	
	/**
	 * The Activity is cached after the first successful lookup. A failed lookup leaves null and is
	 * retried on the next call.
	 */
	Activity getActivity() {
        if (_unityActivity == null) {
            try {
                Class<?> playerClass = Class.forName("com.unity3d.player.UnityPlayer");
                Field actField = playerClass.getDeclaredField("currentActivity");
                _unityActivity = (Activity) actField.get(playerClass);
            }
            catch (ClassNotFoundException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (NoSuchFieldException e){
               
            }
            
        }
        return _unityActivity;
    }
	
	public String getChannel(){
		 try {
			 // Reads the CP_CHN manifest meta-data. A missing or empty value or a failed lookup
			 // gives "".
			 ApplicationInfo appInfo = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
			 if ((appInfo != null) && (appInfo.metaData != null)) {
		            String metaData = appInfo.metaData.getString("CP_CHN");
		            if (metaData != null && !metaData.isEmpty()) {
		                return metaData;
		            }
		        }
		    } catch (PackageManager.NameNotFoundException e) {
		        e.printStackTrace();
		    }

			return "";
	}

}
