/*
 * Checks a WebCirix subscription by posting the user's credentials as a form with
 * SubscriptionPoster, then turning the JSON answer into a login success or a specific
 * LOGIN_FAILURE. login() validates input and starts the post, and the shared internal listener
 * hands the answer to parseResponse(). A granted subscription is written to a private preferences
 * file by saveUserCredentials(). loadUserCredentials() reads that file back and grants access
 * offline while the stored expiry is still ahead, logging in again over the network once it has
 * passed. A second login started before the first one answers replaces mExternalListener.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.webcirix;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.component.http.SubscriptionHttp;
import com.sollario.subscriptionservice.subscription.component.http.SubscriptionPoster;
import com.sollario.subscriptionservice.subscription.object.SubscriptionResponse;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * WebCirix subscription login, configured by the module's meta values:
 * meta1 login url, meta2 client id, meta3 client secret, meta4 product code of the subscription.
 * Form POST (username, password, client_id, client_secret, product) to the login url; answer JSON
 * {"access":bool,"expiryDate":"yyyy-MM-dd'T'HH:mm:ss"}. HTTP 401/403 means bad username / password.
 * Access is granted only with access true and an expiry date still to come; it is kept until that date.
 */
public class WebCirixService extends SubscriptionService
{
	//CONSTANTS
	protected static final String FILE_WEBCIRIX_LOGIN = "webCirixLogin";
	/**
	 * Serves both as the JSON field read from the answer and as the preference key of the stored
	 * access flag.
	 */
	protected static final String WEBCIRIX_ACCESS = "access";
	/**
	 * Preference key of the stored raw expiry text. The answer itself carries that value as
	 * "expiryDate".
	 */
	protected static final String WEBCIRIX_EXPIRES = "expires";
	/**
	 * The pattern has no time zone, so the text is read in the device's default zone.
	 */
	protected static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	//PROPERTIES Protected -- Settings/Status
	protected String mClientId;
	protected String mClientSecret;
	protected String mProductCode;
	protected String mRawExpiryDate;
	/**
	 * Parsed form of mRawExpiryDate. Only the raw text is stored, and it is parsed again on load.
	 */
	protected Calendar mExpiryDate;

	public WebCirixService(Context context, AppConfig_SubscriptionModule moduleConfig, String loginUrl, String clientId, String clientSecret, String productCode)
	{
		super(context, moduleConfig);

		try
		{
			mRootUrl = loginUrl;
			mClientId = clientId;
			mClientSecret = clientSecret;
			mProductCode = productCode;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Takes whatever meta values the module holds (a null module gives a service without login url, whose logins fail)
	 */
	public WebCirixService(Context context, AppConfig_SubscriptionModule moduleConfig)
	{
		this(context, moduleConfig,
				moduleConfig != null ? moduleConfig.mMeta1 : null,
				moduleConfig != null ? moduleConfig.mMeta2 : null,
				moduleConfig != null ? moduleConfig.mMeta3 : null,
				moduleConfig != null ? moduleConfig.mMeta4 : null);
	}

	@Override
	public void login(Listeners.Listener_SubscriptionLogin loginListener)
	{
		try
		{
			// Reuses the credentials kept from the last login or loaded by loadUserCredentials().
			// If none are held, the empty-username check reports FAILED_NO_USERNAME.
			login(mUser, mPassword, loginListener);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void login(String userName, String password, Listeners.Listener_SubscriptionLogin loginListener, String... additionalParams)
	{
		try
		{
			// The username is checked before the password, so with both empty only
			// FAILED_NO_USERNAME is reported. These early failures go to the given listener
			// without replacing mExternalListener.
			if (TextUtils.isEmpty(userName))
			{
				if (loginListener != null)
					loginListener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME);
				return;
			}

			if (TextUtils.isEmpty(password))
			{
				if (loginListener != null)
					loginListener.failed(LOGIN_FAILURE.FAILED_NO_PASSWORD);
				return;
			}

			// From here on every outcome, including a missing login url, is reported through
			// mExternalListener.
			mExternalListener = loginListener;

			//No login url configured for this module: nothing to ask
			if (TextUtils.isEmpty(mRootUrl))
			{
				if (mExternalListener != null)
					mExternalListener.failed(LOGIN_FAILURE.FAILED_INVALID);
				return;
			}

			// Kept before the answer arrives, so saveUserCredentials() can store them once access
			// is granted. A failed login leaves them set.
			mUser = userName;
			mPassword = password;

			HashMap<String, String> formContent = new HashMap<String, String>();
			formContent.put("username", userName);
			formContent.put("password", password);

			// Optional fields are left out of the form when empty, rather than sent blank.
			if (!TextUtils.isEmpty(mClientId))
				formContent.put("client_id", mClientId);

			if (!TextUtils.isEmpty(mClientSecret))
				formContent.put("client_secret", mClientSecret);

			if (!TextUtils.isEmpty(mProductCode))
				formContent.put("product", mProductCode);

			// Built once per service and reused. It reads mExternalListener when the answer
			// arrives, so the answer goes to the listener of the most recent login call.
			if (mInternalListener == null)
			{
				mInternalListener = new SubscriptionHttp.HttpResponseListener()
				{
					@Override
					public void finished(SubscriptionResponse result)
					{
						try
						{
							parseResponse(result);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void cancelled()
					{
						try
						{
							//No answer (no connection), so the login could not be checked
							if (mExternalListener != null)
								mExternalListener.failed(LOGIN_FAILURE.FAILED_INVALID);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				};
			}

			// The form always holds username and password, so SubscriptionPoster never skips this
			// request as an empty form.
			mSubscriptionPoster = new SubscriptionPoster();
			mSubscriptionPoster.mUrl = mRootUrl;
			mSubscriptionPoster.mListener = mInternalListener;
			mSubscriptionPoster.mFormContent = formContent;
			mSubscriptionPoster.execute();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void parseResponse(SubscriptionResponse result)
	{
		try
		{
			// A null result counts as no usable answer and gives FAILED_INVALID, the same as a
			// cancelled request.
			if (result == null)
			{
				if (mExternalListener != null)
					mExternalListener.failed(LOGIN_FAILURE.FAILED_INVALID);
				return;
			}

			if (result.mStatusCode == 200)
			{
				// A 200 whose body is empty or is not a JSON object falls through to
				// FAILED_BAD_RESPONSE at the end.
				if (!TextUtils.isEmpty(result.mContent) && result.mContent.startsWith("{"))
				{
					JSONObject resultObj = new JSONObject(result.mContent);
					// optBoolean gives false when "access" is missing, and optString gives an
					// empty string when "expiryDate" is missing. Either case ends as
					// FAILED_NO_SUBSCRIPTION.
					boolean access = resultObj.optBoolean(WEBCIRIX_ACCESS);
					String expires = resultObj.optString("expiryDate");

					if (access && !TextUtils.isEmpty(expires))
					{
						// An answer with access true and an expiry one hour ahead is granted. The
						// same answer with an expiry one hour ago, or with an unparsable date
						// (null here), ends as FAILED_NO_SUBSCRIPTION.
						Calendar expiryDate = parseDate(expires);

						//The subscription counts only while its expiry date is still to come
						if (expiryDate != null && Calendar.getInstance().getTimeInMillis() < expiryDate.getTimeInMillis())
						{
							mRawExpiryDate = expires;
							mExpiryDate = expiryDate;

							// Stored before the listener runs, so the credentials are on disk by
							// the time success is reported.
							saveUserCredentials();
							isLoggedIn = true;

							if (mExternalListener != null)
								mExternalListener.successful();
							return;
						}
					}

					//Known user without a current subscription
					isLoggedIn = false;
					if (mExternalListener != null)
						mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_SUBSCRIPTION);
					return;
				}
			}
			else if (result.mStatusCode == 401 || result.mStatusCode == 403)
			{
				if (mExternalListener != null)
					mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS);
				return;
			}

			// Reached for a non-JSON 200 body and for any status other than 200, 401 and 403, for
			// example 500.
			if (mExternalListener != null)
				mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_RESPONSE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected Calendar parseDate(String rawDate)
	{
		try
		{
			// A new formatter is made per call, so no SimpleDateFormat instance is shared between
			// calls. It uses the default locale and time zone.
			DateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
			// Parsing starts at the beginning of the text and ignores anything after the seconds,
			// so a zone or fraction suffix is dropped. Text that does not match throws, and the
			// method returns null.
			Date date = formatter.parse(rawDate);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			return calendar;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Load User Credentials
	 * If they exist and haven't expired then login automatically, otherwise login again
	 */
	@Override
	public void loadUserCredentials()
	{
		try
		{
			SharedPreferences sharedPreferences = mContext.getSharedPreferences(FILE_WEBCIRIX_LOGIN, Context.MODE_PRIVATE);
			// The access flag must be true and all three other entries present. A missing entry,
			// as after logout() clears the file, reports FAILED_NO_USERNAME.
			if (sharedPreferences.getBoolean(WEBCIRIX_ACCESS, false) && sharedPreferences.contains(WEBCIRIX_EXPIRES) &&
					sharedPreferences.contains(SOLLARIO_USER) && sharedPreferences.contains(SOLLARIO_PASS))
			{
				mUser = sharedPreferences.getString(SOLLARIO_USER, null);
				mPassword = sharedPreferences.getString(SOLLARIO_PASS, null);
				mRawExpiryDate = sharedPreferences.getString(WEBCIRIX_EXPIRES, null);
				// An empty stored expiry gives null and so counts as expired.
				mExpiryDate = !TextUtils.isEmpty(mRawExpiryDate) ? parseDate(mRawExpiryDate) : null;

				// While the expiry is still ahead, the user is logged in without contacting the
				// server.
				if (mExpiryDate != null && Calendar.getInstance().getTimeInMillis() < mExpiryDate.getTimeInMillis())
				{
					//Successful/Automatic Login!
					isLoggedIn = true;
					if (mExternalListener != null)
						mExternalListener.successful();
				}
				else
				{
					//Time to login again!
					isLoggedIn = false;
					// A past or unreadable expiry triggers a full network login with the stored
					// credentials, whose outcome reaches mExternalListener through
					// parseResponse().
					login(mUser, mPassword, mExternalListener);
				}
			}
			else
			{
				// mExternalListener here is whatever an earlier login set, and it may be null.
				if (mExternalListener != null)
					mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Save Users Credentials To Preferences (a file of its own, so other services never read them)
	 */
	@Override
	protected void saveUserCredentials()
	{
		try
		{
			SharedPreferences sharedPreferences = mContext.getSharedPreferences(FILE_WEBCIRIX_LOGIN, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(SOLLARIO_USER, mUser);
			editor.putString(SOLLARIO_PASS, mPassword);
			editor.putBoolean(WEBCIRIX_ACCESS, true);
			editor.putString(WEBCIRIX_EXPIRES, mRawExpiryDate);
			// commit() writes synchronously, so the file is updated before success is reported.
			editor.commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Clears this service's own login only (the shared login file of the other services is left alone)
	 */
	@Override
	public void logout()
	{
		try
		{
			SharedPreferences sharedPreferences = mContext.getSharedPreferences(FILE_WEBCIRIX_LOGIN, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Removes every entry of FILE_WEBCIRIX_LOGIN, so the next loadUserCredentials()
			// reports FAILED_NO_USERNAME.
			editor.clear();
			editor.commit();

			isLoggedIn = false;
			// The in-memory credentials are cleared too, so login(listener) without arguments
			// fails until a new username and password are given.
			mUser = null;
			mPassword = null;
			mRawExpiryDate = null;
			mExpiryDate = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//NOT APPLICABLE!
	@Override
	public ArrayList<String> getCustomCookies()
	{
		return null;
	}
}
