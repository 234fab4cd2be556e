/*
 * Signs a user in to PayWay with a password grant, then uses the bearer token to fetch the account
 * and its active products, and counts the user as logged in only when one of those products
 * matches a required one. Control runs login, a token POST, parseResponse, getAccountInfo,
 * parseAccountResponse, parseUser and then verifyLogin, which reports to the external listener.
 * Tokens are kept in the paywayLogin preferences, and the user and cookies are written to files
 * through SavedObjectsIO. loadUserCredentials restores that state and either verifies it at once
 * or refreshes the token first. Exceptions are printed and swallowed, so a failure can end the
 * flow with no callback.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.tulo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.subscriptionservice.R;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.component.ServiceStaticUtils;
import com.sollario.subscriptionservice.subscription.component.http.SubscriptionGetter;
import com.sollario.subscriptionservice.subscription.component.http.SubscriptionHttp;
import com.sollario.subscriptionservice.subscription.component.http.SubscriptionPoster;
import com.sollario.subscriptionservice.subscription.component.io.SavedObjectsIO;
import com.sollario.subscriptionservice.subscription.object.SubscriptionResponse;
import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.object.thirdparty.PaywayUser;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class PaywayService extends SubscriptionService{
	
	/**
	 * mCurrentAction holds ACCESS_TOKEN or REFRESH_TOKEN for the token request in flight, which
	 * lets parseResponse tell which grant produced a 400.
	 */
	protected String mOid, mClientId, mSecret, mUserAccessToken, mUserRefreshToken, mUserAccessTokenUrl, mCurrentAction, mScope, mAccountInfoUrl, mAccountProductsUrl;
	/**
	 * These are the preference keys for the saved tokens and expiry, plus the file names for the
	 * saved login and user; ACCESS_TOKEN and REFRESH_TOKEN also serve as mCurrentAction values.
	 */
	protected static final String 
			ACCESS_TOKEN = "accessToken",
			EXPIRES = "expiresIn",
			REFRESH_TOKEN = "refreshToken",
			FILE_USER_LOGIN ="paywayLogin",
			FILE_USER = "paywayUser";
	/**
	 * The same name is used for a preferences file and a SavedObjectsIO file, and
	 * clearCustomCookies wipes both.
	 */
	public static final String FILE_COOKIES = "payWayCookies";
	protected PaywayUser mPayWayUser;
	/**
	 * Absolute expiry time in epoch milliseconds; 0 means no known expiry, so
	 * hasAccessTokenExpired reports true.
	 */
	protected long mUserAccessTokenExpires;
	/**
	 * Stays null if the resource array is empty or the constructor fails, and then verifyLogin can
	 * never find a subscription.
	 */
	public ArrayList<String> mRequiredProducts;
	
	/**
	 * Any exception while reading resources is printed, and the fields not yet assigned stay null.
	 */
	public PaywayService(Context context, AppConfig_SubscriptionModule moduleConfig, String clientId, String secret, String oid) {
		super(context, moduleConfig);
		
		try{
			mClientId = clientId;
			mSecret = secret;
			mOid = oid;
			
			mRootUrl = context.getString(R.string.urls_subscriptions_payway_apiRoot);
			mUserAccessTokenUrl = context.getString(R.string.urls_subscriptions_payway_accessToken);
			mScope = context.getString(R.string.payway_sso_scope);
			mAccountInfoUrl = context.getString(R.string.payway_account_infoRoot);
			mAccountProductsUrl = context.getString(R.string.payway_account_infoProducts);
			
			//Grab required products from strings file
			String[] products = context.getResources().getStringArray(R.array.payway_defaultProducts);
			if (products != null && products.length > 0){
				mRequiredProducts = new ArrayList<String>();
				for (String product : products){
					mRequiredProducts.add(product);
				}
				mRequiredProducts.trimToSize();
			}
		}catch (Exception ex){ex.printStackTrace();}
	}
	
	@Override
	public void login(Listeners.Listener_SubscriptionLogin listener){
		try{
			login(mUser, mPassword, listener);
		}catch (Exception ex){ex.printStackTrace();}
	}
	
	@Override
	public void login(String user, String password, Listeners.Listener_SubscriptionLogin listener, String ... customParameters){
		try{
			if (!TextUtils.isEmpty(user)){
				if  (!TextUtils.isEmpty(password)){
					mUser = user;
					mPassword = password;
					mExternalListener = listener;
					
					HashMap<String, String> formContent = new HashMap<String, String>();
					formContent.put("grant_type", "password");
					formContent.put("client_id", mClientId);
					formContent.put("client_secret", mSecret);
					// The username is scoped by the oid with a caret, so oid "o1" and user "u1"
					// are sent as "o1^u1".
					formContent.put("username", mOid+"^"+user);
					formContent.put("password", password);
					formContent.put("scope", mScope);
					
					mSubscriptionPoster = new SubscriptionPoster();
					
					// One internal listener is created lazily and then shared by all three token
					// requests; each of them forwards the response to parseResponse.
					if (mInternalListener == null){
						mInternalListener = new SubscriptionHttp.HttpResponseListener(){
	
							@Override
							public void finished(SubscriptionResponse result) {
								try{parseResponse(result);
								}catch (Exception ex){ex.printStackTrace();}
							}
	
							@Override
							public void cancelled() {
							}};
					}
					
					mSubscriptionPoster.mUrl = mRootUrl+mUserAccessTokenUrl;
					mSubscriptionPoster.mListener = mInternalListener;
					mSubscriptionPoster.mFormContent = formContent;
					// This is set before execute so that an invalid_grant in the response is read
					// as a bad password, not as an expired refresh token.
					mCurrentAction = ACCESS_TOKEN;
					mSubscriptionPoster.execute();
				}else{
					// Validation failures go straight to the listener passed in, and
					// mExternalListener is left unchanged.
					listener.failed(LOGIN_FAILURE.FAILED_NO_PASSWORD);
				}
			}else{
				listener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME);
			}
			
		}catch (Exception ex){ex.printStackTrace();}
	}
	
	@Override
	protected void parseResponse(SubscriptionResponse result){
		try{
			if (result != null){
				if (result.mStatusCode == 200){ //Successfully logged into PayWay; we should have an access token + refresh token
					if (!TextUtils.isEmpty(result.mContent) && result.mContent.startsWith("{")){
						JSONObject obj = new JSONObject(result.mContent);
						
						if (obj != null){
							String access = obj.optString("access_token");
							if (!TextUtils.isEmpty(access)){
								// Tokens are replaced only when the response has them, so a
								// refresh reply without a refresh_token keeps the old one.
								mUserAccessToken = access;
							}
							
							String refresh = obj.optString("refresh_token");
							if (!TextUtils.isEmpty(refresh)){
								mUserRefreshToken = refresh;
							}
							
							int expires = obj.optInt("expires_in");
							if (expires > 0){
								// expires_in is in seconds; 3600 becomes now plus 3,600,000 ms.
								// Multiplying by 1000L keeps the product in long arithmetic.
								mUserAccessTokenExpires = System.currentTimeMillis()+(expires*1000L);
							}
							
							saveUserCredentials();
							getAccountInfo(mUserAccessToken); //TODO - handle expired authorization to retry to obtain new tokens?
						}
					}
				}else{
					if (result.mStatusCode == 400){ //Username / password incorrect, or refresh token expired
						if (!TextUtils.isEmpty(result.mContent) && result.mContent.startsWith("{")){
							JSONObject obj = new JSONObject(result.mContent);
							if (obj != null){
								String error = obj.optString("error");
								if (error.equalsIgnoreCase("invalid_grant")){ //Invalid username / password
									if (mCurrentAction == ACCESS_TOKEN){
										clearCustomCookies();
										
										if (mExternalListener != null){
											mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS);
										}
										return;
									}
								}
							}
						}
					}
					
					if (mExternalListener != null){
						mExternalListener.failed(null);
					}
				}
			}
		}catch (Exception ex){ex.printStackTrace();}
		
	}
	
	//Call to obtain a new auth code by using a refresh token (without prompting the user for username / password)
	public void requestAccessTokenByRefreshToken(){
		try{
			if (!TextUtils.isEmpty(mUserRefreshToken)){
				
				HashMap<String, String> formContent = new HashMap<String, String>();
				formContent.put("grant_type", "refresh_token");
				formContent.put("refresh_token", mUserRefreshToken);
				formContent.put("client_id", mClientId);
				formContent.put("client_secret", mSecret);
				
				mSubscriptionPoster = new SubscriptionPoster();
				
				if (mInternalListener == null){
					mInternalListener = new SubscriptionHttp.HttpResponseListener(){
	
						@Override
						public void finished(SubscriptionResponse result) {
							try{parseResponse(result);
							}catch (Exception ex){ex.printStackTrace();}
						}
	
						@Override
						public void cancelled() {
						}};
				}
				
				mSubscriptionPoster.mUrl = mRootUrl+mUserAccessTokenUrl;
				mSubscriptionPoster.mListener = mInternalListener;
				mSubscriptionPoster.mFormContent = formContent;
				mCurrentAction = REFRESH_TOKEN;
				mSubscriptionPoster.execute();
			}else{
				Log.e(getClass().getSimpleName(), "Failed to get new access token; refresh token is null / empty");
			}

		}catch (Exception ex){ex.printStackTrace();}
	}
	
	/**
	 * Returns true when there is no token, when the current time has reached the expiry, or when
	 * an exception occurs.
	 */
	public boolean hasAccessTokenExpired(){
		try{
			if (!TextUtils.isEmpty(mUserAccessToken)){
				if (System.currentTimeMillis() < mUserAccessTokenExpires){ //access token still active
					return false;
				}
			}
		}catch (Exception ex){ex.printStackTrace();}
		
		return true;
	}
	
	/**
	 * Sends a grant_type of "none" with client credentials only, and the reply is handled by
	 * parseResponse like the other token requests.
	 */
	public void requestClientAccessToken(){
		
		/**
		 * TODO - handle client only request
		 * */
		
		try{
				HashMap<String, String> formContent = new HashMap<String, String>();
				formContent.put("grant_type", "none");
				formContent.put("client_id", mClientId);
				formContent.put("client_secret", mSecret);
				formContent.put("scope", mScope);
				
				mSubscriptionPoster = new SubscriptionPoster();
				
				if (mInternalListener == null){
					mInternalListener = new SubscriptionHttp.HttpResponseListener(){
	
						@Override
						public void finished(SubscriptionResponse result) {
							try{parseResponse(result);
							}catch (Exception ex){ex.printStackTrace();}
						}
	
						@Override
						public void cancelled() {
						}};
				}
				
				mSubscriptionPoster.mUrl = mRootUrl+mUserAccessTokenUrl;
				mSubscriptionPoster.mListener = mInternalListener;
				mSubscriptionPoster.mFormContent = formContent;
				mSubscriptionPoster.execute();
		}catch (Exception ex){ex.printStackTrace();}
		
	}
	
	//Grab current user info + products
	public void getAccountInfo(String accessToken){
		try{
			mSubscriptionGetter = new SubscriptionGetter();
			
			SubscriptionHttp.HttpResponseListener listener = new SubscriptionHttp.HttpResponseListener(){
				@Override
				public void finished(SubscriptionResponse result) {
					try{parseAccountResponse(result);
					}catch (Exception ex){ex.printStackTrace();}
				}

				@Override
				public void cancelled() {
				}};
			
			mSubscriptionGetter.mCustomHeader = "Authorization";
			mSubscriptionGetter.mCustomHeaderValue = "Bearer "+accessToken;
			mSubscriptionGetter.mUrl = mRootUrl+mAccountInfoUrl+mAccountProductsUrl;
			mSubscriptionGetter.mListener = listener;
			mSubscriptionGetter.execute();

		}catch (Exception ex){ex.printStackTrace();}
	}
	
	/**
	 * A null result throws inside the try and is only printed. A 200 with status "ok" and a result
	 * object goes on to verifyLogin, while a 200 without both ends with no callback. A 401 with a
	 * refresh token starts a refresh, which loops back here through parseResponse, and any other
	 * code reports FAILED_BAD_RESPONSE.
	 */
	protected void parseAccountResponse(SubscriptionResponse result){
		try{
			if (result.mStatusCode == 200){
				if (!TextUtils.isEmpty(result.mContent) && result.mContent.startsWith("{")){
					JSONObject obj = new JSONObject(result.mContent);
					if (obj != null){
						String status = obj.optString("status"); //Status = "ok" returned if authorization succeeded
						if (status.equalsIgnoreCase("ok")){
							JSONObject resultObj = obj.optJSONObject("result");
							if (resultObj != null){
								parseUser(resultObj);
								
								//Keep any Set-Cookie headers as custom cookies
								if (result.mHeaders != null && result.mHeaders.length > 0){
									// Each Set-Cookie value is kept as a whole string, unparsed,
									// in the order the headers arrive.
									ArrayList<String> aspCookies = new ArrayList<String>();
									for (Header header : result.mHeaders){
										if (header.getName().equalsIgnoreCase("Set-Cookie")){
											
											aspCookies.add(header.getValue());
										}
									}
									
									// hasCommentsToken is set and the file is saved only when at
									// least one cookie was found, so earlier saved cookies survive
									// a response that has none.
									if (aspCookies.size() > 0){
										aspCookies.trimToSize();
										hasCommentsToken = true;
										saveCustomCookies(aspCookies);
									}
								}
								
								verifyLogin();
							}
						}
					}
				}
			}else if (result.mStatusCode == 401){ //TODO - add handlers here? Does effect other services?
				//Access token is out of date
				if (!TextUtils.isEmpty(mUserRefreshToken)){
					requestAccessTokenByRefreshToken();
				}
			}else {
				if (mExternalListener != null){
					mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_RESPONSE);
				}
			}
			
		}catch (Exception ex){ex.printStackTrace();}
	}
	
	/**
	 * The user is replaced only when the result has a non-empty id. It is written to disk only
	 * when active_products has at least one entry, so a user with no products stays in memory
	 * alone.
	 */
	protected void parseUser(JSONObject obj){
		try{
			String userId = obj.optString("id");
			
			if (!TextUtils.isEmpty(userId)){
				mPayWayUser = new PaywayUser();
				mPayWayUser.mUserId = userId;
				
				mPayWayUser.mAlias = obj.optString("alias");
				mPayWayUser.mEmail = obj.optString("email");
				mPayWayUser.mFirstName = obj.optString("first_name");
				mPayWayUser.mLastName = obj.optString("last_name");
				
				JSONArray array = obj.optJSONArray("active_products");
				if (array != null){ //Active subscriptions held by user
					int size = array.length();
					if (size > 0){
						mPayWayUser.mProducts = new ArrayList<String>();
						for (int i =0; i < size; i++){
							mPayWayUser.mProducts.add(array.getString(i));
						}
						
						mPayWayUser.mProducts.trimToSize();
						saveUser();
					}
				}
			}
			
		}catch (Exception ex){ex.printStackTrace();}
	}
	
	@Override
	public void loadUserCredentials(){
		super.loadUserCredentials();
		
		try{
			SharedPreferences creds = mContext.getSharedPreferences(FILE_USER_LOGIN,
					Context.MODE_PRIVATE);
			mUserAccessToken = creds.getString(ACCESS_TOKEN, null);
			
			if (!TextUtils.isEmpty(mUserAccessToken)){ //Just force re-login if no access token present
				isVerifyingLogin = true;
				mUserAccessTokenExpires = creds.getLong(EXPIRES, 0);
				mUserRefreshToken = creds.getString(REFRESH_TOKEN, null);
				
				Object user = SavedObjectsIO.loadFile(mContext, FILE_USER);
				if (user instanceof PaywayUser){
					mPayWayUser = (PaywayUser)user;
					
					if (!hasAccessTokenExpired()){
						verifyLogin();
					}else{
						if (ServiceStaticUtils.isConnected(mContext)){
							requestAccessTokenByRefreshToken();
						}else{
							verifyLogin();
						}
					}
				}
			}else{
				if (mExternalListener != null){
					mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME);
				}
			}
		}catch (Exception ex){ex.printStackTrace();}
	}

	@Override
	protected void saveUserCredentials(){
		super.saveUserCredentials();
		
		try{
			SharedPreferences creds = mContext.getSharedPreferences(FILE_USER_LOGIN,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = creds.edit();
			editor.putString(ACCESS_TOKEN, mUserAccessToken);
			editor.putLong(EXPIRES, mUserAccessTokenExpires);
			editor.putString(REFRESH_TOKEN, mUserRefreshToken);
			editor.commit();
			
		}catch (Exception ex){ex.printStackTrace();}
	}
	
	protected void saveUser(){
		try{
			SavedObjectsIO.saveToFile(mContext, mPayWayUser, FILE_USER);
		}catch (Exception ex){ex.printStackTrace();}
	}

	/**
	 * Matching is case-insensitive. With required ["a","b"] and products ["B"], the inner loop
	 * matches on "b" and the outer break stops the search. The failure check reads isLoggedIn, not
	 * isSubscribed, so a user already logged in receives no failure callback even when no product
	 * matches now.
	 */
	protected void verifyLogin(){
		try{
			boolean isSubscribed = false;
			
			
			if (mRequiredProducts != null && mRequiredProducts.size() > 0 && 
				mPayWayUser != null && mPayWayUser.mProducts != null && 
				mPayWayUser.mProducts.size() > 0){
					for (String required : mRequiredProducts){
						for (String subscription : mPayWayUser.mProducts){
							if (subscription.equalsIgnoreCase(required)){
								isSubscribed = true;
								break;
							}
						}
						
						if (isSubscribed){ //Break out on finding matching product
							break;
						}
					}
			}
			
			isVerifyingLogin = false; //Stop checks
			
			if (isSubscribed){
				isLoggedIn = true; //set boolean here
				hasCommentsToken = true; //for main subscription service generic handling
				
				if (mExternalListener != null){
					mExternalListener.successful();
				}
			}
			
			if (!isLoggedIn){
				
				if (mExternalListener != null){
					mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_SUBSCRIPTION);
				}
			}
			
		}catch (Exception ex){ex.printStackTrace();}
	}
	
	@Override
	public void logout(){
		super.logout();
		
		try{
			SavedObjectsIO.deleteFile(mContext, FILE_USER);
			
			/** Clear login credentials */
			SharedPreferences creds = mContext.getSharedPreferences(FILE_USER_LOGIN,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = creds.edit();
			editor.clear();
			editor.commit();
			
			mUserAccessToken = null;
			mUserRefreshToken = null;
			mUser = null;
			isLoggedIn = false;
			mUserAccessTokenExpires = 0;
			
			clearCustomCookies();
			
		}catch (Exception ex){ex.printStackTrace();}
	}
	
	/**
	 * Both the cookie preferences and the SavedObjectsIO cookie file are removed, because they
	 * share one name.
	 */
	protected void clearCustomCookies(){
		try{
			SharedPreferences creds = mContext.getSharedPreferences(FILE_COOKIES,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = creds.edit();
			editor.clear();
			editor.commit();
			SavedObjectsIO.deleteFile(mContext, FILE_COOKIES);
			
		}catch (Exception ex){ex.printStackTrace();}
	}
	
	/**
	 * Null or empty lists are ignored, which leaves any file saved earlier in place.
	 */
	protected void saveCustomCookies(ArrayList<String> cookies){
		try{
			if (cookies != null && cookies.size() > 0){
				SavedObjectsIO.saveToFile(mContext, cookies, FILE_COOKIES);
			}
		}catch (Exception ex){ex.printStackTrace();}
	}
	
	@Override
	public ArrayList<String> getCustomCookies(){
		try{
			Object file = SavedObjectsIO.loadFile(mContext, FILE_COOKIES);
			if (file instanceof ArrayList<?>){
				return (ArrayList<String>)file;
			}
		}catch (Exception ex){ex.printStackTrace();}
		return null;
	}
	
	@Override
	public SubscriptionUser getUser(){
		return mPayWayUser;
	}
}
