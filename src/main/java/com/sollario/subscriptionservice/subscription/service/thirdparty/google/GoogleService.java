/*
 * Connects the subscription service to a payments helper that works with Google accounts instead
 * of a username and password. The constructor scans the helper's unlock product lists once to set
 * the app subscription, reader subscription and single purchase flags. initialisePayments is the
 * entry point: without the GET_ACCOUNTS permission it shows a reasons dialog that leads to a
 * permission request. Otherwise startPayments gets an account id, saves the encoded id in private
 * preferences and then calls loadSubscriptionsManager, which sets isLoggedIn from the loaded
 * subscriptions and then calls the Google listener's ready.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.google;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.sollario.subscriptionservice.R;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.component.helper.PaymentsHelper;
import com.sollario.subscriptionservice.subscription.object.ProductUnlock;
import com.sollario.subscriptionservice.subscription.object.SubscriptionResponse;
import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;

import java.util.ArrayList;

public class GoogleService extends SubscriptionService
{
	/**
	 * Name of the private preferences file that holds the encoded account id; logout clears the
	 * whole file.
	 */
	public static final String FILE_USER = "currentUser";

	public static final String USER_ENCODED = "encodedUser";
	/**
	 * Encoded account id taken from the payments helper; it is only saved or treated as a stored
	 * user when non-empty.
	 */
	protected String mEncodedUser;

	/**
	 * Set true only by loadUserCredentials when a stored encoded id is found.
	 */
	public boolean hasPayments;
	protected PaymentsHelper mPaymentsHelper;

	/**
	 * These three flags are fixed by the constructor from the helper's unlock lists, and nothing
	 * else in this class changes them.
	 */
	public boolean hasAppSubscriptions = false;
	public boolean hasReaderSubscriptions = false;
	public boolean hasSinglePurchase = false;

	public String mPermissionsRequest, mPermissionsReason;
	public com.sollario.subscriptionservice.subscription.component.Listeners.Listener_GoogleService mGoogleListener;
	
	public GoogleService(Context context, AppConfig_SubscriptionModule config, PaymentsHelper paymentsHelper)
	{
		super(context, config);

		// Any exception here, including one from a null paymentsHelper, is only printed and leaves
		// the flags false and the permission strings null.
		try
		{
			mPaymentsHelper = paymentsHelper;

			//See if we have any app based subscriptions set-up
			if(mPaymentsHelper.mProductsUnlock != null)
			{
				// One subscription product is enough, so the loop breaks at the first match; for
				// the list [single, subscription, single] the flag is set at the second item.
				if(mPaymentsHelper.mProductsUnlock.mApp != null && mPaymentsHelper.mProductsUnlock.mApp.size() > 0)
				{
					for(ProductUnlock productUnlock: mPaymentsHelper.mProductsUnlock.mApp)
					{
						if (productUnlock.isSubscription)
						{
							hasAppSubscriptions = true;
							break;
						}
					}
				}

				if(mPaymentsHelper.mProductsUnlock.mReader != null && mPaymentsHelper.mProductsUnlock.mReader.size() > 0)
				{
					for(ProductUnlock productUnlock: mPaymentsHelper.mProductsUnlock.mReader)
					{
						if (productUnlock.isSubscription)
						{
							hasReaderSubscriptions = true;
							break;
						}
					}
				}

				// Any non-empty edition list counts as a single purchase option; isSubscription is
				// not checked here.
				if(mPaymentsHelper.mProductsUnlock.mEditionProductList != null && mPaymentsHelper.mProductsUnlock.mEditionProductList.size() > 0)
					hasSinglePurchase = true;
			}

			mPermissionsRequest = context.getString(R.string.permissions_request);

			mPermissionsReason = context.getString(R.string.permissions_reasons_accounts);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void login(Listeners.Listener_SubscriptionLogin loginListener)
	{
		try
		{
			// Uses the stored mUser and mPassword, and the overload below always reports a
			// failure.
			login(mUser, mPassword, loginListener);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void login(String username, String password, Listeners.Listener_SubscriptionLogin loginListener, String... params)
	{
		// Accounts come only from the payments flow, so a non-null listener always gets
		// FAILED_BAD_USERPASS and a null listener gets no call.
		if(loginListener != null)
		{
			try
			{
				loginListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void parseResponse(SubscriptionResponse subscriptionResponse)
	{

	}

	@Override
	public void loadUserCredentials()
	{
		try
		{
			// Base credentials are loaded and hasPayments is set only when the stored encoded id
			// is non-empty, so a missing or empty entry leaves all state as it was.
			SharedPreferences prefs = mContext.getSharedPreferences(FILE_USER, mContext.MODE_PRIVATE);

			if(prefs != null)
			{
				 mEncodedUser = prefs.getString(USER_ENCODED, null);

				if(!TextUtils.isEmpty(mEncodedUser))
				{
					super.loadUserCredentials();
					hasPayments = true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	@Override
	protected void saveUserCredentials()
	{
		try
		{
			// When there is no encoded id, nothing is written, and that includes the base class
			// credentials.
			if(!TextUtils.isEmpty(mEncodedUser))
			{
				super.saveUserCredentials();

				SharedPreferences prefs = mContext.getSharedPreferences(FILE_USER, mContext.MODE_PRIVATE);

				if (prefs != null)
				{
					SharedPreferences.Editor editor = prefs.edit();

					editor.putString(USER_ENCODED, mEncodedUser);

					// commit writes synchronously, so the id is stored before this method returns.
					editor.commit();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public SubscriptionUser getUser()
	{
		return null;
	}

	@Override
	public ArrayList<String> getCustomCookies()
	{
		return null;
	}

	@Override
	public void logout()
	{
		// The base logout runs first; isLoggedIn and mEncodedUser are reset only when the
		// preferences object is obtained.
		super.logout();

		try
		{
			SharedPreferences prefs = mContext.getSharedPreferences(FILE_USER, mContext.MODE_PRIVATE);

			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				editor.clear();

				editor.commit();

				isLoggedIn = false;
				mEncodedUser = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies both forms of the account id from the helper and saves only a non-empty encoded id;
	 * isLoggedIn takes the success argument even when nothing was saved.
	 */
	public void savePaymentsSuccess(boolean success)
	{
		try
		{
			mEncodedUser = mPaymentsHelper.getAccountId();
			mUser = mPaymentsHelper.getUncodedAcountId();

			if(!TextUtils.isEmpty(mEncodedUser))
			{
				saveUserCredentials();
			}

			isLoggedIn = success;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Takes an Activity because both the dialog and the permission request need one; when
	 * permission is missing, payments are not started from here.
	 */
	public void initialisePayments(final Activity activity)
	{
		try
		{
			//Check if we have permissions to login against Google accounts
			int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS);

			if (permissionCheck != PackageManager.PERMISSION_GRANTED)
			{
				showPermissionsReasonDialog(activity);
			} else
			{
				startPayments(activity);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void startPayments(final Activity activity)
	{
		//Check if we already have an account id (and therefore are probably logged in)
		if(TextUtils.isEmpty(mPaymentsHelper.getAccountId()))
		{
			//Setup an Account Id (if we don't have one)
			mPaymentsHelper.setupAccountId(activity, new Listeners.AccountListener()
			{
				@Override
				public void accountIdFound()
				{
					try
					{
						mEncodedUser = mPaymentsHelper.getAccountId();
						mUser = mPaymentsHelper.getUncodedAcountId();

						if(!TextUtils.isEmpty(mEncodedUser))
						{
							saveUserCredentials();
						}

						//Load the (gms) subscription manager and check for active subscriptions
						loadSubscriptionsManager(activity);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		else
		{
			//Load the (gms) subscription manager and check for active subscriptions
			loadSubscriptionsManager(activity);
		}
	}

	protected void loadSubscriptionsManager(final Activity activity)
	{
		try
		{
			// Both callbacks call mGoogleListener.ready, so the listener is told once on either
			// outcome and must read isLoggedIn to learn the result.
			mPaymentsHelper.initializePayments(activity, new Listeners.PaymentsListener()
			{
				@Override
				public void paymentsReady()
				{
					try
					{
						if(mPaymentsHelper != null && mPaymentsHelper.mSubscriptionManager != null && mPaymentsHelper.mSubscriptionManager.getSubsManager() != null)
						{
							// isLoggedIn is set only when the subscription map holds this exact
							// key, and it is never cleared here.
							if(mPaymentsHelper.mSubscriptionManager.getSubsManager().containsKey("00000000-0000-0000-0000-000000000000"))
								isLoggedIn = true;
						}

						if(mGoogleListener != null)
							mGoogleListener.ready();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				@Override
				public void paymentsFailed()
				{
					try
					{
						if(mGoogleListener != null)
							mGoogleListener.ready();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Show the permissions reason dialog
	 */
	protected void showPermissionsReasonDialog(final Activity activity)
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(mPermissionsRequest);
			builder.setMessage(mPermissionsReason);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					try
					{
						askForPermission(activity);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			// The dialog can't be dismissed by back or an outside tap, so the only way out is OK,
			// which always leads to the permission request.
			builder.setCancelable(false);
			builder.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void askForPermission(Activity activity)
	{
		try
		{
			// The user's answer arrives later in the activity's permission result callback, with
			// this request code.
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, 180);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the helper's own list, or null when that list is null or empty, so callers should
	 * check for null rather than for an empty list.
	 */
	public ArrayList<ProductUnlock> getInAppPurchases()
	{
		try
		{
			if (mPaymentsHelper.mProductsUnlock != null && mPaymentsHelper.mProductsUnlock.mApp != null && mPaymentsHelper.mProductsUnlock.mApp.size() > 0)
			{
				return mPaymentsHelper.mProductsUnlock.mApp;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public boolean hasLocks(String id)
	{

		try
		{
			// With no helper, or when the lock check throws, the answer comes from the base class.
			if (mPaymentsHelper != null)
			{
				return mPaymentsHelper.isItemLocked(id);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return super.hasLocks(id);
	}

	@Override
	public void checkSinglePurchaseOption(final Activity activity, final String articleGUID, final Listeners.Listener_PaymentResponse response)
	{
		try
		{
			// When the helper already allows this GUID, success is reported at once with the GUID
			// and position -1, and no purchase starts.
			if(mPaymentsHelper.isAccessAllowed(articleGUID))
			{
				//We have access
				if(response != null)
					response.onSuccess(articleGUID, -1);
			}
			else
			{
				String productSku = mPaymentsHelper.getProductSku(articleGUID);
				// Otherwise the SKU mapped to the GUID is bought. On success the caller gets the
				// helper's product response rather than the GUID, always with position -1.
				mPaymentsHelper.doSinglePurchase(activity, productSku, -1, false, new Listeners.Listener_PaymentResponse()
				{
					@Override
					public void onSuccess(Object productResponse, int position)
					{
						try
						{
							if (response != null)
								response.onSuccess(productResponse, -1);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}

					@Override
					public void onFailure()
					{
						try
						{
							if (response != null)
								response.onFailure();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
