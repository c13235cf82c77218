/*
 * Keeps the signed-in user's uid and token in static fields, mirrors them to preferences through
 * PrefUtils, and wraps each account operation in a request whose listeners report back to a
 * DTIOperateCallback. init loads the stored pair once and sets isLogin from it. Registration and
 * both login paths overwrite and persist the pair when errcode is 0, and logoutUser clears it.
 * Each request-sending method first runs DtCloudManager's init, package and null-callback checks,
 * and the account-bound ones also call checkLogin and pass mUid and mToken into the request.
 * Transport errors go through handleError, and JSON replies are parsed with Gson, where errcode 0
 * means success.
 */
package com.bradavan.dtcloud;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bradavan.dtcloud.util.PrefUtils;
import com.bradavan.dtcloud.util.StringUtil;
import com.bradavan.dtcloud.net.request.ChangePasswordRequest;
import com.bradavan.dtcloud.net.request.FeedbackRequest;
import com.bradavan.dtcloud.net.request.GetUserInfoRequest;
import com.bradavan.dtcloud.net.request.LoginRequest;
import com.bradavan.dtcloud.net.request.RegisterRequest;
import com.bradavan.dtcloud.net.request.ResetPasswordRequest;
import com.bradavan.dtcloud.net.request.SendVcodeRequest;
import com.bradavan.dtcloud.net.request.SetUserInfoRequest;
import com.bradavan.dtcloud.net.request.ThirdLoginRequest;
import com.bradavan.dtcloud.net.request.UserInfoRequest;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.bradavan.dtcloud.result.BaseResult;
import com.bradavan.dtcloud.result.LoginResult;
import com.bradavan.dtcloud.result.RegisterResult;
import com.bradavan.dtcloud.result.UserInfoResult;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * User操作
 */
public class UserManager {

	/**
	 * Application context captured by init; setLoginInfo and logoutUser write preferences through
	 * it, so they rely on init having run.
	 */
	private static Context mContext;
	/**
	 * Set nowhere in the shown code, so the early return in init never fires and every init call
	 * reloads uid and token from preferences.
	 */
	private static boolean isInit = false;
	/**
	 * True only while a uid and token are held; checkLogin throws when it is false.
	 */
	private static boolean isLogin = false;
	
	/**
	 * Shared by all methods and replaced by the register and login callbacks, by setLoginInfo and
	 * by logoutUser; account-bound requests read it when they are built.
	 */
	private static String mUid = null;
	private static String mToken = null;
	
	public static String getUid() {
		return mUid;
	}
	
	public static String getToken() {
		return mToken;
	}
	
	/**
	 * Rebuilds the in-memory session from preferences, so a session saved by an earlier login
	 * survives a restart.
	 */
	protected synchronized static void init(Context context) {
		if(isInit) {
			return;
		}
		
		// The application context is kept instead of the caller's context, so a static field does
		// not hold a short-lived Activity.
		mContext = context.getApplicationContext();
		
		mUid = PrefUtils.getUid(mContext);
		mToken = PrefUtils.getToken(mContext);
		
		// Both values must be non-empty to count as logged in; logoutUser stores empty strings, so
		// after a logout this branch sets isLogin false.
		if(!StringUtil.isEmpty(mUid) && !StringUtil.isEmpty(mToken)) {
			isLogin = true;
		} else {
			isLogin = false;
		}
	}
	

	/**
	 * Precondition for the account-bound calls; it throws synchronously on the caller's thread
	 * before any request is built, so the callback is not invoked in that case.
	 */
	protected static void checkLogin() {
		if(!isLogin) {
			throw new RuntimeException("Not have been login!");
		}
	}
	
	
	/**
	 * Maps the Volley error type to one of three fixed messages: NoConnectionError, TimeoutError,
	 * or any other error. The raw error text is passed through as the detail argument.
	 */
	private static void handleError(final DTIOperateCallback callback, VolleyError error) {
		String msg = null;

		if (error instanceof NoConnectionError) {
			msg = "网络连接错误";
		} else if (error instanceof TimeoutError) {
			msg = "网络超时";
		} else {
			msg = "网络错误";
		}
		// Transport failures are always reported with code 404, whatever the actual HTTP status
		// was.
		callback.onFail(msg, 404, error.toString());
	}
	
	
	
	/**
	 * Common success path for requests that only update the session-free result: a null body or a
	 * parse exception becomes onFail with code 404, and a parsed body is judged by its errcode.
	 */
	private static void handleBaseResult(final DTIOperateCallback callback, JSONObject response, Class<? extends BaseResult> classOfT) {
		if(response == null) {
			callback.onFail("网络错误", 404, "response is null");
			return;
		}
		
		try {
			// Gson fills the concrete subclass given by classOfT, so getUserInfo receives a
			// UserInfoResult while the other callers receive a plain BaseResult.
			final BaseResult result = new Gson().fromJson(response.toString(), classOfT);
			
			// For example, a body with errcode 0 gives onSuccess(result, 0), while errcode 1005
			// gives onFail with the server's errmsg, code 1005 and the raw JSON as detail.
			if (result.getErrcode() == 0) {
				callback.onSuccess(result, 0);
			} else {
				callback.onFail(result.getErrmsg(), result.getErrcode(), response.toString());
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// The detail string joins the raw JSON and the exception text, so a malformed body can
			// be inspected from the callback.
			callback.onFail("网络错误", 404, response.toString() + ",  Throwable : " + e.toString());
		}
	}
	
	
	/**
	 * Unlike the methods that use handleBaseResult, this one parses the reply itself, because
	 * success must also store the new uid and token before the callback runs.
	 */
	public static void registerUser(String userName, String password,  String vcode,
			final DTIOperateCallback<RegisterResult> callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);

		RegisterRequest post = new RegisterRequest(userName, password, vcode);

		post.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(callback, error);
			}
		});

		post.setSuccessListener(new Response.Listener() {
			@Override
			public void onResponse(Object loginObject) {

				// The success listener is untyped, so the body is cast here; null and parse
				// failures are reported with code 0 rather than the 404 used by handleBaseResult.
				JSONObject response = (JSONObject) loginObject;
				if(response == null) {
					callback.onFail("网络错误", 0, "response is null");
					return;
				}
				
				 try {
					final RegisterResult result = new Gson().fromJson(response.toString(), RegisterResult.class);
					
					 
					 // On success the session is updated in memory and in preferences before
					 // onSuccess. Code inside the callback therefore already sees getUid and
					 // getToken returning the new values.
					 if (result.getErrcode() == 0) {
						mUid = result.getData().getUid();
						mToken = result.getData().getToken();
						isLogin = true;
						
						// A null getData() or a missing field throws inside the try, and the catch
						// then reports a failure with code 0.
						PrefUtils.setUid(mContext, mUid);
						PrefUtils.setToken(mContext, mToken);

						callback.onSuccess(result, 0);
					 } else {
						 callback.onFail(result.getErrmsg(), result.getErrcode(), response.toString());
					 }
				 } catch (Throwable e) {
					 e.printStackTrace();
					 // Because of the catch, an exception thrown by the caller's own onSuccess
					 // also lands here and triggers onFail after a success was already reported.
					 callback.onFail("网络错误", 0, response.toString() + ",  Throwable : " + e.toString());
				 }
			}
		});
		
		post.send();
	}
	
	
	/**
	 * Installs a session obtained elsewhere without any server call; it marks the user logged in
	 * even if the arguments are empty or null.
	 */
	public static void setLoginInfo(String uid, String token) {
		mUid = uid;
		mToken = token;
		isLogin = true;
	
		PrefUtils.setUid(mContext, uid);
		PrefUtils.setToken(mContext, token);
	}
	

	/**
	 * Requests a verification code for registration; it differs from getResetPasswordVcode only in
	 * the second SendVcodeRequest argument, 1 here and 2 there.
	 */
	public static void getRegisterVcode(String userName, final DTIOperateCallback<BaseResult> callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		SendVcodeRequest post = new SendVcodeRequest(userName, 1);

		post.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(callback, error);
			}
		});

		post.setSuccessListener(new Response.Listener() {
			@Override
			public void onResponse(Object response) {

				JSONObject jsonObject = (JSONObject) response;
				handleBaseResult(callback, jsonObject, BaseResult.class);
			}
		});


		post.send();
	}


	/**
	 * Same flow as getRegisterVcode, but it passes 2 to SendVcodeRequest for the password-reset
	 * code.
	 */
	public static void getResetPasswordVcode(String userName, final DTIOperateCallback<BaseResult> callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		SendVcodeRequest post = new SendVcodeRequest(userName, 2);

		post.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(callback, error);
			}
		});

		post.setSuccessListener(new Response.Listener() {
			@Override
			public void onResponse(Object response) {

				JSONObject jsonObject = (JSONObject) response;
				handleBaseResult(callback, jsonObject, BaseResult.class);
			}
		});


		post.send();
	}


	/**
	 * Password login. The success path mirrors registerUser: store uid and token, persist them,
	 * then call onSuccess.
	 */
	public static void loginUser(String userName, String password, final DTIOperateCallback<LoginResult> callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		
		LoginRequest post = new LoginRequest(userName, password);
		
		post.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(callback, error);
			}
		});
		
		post.setSuccessListener(new Response.Listener() {
			@Override
			public void onResponse(Object loginObject) {

				JSONObject response = (JSONObject) loginObject;
				if(response == null) {
					callback.onFail("网络错误", 0, "response is null");
					return;
				}
				
				 try {
					// The reply is parsed as LoginResult, whose data supplies the uid and token
					// that are stored below.
					final LoginResult result = new Gson().fromJson(response.toString(), LoginResult.class);
					
					 
					 if (result.getErrcode() == 0) {
						
						mUid = result.getData().getUid();
						mToken = result.getData().getToken();
						isLogin = true;
						
						PrefUtils.setUid(mContext, mUid);
						PrefUtils.setToken(mContext, mToken);

						callback.onSuccess(result, 0);
					 } else {
						 callback.onFail(result.getErrmsg(), result.getErrcode(), response.toString());
					 }
				 } catch (Throwable e) {
					 e.printStackTrace();
					 callback.onFail("网络错误", 0, response.toString() + ",  Throwable : " + e.toString());
				 }
			}
		});
		
		post.send();
	}
	
	
	/**
	 * Login by openid and type through ThirdLoginRequest. Result handling is identical to
	 * loginUser, including failure code 0.
	 */
	public static void loginOtherUser(String openid, String type, final DTIOperateCallback<LoginResult> callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		
		ThirdLoginRequest post = new ThirdLoginRequest(openid, type);
		
		post.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(callback, error);
			}
		});
		
		post.setSuccessListener(new Response.Listener() {
			@Override
			public void onResponse(Object loginObject) {

				JSONObject response = (JSONObject) loginObject;
				if(response == null) {
					callback.onFail("网络错误", 0, "response is null");
					return;
				}
				
				 try {
					final LoginResult result = new Gson().fromJson(response.toString(), LoginResult.class);
					
					 
					 if (result.getErrcode() == 0) {
						mUid = result.getData().getUid();
						mToken = result.getData().getToken();
						isLogin = true;
						
						PrefUtils.setUid(mContext, mUid);
						PrefUtils.setToken(mContext, mToken);

						callback.onSuccess(result, 0);
					 } else {
						 callback.onFail(result.getErrmsg(), result.getErrcode(), response.toString());
					 }
				 } catch (Throwable e) {
					 e.printStackTrace();
					 callback.onFail("网络错误", 0, response.toString() + ",  Throwable : " + e.toString());
				 }
			}
		});
		
		post.send();
	}
	
	/**
	 * Works locally only: no request is sent, and the session is cleared in memory and in
	 * preferences.
	 */
	public static void logoutUser() {
		mUid = null;
		mToken = null;
		isLogin = false;
		
		// Empty strings rather than null are stored, and init treats them as no session.
		PrefUtils.setUid(mContext, "");
		PrefUtils.setToken(mContext, "");
	}
	
	
	/**
	 * Needs no login, since the verification code identifies the user; the reply goes through
	 * handleBaseResult.
	 */
	public static void resetPassword(String userName, String password, String vcode,
									 final DTIOperateCallback<BaseResult> callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		
		ResetPasswordRequest post = new ResetPasswordRequest(userName, password, vcode);
		post.setErrorListener(new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(callback, error);
			}
		});
		
		
		post.setSuccessListener(new Response.Listener() {
			@Override
			public void onResponse(Object response) {

				JSONObject jsonObject = (JSONObject) response;
				handleBaseResult(callback, jsonObject, BaseResult.class);
			}
		});
		
		
		post.send();
	}
	
	
	/**
	 * Account-bound: checkLogin must pass, and the current uid and token travel with the old and
	 * new passwords.
	 */
	public static void changePassword(String oldPassword, String newPassword, 
			final DTIOperateCallback<BaseResult> callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		// Runs after the DtCloudManager checks, so a missing callback or init is reported before a
		// missing login.
		checkLogin();
		
		ChangePasswordRequest post = new ChangePasswordRequest(mUid, mToken, 
				oldPassword, newPassword);
		
		
		post.setErrorListener(new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(callback, error);
			}
		});
		
		
		post.setSuccessListener(new Response.Listener() {
			@Override
			public void onResponse(Object response) {

				JSONObject jsonObject = (JSONObject) response;
				handleBaseResult(callback, jsonObject, BaseResult.class);
			}
		});
		
		
		post.send();
	}
	
	
	
	/**
	 * All profile fields are passed as strings; any formatting rules for them are left to
	 * UserInfoRequest and the server.
	 */
	public static void setUserInfo(String nickName, String sex, String birthday, 
			String height, String weight, final DTIOperateCallback<BaseResult> callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		checkLogin();
		
		UserInfoRequest post = new UserInfoRequest(mUid, mToken, nickName, sex, birthday, height, weight);
		
		post.setErrorListener(new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(callback, error);
			}
		});
		
		
		post.setSuccessListener(new Response.Listener() {
			@Override
			public void onResponse(Object response) {

				JSONObject jsonObject = (JSONObject) response;
				handleBaseResult(callback, jsonObject, BaseResult.class);
			}
		});
		
		
		post.send();
	}
	
	
	/**
	 * Fetches the profile for the stored uid and token.
	 */
	public static void getUserInfo(final DTIOperateCallback<UserInfoResult> callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		checkLogin();
		
		GetUserInfoRequest post = new GetUserInfoRequest(mUid, mToken);
		
		post.setErrorListener(new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(callback, error);
			}
		});
		
		
		post.setSuccessListener(new Response.Listener() {
			@Override
			public void onResponse(Object response) {

				JSONObject jsonObject = (JSONObject) response;
				// UserInfoResult.class makes the success callback receive the profile fields, not
				// just the errcode and errmsg.
				handleBaseResult(callback, jsonObject, UserInfoResult.class);
			}
		});
		
		
		post.send();
	}
	
	
	/**
	 * Uploads an avatar file given by path through SetUserInfoRequest.
	 */
	public static void changeUserAvatar(String avatarFile, final DTIOperateCallback<BaseResult> callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		checkLogin();
		
		SetUserInfoRequest post = new SetUserInfoRequest(mUid, mToken, avatarFile);
		
		post.setErrorListener(new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// An error whose message is exactly "File Not Found" is reported with its own
				// message and code 0 before the generic network mapping, so a bad path is told
				// apart from a network failure.
				if("File Not Found".equals(error.getMessage())) {
					callback.onFail("文件不存在", 0, error.toString());
					return;
				}
				
				handleError(callback, error);
			}
		});
		
		
		post.setSuccessListener(new Response.Listener() {
			@Override
			public void onResponse(Object response) {

				JSONObject jsonObject = (JSONObject) response;
				handleBaseResult(callback, jsonObject, BaseResult.class);
			}
		});
		
		
		post.send();
	}
	
	

	/**
	 * Sends feedback content, type id and contact details; a login is required.
	 */
	public static void userFeedback(String content, String typeId, String contact,
									final DTIOperateCallback<BaseResult> callback) {
		DtCloudManager.checkInit();
		DtCloudManager.checkPackageValid();
		DtCloudManager.checkNullCallBack(callback);
		checkLogin();
		
		// The uid and token are read when the request is built, so a later logout does not change
		// a request that has already been queued.
		FeedbackRequest post = new FeedbackRequest(mUid, mToken, content, typeId, contact);
		
		post.setErrorListener(new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(callback, error);
			}
		});
		
		
		post.setSuccessListener(new Response.Listener() {
			@Override
			public void onResponse(Object response) {

				JSONObject jsonObject = (JSONObject) response;
				handleBaseResult(callback, jsonObject, BaseResult.class);
			}
		});
		
		post.send();
	}

}
