/*
 * Collects density conversions, forwarding of lifecycle and event calls to MobileStat, date
 * reformatting, and the Weibo and QQ sign-in flows. Weibo sign-in first tries to bind the
 * installed Weibo app's SSO service and launch its login screen. If that fails, it falls back to
 * the in-app WeiboOAuthActivity. QQ goes straight to QQOAuthActivity. Every path starts an
 * activity for a result, with request code 258 for Weibo and 259 for QQ. afterOAuth takes the
 * matching onActivityResult values and turns them into OnAuthSuccessCallback calls.
 */
package com.galdavio.ing.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.talderex.amonsul.MobileStat;
import com.sina.sso.RemoteSSO;
import com.galdavio.ing.app.QQOAuthActivity;
import com.galdavio.ing.app.WeiboOAuthActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import natalya.log.NLog;

public class Utils {
	final private static String TAG = Utils.class.getSimpleName();

	public static final SimpleDateFormat SDF1 = new SimpleDateFormat(
			"MM-dd-yyyy");
	public static final SimpleDateFormat SDF2 = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat SDF = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZ");

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 is 4.5,
		// which gives 5px.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// The same rounding in reverse: 5px at density 1.5 is 3.33, and adding 0.5 then truncating
		// gives 3dp.
		return (int) (pxValue / scale + 0.5f);
	}

	public static void onResume(Context context) {
		MobileStat.onResume(context);
	}

	public static void onPause(Context context) {
		MobileStat.onPause(context);
	}

	public static void onEvent(Context context, String event) {
		MobileStat.onEvent(context, event);
	}

	/**
	 * Converts a "yyyy-MM-dd'T'HH:mm:ssZ" time string to "MM-dd-yyyy".
	 * Returns the input unchanged if it cannot be parsed.
	 */
	public static String getDisplayTime(String time) {
		try {
			Date d = SDF.parse(time);
			time = SDF1.format(d);
		} catch (ParseException e) {
			NLog.e(TAG, e);
		}
		return time;
	}

	/**
	 * Returns the bindService result. False means the Weibo service could not be bound, and
	 * openWeiboOAuth then opens the in-app page. When true, the outcome is decided later in the
	 * connection callbacks.
	 */
	public static boolean openWeibo(final Activity activity) {

		ServiceConnection conn = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName componentName,
					IBinder iBinder) {
				Log.d("login_weibo", "ServiceConnection");
				RemoteSSO remoteSSO;
				remoteSSO = RemoteSSO.Stub.asInterface(iBinder);
				try {
					// The remote service reports which package and activity host its login screen,
					// so the intent is built explicitly from them.
					String pkgName = remoteSSO.getPackageName();
					String actName = remoteSSO.getActivityName();
					Intent intent = new Intent();
					intent.setClassName(pkgName, actName);
					intent.putExtra("appKey",
							"YOUR_WEIBO_APP_KEY");
					intent.putExtra("redirectUri",
							"http://auth.example/oauth2/callback");
					// The launch goes ahead only if the app resolving the intent is signed with
					// WEIBO_SIGNATURE. Otherwise the in-app page is used with the same request
					// code, 258.
					if (!validateAppSignatureForIntent(activity, intent)) {
						openWeiboAuthActivity(activity);
					} else {
						try {
							activity.startActivityForResult(intent,
									258);
						} catch (ActivityNotFoundException e) {
							Log.e("login_weibo", "ActivityNotFoundException", e);
							NLog.e(TAG, e);
							openWeiboAuthActivity(activity);
						}
					}
					// The connection exists only to learn these names, so it is released after
					// launching. The binding was made on the application context, so it is
					// released there too.
					activity.getApplication().unbindService(this);
				} catch (RemoteException e) {
					Log.e("login_weibo", "RemoteException", e);
					NLog.e(TAG, e);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				Log.d("login_weibo", "onServiceDisconnected");
				// If the service goes away, sign-in continues in the in-app page.
				openWeiboAuthActivity(activity);
			}
		};

		final String SERVICE_ACTION = "com.sina.weibo.remotessoservice";
		Intent intent = new Intent(SERVICE_ACTION);
		// Setting the package makes the service intent explicit, which bindService requires on
		// newer platform versions.
		intent.setPackage("com.sina.weibo");
		return activity.getApplicationContext().bindService(intent, conn,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Returns true only when the activity resolving the intent belongs to a package that has a
	 * signature whose toCharsString form equals WEIBO_SIGNATURE. An unresolvable intent or an
	 * unknown package gives false.
	 */
	private static boolean validateAppSignatureForIntent(Activity activity,
			Intent intent) {
		ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(
				intent, 0);
		if (resolveInfo == null) {
			return false;
		}

		String packageName = resolveInfo.activityInfo.packageName;
		try {
			PackageInfo packageInfo = activity.getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			for (Signature signature : packageInfo.signatures) {
				if (WEIBO_SIGNATURE.equals(signature.toCharsString())) {
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		return false;
	}

	private static void openWeiboAuthActivity(Activity activity) {
		Intent intent = new Intent(activity, WeiboOAuthActivity.class);
		activity.startActivityForResult(intent,
				258);
	}

	private static void openWeiboAuthActivity(Fragment fragment) {
		Intent intent = new Intent(fragment.getActivity(),
				WeiboOAuthActivity.class);
		fragment.startActivityForResult(intent,
				258);
	}

	public static void openWeiboOAuth(Activity activity) {
		if (!openWeibo(activity)) {
			openWeiboAuthActivity(activity);
		}
	}

	/**
	 * Unlike the Activity form, this skips the SSO attempt and always opens the in-app page.
	 */
	public static void openWeiboOAuth(Fragment fragment) {
		openWeiboAuthActivity(fragment);
	}

	public static void openQQOAuth(Activity activity) {
		Intent intent = new Intent(activity, QQOAuthActivity.class);
		activity.startActivityForResult(intent,
				259);
	}

	/**
	 * Compared against Signature.toCharsString, so it must stay in that hex character form.
	 */
	static final String WEIBO_SIGNATURE = "30820295308201fea00302010202044b4ef1bf300d06092a864886f70d010105050030818d310b300906035504061302434e3110300e060355040813074265694a696e673110300e060355040713074265694a696e67312c302a060355040a132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c7464312c302a060355040b132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c74643020170d3130303131343130323831355a180f32303630303130323130323831355a30818d310b300906035504061302434e3110300e060355040813074265694a696e673110300e060355040713074265694a696e67312c302a060355040a132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c7464312c302a060355040b132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c746430819f300d06092a864886f70d010101050003818d00308189028181009d367115bc206c86c237bb56c8e9033111889b5691f051b28d1aa8e42b66b7413657635b44786ea7e85d451a12a82a331fced99c48717922170b7fc9bc1040753c0d38b4cf2b22094b1df7c55705b0989441e75913a1a8bd2bc591aa729a1013c277c01c98cbec7da5ad7778b2fad62b85ac29ca28ced588638c98d6b7df5a130203010001300d06092a864886f70d0101050500038181000ad4b4c4dec800bd8fd2991adfd70676fce8ba9692ae50475f60ec468d1b758a665e961a3aedbece9fd4d7ce9295cd83f5f19dc441a065689d9820faedbb7c4a4c4635f5ba1293f6da4b72ed32fb8795f736a20c95cda776402099054fccefb4a1a558664ab8d637288feceba9508aa907fc1fe2b1ae5a0dec954ed831c0bea4";

	/**
	 * Returns true when the result belonged here: Weibo with RESULT_OK, or QQ with any result.
	 * Other request codes, and Weibo results that are not OK, return false. For Weibo, an error of
	 * access_denied or OAuthAccessDeniedException is only logged. Any other error that has a
	 * description is shown as a toast, such as "invalid_request:bad key". A non-empty access_token
	 * goes to onWeiboSuccess, and a missing one restarts Weibo sign-in. A null cb is allowed and
	 * receives nothing.
	 */
	public static boolean afterOAuth(Activity context, int requestCode,
			int resultCode, Intent data, OnAuthSuccessCallback cb) {
		if (requestCode == 258) {
			if (resultCode == Activity.RESULT_OK) {
				String error = data.getStringExtra("error");
				if (error == null) {
					error = data.getStringExtra("error_type");
				}
				if (error != null) {
					if (error.equals("access_denied")
							|| error.equals("OAuthAccessDeniedException")) {
						Log.d("login", "Weibo-authorize login canceled by user");
					} else {
						String error_description = data
								.getStringExtra("error_description");
						if (error_description != null) {
							error = error + ":" + error_description;
							Log.e("login", "Weibo-authorize error:" + error);
							Toast.makeText(context, error, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					String access_token = data.getStringExtra("access_token");
					String expires_in = data.getStringExtra("expires_in");
					String refresh_token = data.getStringExtra("refresh_token");
					String uid = data.getStringExtra("uid");
					if (access_token != null && !access_token.equals("")) {
						if (cb != null) {
							cb.onWeiboSuccess(access_token, expires_in,
									refresh_token, uid);
						}
					} else {
						openWeiboOAuth(context);
					}
				}
				return true;
			} else {
				// Only RESULT_CANCELED reports a cancel; other non-OK codes produce no callback.
				if (resultCode == Activity.RESULT_CANCELED) {
					if (cb != null) {
						cb.onWeiboAuthCanceled();
					}
				}
			}
		} else if (requestCode == 259) {
			if (resultCode == Activity.RESULT_OK) {
				// The "data" extra is treated as an error message. When it is present, no success
				// callback is made.
				String error = data.getStringExtra("data");
				if (error != null) {
					Log.d("login", "QQ-authorize:" + error);
				} else {
					String access_token = data.getStringExtra("access_token");
					String uid = data.getStringExtra("uid");
					if (access_token != null && !access_token.equals("")) {
						if (cb != null) {
							cb.onQQSuccess(access_token, uid);
						}
					}
				}
				return true;
			} else {
				// Any non-OK QQ result, not just RESULT_CANCELED, is reported as a cancel.
				if (cb != null) {
					cb.onQQAuthCanceled();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Receives the outcomes decoded by afterOAuth. expiresIn is passed through as the raw string
	 * extra.
	 */
	public interface OnAuthSuccessCallback {
		void onWeiboSuccess(String accessToken, String expiresIn,
				String refreshToken, String uid);

		void onWeiboAuthCanceled();

		void onQQSuccess(String accessToken, String uid);

		void onQQAuthCanceled();
	}
}
