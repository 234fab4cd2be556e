/*
 * Wraps a subscription manager and a purchase provider behind one helper for billing setup,
 * account lookup, purchases and access checks. initializePayments builds the manager, and once
 * billing is ready and purchases are verified it reports readiness through a PaymentsListener.
 * setupAccountId resolves accountId either from the Amazon purchasing service or from a stored or
 * device account. Each purchase call parks its arguments in mPurchaseListeners under its own
 * callback object. On success the bought id is added to the "recordedpayments" set in the
 * "currentUser" preferences, and isAccessAllowed later reads that set together with
 * mProductsUnlock. Call initializePayments before any purchase, and set purchasesURL and
 * mProductsUnlock before they are needed.
 */
package com.sollario.subscriptionservice.subscription.component.helper;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.example.android.trivialdrivesample.util.Base64;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionservice.R;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.ProductUnlock;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_ProductsUnlock;
import com.sollario.subscriptionservice.subscription.service.thirdparty.google.payments.Infinity_LoginManager;
import com.sollario.subscriptionservice.subscription.service.thirdparty.google.payments.PublicKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Supports Google, Amazon payments.
 */
public class PaymentsHelper {
    public static final String COMPLETEPRODUCTSLIST="googlecompleteproductslist";
    public static final String DEFAULT_USER = "GOOGLE_PLAY_DEFAULT_USER";
    public static final String UNIVERSAL_SUB = "00000000-0000-0000-0000-000000000000";
    /**
     * Starts true, becomes false when the manager reports billing as not supported, and becomes
     * true again on the next billing-ready callback.
     */
    public boolean mBillingSupported =true;
    /**
     * Static, so one platform choice applies to every instance: true gives subOS 0 and the
     * preference or device-account lookup, while false gives subOS 1 and the Amazon
     * PurchasingService user lookup.
     */
    public static boolean isGoogle =false;
    /**
     * Replaced on each initializePayments call after the previous manager is destroyed; it stays
     * null if it was never built.
     */
    public PS_SubscriptionManager mSubscriptionManager;
    /**
     * Never assigned here, so callers must fill it; while it is null, isItemLocked and
     * isAccessAllowed(String) both return false.
     */
    public AppConfig_ProductsUnlock mProductsUnlock;
    /**
     * Maps each in-flight purchase callback object to a packet of {id, position or publication
     * GUID, caller's listener}; an entry is removed when its callback finishes.
     */
    public HashMap<Object,Object[]> mPurchaseListeners;
    /**
     * Packagename associated with this application
     */
    protected String PACKAGE_NAME;
    protected Application mApplication;

    /**
     * Read only inside onBillingReady, where it is copied into the login manager, so it must be
     * set before billing becomes ready.
     */
    public String purchasesURL;
    public String mBillingNotSupported;
    public String mBillingNotSupportedForGoogle;
    public String mSelectPrimaryGoogleAccount;
    /**
     * Holds a raw account name, an Amazon user id, or the DEFAULT_USER marker meaning no account
     * was chosen.
     */
    public String accountId;

    /**
     * Each step is wrapped in a catch, so a failed string lookup leaves the later message fields
     * null instead of failing construction.
     */
    public PaymentsHelper(Application _application) {
        try {
            mApplication = _application;
            mPurchaseListeners=new HashMap<>();

            mBillingNotSupported = mApplication.getString(R.string.str_failed_to_initialize);
            mBillingNotSupportedForGoogle = mApplication.getString(R.string.str_failed_to_initialize_google);
            mSelectPrimaryGoogleAccount=mApplication.getString(R.string.play_services_selectPrimary);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the manager as soon as it is constructed, before billing is ready; readiness and
     * failure arrive later through paymentsListener. The result can be null if construction
     * failed.
     */
    public PS_SubscriptionManager initializePayments(final Activity ctx, final Listeners.PaymentsListener paymentsListener) {
        try {
            // subOS is 0 when isGoogle is true and 1 otherwise; onBillingNotSupported treats
            // platform 0 as the case that needs the extra message.
            int subOS = 0;
            if (!isGoogle) {
                subOS = 1;
            }
            // The old manager is destroyed before the field is overwritten, so repeated
            // initialization never leaves an earlier manager live and unreferenced.
            if (mSubscriptionManager != null) {
                mSubscriptionManager.destroy();
            }
            boolean skipLegacy = mApplication.getResources().getBoolean(R.bool.ps_skip_legacy);

            initilizeSubscriptionManager(ctx, subOS, skipLegacy, new PS_Misc.BillingReadyListener() {
                @Override
                public void onBillingReady(String user_id) {
                    try {
                        mBillingSupported = true;
                        // The cast relies on the login manager class that
                        // initilizeSubscriptionManager passes to the constructor.
                        Infinity_LoginManager loginManager = (Infinity_LoginManager) mSubscriptionManager.getLoginManager();
                        loginManager.infinityURL = purchasesURL;

                        // Verification, and with it paymentsReady, only happens when a listener
                        // was given; with a null listener the manager's initialize is never
                        // called.
                        if (paymentsListener != null) {
                            initializePaymentItemVerification(paymentsListener);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onBillingNotSupported(int mPlatform) {
                    try {
                        mBillingSupported=false;
                        String message = mBillingNotSupported;
                        // For platform 0 the second message is appended to the general one, so the
                        // toast shows both texts joined together.
                        if (mPlatform == 0) {
                            message += mBillingNotSupportedForGoogle;
                        }
                        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();

                        if (paymentsListener != null) {
                            paymentsListener.paymentsFailed();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mSubscriptionManager;
    }

    /**
     * If the constructor throws, the exception is printed and mSubscriptionManager keeps whatever
     * value it had before.
     */
    protected void initilizeSubscriptionManager(Activity ctx, int subOS, boolean skipLegacy, PS_Misc.BillingReadyListener billingReadyListener) {
        try {
            PACKAGE_NAME=mApplication.getPackageName();
            mSubscriptionManager = new PS_SubscriptionManager(ctx, subOS, PACKAGE_NAME, skipLegacy, Infinity_LoginManager.class, billingReadyListener, getPublicKey());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * paymentsReady fires only from the verified callback; this path has no failure callback, so a
     * verification that never completes gives the caller no signal.
     */
    protected void initializePaymentItemVerification(final Listeners.PaymentsListener paymentsListener) {
        try {
            if (mSubscriptionManager != null) {
                mSubscriptionManager.initialize(new PS_Misc.SubscriptionsVerifiedListener() {
                    @Override
                    public void onSubscriptionsVerified() {
                        try {
                            if (paymentsListener != null) {
                                paymentsListener.paymentsReady();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Kept protected so a subclass can supply a different key to the manager constructor.
     */
    protected String getPublicKey() {
        return PublicKey.GOOGLE_PUBLIC_KEY;
    }

    /**
     * Every branch ends in accountIdFound unless the Amazon response is unsuccessful or the user
     * has not yet picked from the account dialog; in those cases the listener is not called here.
     */
    public void setupAccountId(final Context context, final Listeners.AccountListener accountListener) {
        try {

            if (!isGoogle) {
                // A new purchasing listener is registered on every call, and only its user-data
                // callback does anything.
                PurchasingService.registerListener(context, new PurchasingListener() {
                    @Override
                    public void onUserDataResponse(UserDataResponse userDataResponse) {
                        try {
                            // A non-successful status leaves accountId unchanged and never calls
                            // accountListener.
                            if (userDataResponse.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
                                UserData userData = userDataResponse.getUserData();
                                String userId = userData.getUserId();

                                accountId = userId;
                                accountListener.accountIdFound();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onProductDataResponse(ProductDataResponse productDataResponse) {
                    }

                    @Override
                    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
                    }

                    @Override
                    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
                    }
                });
                // Starts the asynchronous request whose answer arrives in onUserDataResponse
                // above.
                PurchasingService.getUserData();
            } else {
                accountId=DEFAULT_USER;
                    // A previously saved choice wins; when nothing is saved the value is
                    // DEFAULT_USER, which sends the code to the device-account lookup below.
                    accountId = mApplication.getSharedPreferences("currentUser", Context.MODE_PRIVATE).getString("currentUser", DEFAULT_USER);
                if (accountId.equals(DEFAULT_USER)) {
                    // Check if Android user permissions allows us to acquire user account
                    boolean hasAccountsPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;

                    if (hasAccountsPermission) {
                        AccountManager accountManager = AccountManager.get(context);
                        Account[] accounts = accountManager.getAccountsByType("com.google");

                        if (accounts != null) {
                            // With no device accounts the callback still fires, and accountId
                            // stays DEFAULT_USER.
                            if (accounts.length == 0) {
                                accountListener.accountIdFound();
                            } else if (accounts.length == 1) {
                                accountId = accounts[0].name;
                                saveUser(accountId);
                                accountListener.accountIdFound();
                            } else {
                                // The dialog cannot be cancelled by the back button or by touching
                                // outside, so accountIdFound is reached only through an item
                                // click.
                                Dialog accountDialog = showAccountDialog(context, accounts, accountListener);
                                accountDialog.setCancelable(false);
                                accountDialog.setCanceledOnTouchOutside(false);
                                accountDialog.show();
                            }
                        } else {
                            accountListener.accountIdFound();
                        }
                    } else {
                        // Without the GET_ACCOUNTS permission no lookup is tried, and the caller
                        // is told with accountId still DEFAULT_USER.
                        accountListener.accountIdFound();
                    }
                } else {
                    accountListener.accountIdFound();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the account picker from the account names and returns it unshown; it returns null if
     * any step throws.
     */
    protected Dialog showAccountDialog(Context context, Account[] accounts, final Listeners.AccountListener accountListener) {
        Dialog result = null;
        try {
            List<String> listItems = new ArrayList<>();
            for (Account account : accounts) {
                listItems.add(account.name);
            }
            // The click handler keeps this array so that it can map a clicked position back to the
            // account name.
            final String[] charSequenceItems = listItems.toArray(new String[listItems.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            View accountSelectionView = inflater.inflate(R.layout.dialog_account_selection, null,false);

            TextView title=(TextView)accountSelectionView.findViewById(R.id.accountSelection_title);
            title.setText(mSelectPrimaryGoogleAccount);
            ListView accountList=(ListView)accountSelectionView.findViewById(R.id.accountSelection_list);
            accountList.setAdapter(new ArrayAdapter<String>(context, R.layout.listitem_account, charSequenceItems));

            builder.setView(accountSelectionView);
            result = builder.create();

            // A final copy of the built dialog is needed so that the anonymous click handler can
            // dismiss it.
            final Dialog dialog=result;
            accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The position indexes the array directly because the adapter was built
                        // from the same array in the same order.
                        String user = charSequenceItems[position];
                        accountId = user;
                        saveUser(accountId);
                        accountListener.accountIdFound();
                        dialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Writes the same preferences file and key that setupAccountId and getUncodedAcountId read;
     * commit writes synchronously.
     */
    protected void saveUser(String user) {
        try {
            SharedPreferences sharedPrefs = mApplication.getSharedPreferences("currentUser", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("currentUser", user);
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the account encoded in Base64 with the "=" padding stripped, for example "ab"
     * encodes to "YWI=" and is returned as "YWI". It returns null when no real account is set,
     * whether the value is empty or DEFAULT_USER in any letter case.
     */
    public String getAccountId() {
        try {
            if (!TextUtils.isEmpty(accountId) && !DEFAULT_USER.equalsIgnoreCase(accountId)) {
                return Base64.encode(accountId.getBytes()).replace("=", "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reloads from preferences and updates the field when accountId is empty or DEFAULT_USER; it
     * returns DEFAULT_USER when the result is still empty.
     */
    public String getUncodedAcountId() {
        try {
            if (TextUtils.isEmpty(accountId) || DEFAULT_USER.equalsIgnoreCase(accountId)) {
            accountId = mApplication.getSharedPreferences("currentUser", Context.MODE_PRIVATE).getString("currentUser", DEFAULT_USER);
            }
            if (!TextUtils.isEmpty(accountId)) {
                return accountId;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return DEFAULT_USER;
    }

    /**
     * Sends skuOrEditionGUID as the second id argument, with an empty first one; the other
     * overload puts its GUID first.
     */
    public void doSinglePurchase(Activity activity, final String skuOrEditionGUID, final int position, final Listeners.Listener_PaymentResponse listener) {
        try {

            PS_Misc.PurchaseListener purchaseListener = new PS_Misc.PurchaseListener() {
                @Override
                public void onPurchaseSuccess() {
                    try {
                        // The anonymous instance itself is the map key stored below, so this
                        // lookup finds its own packet. The local position shadows the method
                        // parameter.
                        Object[] packet= mPurchaseListeners.get(this);
                        if(packet!=null) {
                            String sku = (String) packet[0];
                            int position = (int) packet[1];
                            Listeners.Listener_PaymentResponse listener = (Listeners.Listener_PaymentResponse) packet[2];

                            // A null id turns a reported success into onFailure for the caller,
                            // and nothing is recorded.
                            if (sku != null) {
                                // The stored set is copied into a new collection and written back,
                                // not changed in place, because SharedPreferences does not allow
                                // changing the returned set. The HashSet collapses repeats, so
                                // with {"a"} stored, buying "a" again still stores {"a"}.
                                SharedPreferences preferences=  mApplication.getSharedPreferences("currentUser", Context.MODE_PRIVATE);
                                Set<String> tempSet=preferences.getStringSet("recordedpayments",null);
                                ArrayList<String> savedSku=new ArrayList<String>();
                                if(tempSet!=null) {
                                    for(String recordedPayment : tempSet){
                                        savedSku.add(recordedPayment);
                                    }
                                }
                                savedSku.add(sku);

                                Set<String> tempSet2= new HashSet<String>(savedSku);
                                SharedPreferences.Editor editor=preferences.edit();
                                editor.remove("recordedpayments");
                                editor.putStringSet("recordedpayments",tempSet2);
                                editor.commit();

                                if (listener != null) {
                                    listener.onSuccess(sku, position);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailure();
                                }
                            }
                            // The entry is removed only when a packet was found; a callback
                            // without a packet leaves the map as it is.
                            mPurchaseListeners.remove(this);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onPurchaseFail() {
                    try {
                        Object[] packet= mPurchaseListeners.get(this);
                        if(packet!=null) {
                            Listeners.Listener_PaymentResponse listener = (Listeners.Listener_PaymentResponse) packet[2];
                            if (listener != null) {
                                listener.onFailure();
                            }
                        }
                        mPurchaseListeners.remove(this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            // Packet layout: [0] is the id recorded on success, [1] is the position passed back to
            // onSuccess, and [2] is the caller's listener.
            Object[] packet={skuOrEditionGUID,position,listener};
            mPurchaseListeners.put(purchaseListener,packet);
            String product_id="";
            mSubscriptionManager.requestSinglePurchase(activity, product_id, skuOrEditionGUID, purchaseListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as the overload above, but the consumable flag is handed to the manager for this
     * GUID before the purchase request, and the GUID is sent as the first id.
     */
    public void doSinglePurchase(Activity activity, final String GUID, final int position,final boolean isConsumeable, final Listeners.Listener_PaymentResponse listener) {
        try {
            PS_Misc.PurchaseListener purchaseListener = new PS_Misc.PurchaseListener() {
                @Override
                public void onPurchaseSuccess() {
                    try {
                        Object[] packet=mPurchaseListeners.get(this);
                        if(packet!=null) {
                            String product_id = (String) packet[0];
                            int position = (int) packet[1];
                            Listeners.Listener_PaymentResponse listener = (Listeners.Listener_PaymentResponse) packet[2];

                            if (product_id != null) {
                                SharedPreferences preferences=  mApplication.getSharedPreferences("currentUser", Context.MODE_PRIVATE);
                                Set<String> tempSet=preferences.getStringSet("recordedpayments",null);
                                ArrayList<String> savedSku=new ArrayList<String>();
                                if(tempSet!=null) {
                                    for(String recordedPayment : tempSet){
                                        savedSku.add(recordedPayment);
                                    }
                                }
                                // The GUID from packet[0] is what gets recorded, so later checks
                                // against product SKUs match only if these values are the same
                                // strings.
                                savedSku.add(product_id);
                                Set<String> tempSet2= new HashSet<String>(savedSku);
                                SharedPreferences.Editor editor=preferences.edit();
                                editor.remove("recordedpayments");
                                editor.putStringSet("recordedpayments",tempSet2);
                                editor.commit();

                                if (listener != null) {
                                    listener.onSuccess(product_id, position);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailure();
                                }
                            }
                            mPurchaseListeners.remove(this);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onPurchaseFail() {
                    try {
                        Object[] packet= mPurchaseListeners.get(this);
                        if(packet!=null) {
                            Listeners.Listener_PaymentResponse listener = (Listeners.Listener_PaymentResponse) packet[2];
                            if (listener != null) {
                                listener.onFailure();
                            }
                        }
                        mPurchaseListeners.remove(this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            Object[] packet={GUID,position,listener};
            mPurchaseListeners.put(purchaseListener,packet);
            if(mSubscriptionManager!=null) {
                mSubscriptionManager.checkIfConsumeable(isConsumeable,GUID);
                mSubscriptionManager.requestSinglePurchase(activity, GUID, "", purchaseListener);
            }else{
                listener.onFailure();
                mPurchaseListeners.remove(purchaseListener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps the caller's PS_Misc listener so the product id is recorded before the caller is
     * notified; packet[1] holds publicationGUID, which neither callback reads.
     */
    public void doSubscriptionPurchase(Activity activity, final String product_id, final String publicationGUID, final PS_Misc.PurchaseListener purchaseListener) {
        try {
            PS_Misc.PurchaseListener localPurchasedListener = new PS_Misc.PurchaseListener() {
                @Override
                public void onPurchaseSuccess() {
                    try {
                        Object[] packet= mPurchaseListeners.get(this);
                        if(packet!=null) {
                            String product_id = (String) packet[0];
                            PS_Misc.PurchaseListener listener = (PS_Misc.PurchaseListener) packet[2];

                            if (product_id != null) {

                                SharedPreferences preferences=  mApplication.getSharedPreferences("currentUser", Context.MODE_PRIVATE);
                                Set<String> tempSet=preferences.getStringSet("recordedpayments",null);
                                ArrayList<String> savedSku=new ArrayList<String>();
                                if(tempSet!=null) {
                                    for(String recordedPayment : tempSet){
                                        savedSku.add(recordedPayment);
                                    }
                                }
                                savedSku.add(product_id);
                                Set<String> tempSet2= new HashSet<String>(savedSku);
                                SharedPreferences.Editor editor=preferences.edit();
                                editor.remove("recordedpayments");
                                editor.putStringSet("recordedpayments",tempSet2);
                                editor.commit();

                                if (listener != null) {
                                    listener.onPurchaseSuccess();
                                }
                            } else {
                                if (listener != null) {
                                    listener.onPurchaseFail();
                                }
                            }
                            mPurchaseListeners.remove(this);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onPurchaseFail() {
                    try {
                        Object[] packet= mPurchaseListeners.get(this);
                        if(packet!=null) {
                            PS_Misc.PurchaseListener listener = (PS_Misc.PurchaseListener) packet[2];
                            if (listener != null) {
                                listener.onPurchaseFail();
                            }
                        }
                        mPurchaseListeners.remove(this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            Object[] packet={product_id,publicationGUID,purchaseListener};
            mPurchaseListeners.put(localPurchasedListener,packet);
            if(mSubscriptionManager!=null) {
                mSubscriptionManager.requestSubscriptionPurchase(activity, product_id, publicationGUID, localPurchasedListener);
            }else{
                // Without a manager the caller's own listener gets the failure right away, and the
                // wrapper's entry is removed.
                purchaseListener.onPurchaseFail();
                mPurchaseListeners.remove(localPurchasedListener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the SKU of the first non-subscription product listed for the GUID, or an empty
     * string when the GUID is not listed or has only subscription products.
     */
    public String getProductSku(String GUID) {
        String productSky = "";
        try {
            if (mProductsUnlock != null && mProductsUnlock.mEditionProductList!=null && mProductsUnlock.mEditionProductList.size() > 0 && mProductsUnlock.mEditionProductList.containsKey(GUID) ) {
                    ArrayList<ProductUnlock> itemAL = mProductsUnlock.mEditionProductList.get(GUID);
                    if (itemAL != null && itemAL.size() > 0) {
                        for (ProductUnlock product : itemAL) {
                            if (!product.isSubscription) {
                                productSky = product.productSku;
                                break;
                            }
                        }
                    }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return productSky;
    }

    /**
     * Grants access when any product's SKU is in the recorded payments; for example, products
     * ["x","y"] with recorded {"y"} gives true. It gives false when nothing has been recorded yet.
     */
    protected boolean allowSpecificAccess(ArrayList<ProductUnlock> productAL) {
        boolean isAllowed = true;
        try {
                Set<String> tempSet = mApplication.getSharedPreferences("currentUser", Context.MODE_PRIVATE).getStringSet("recordedpayments", null);
                if (tempSet == null) {
                    isAllowed = false;
                } else {
                    boolean matchFound = false;
                    for (ProductUnlock itemProduct : productAL) {
                        for (String temppy : tempSet) {
                            if (itemProduct.productSku.equals(temppy)) {
                                matchFound = true;
                            }
                        }
                    }
                    if (!matchFound) {
                        isAllowed = false;
                    }
                }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAllowed;
    }

    /**
     * "Locked" here means only that the GUID appears in the edition product map, whatever the
     * purchase state; use isAccessAllowed to learn whether it has been bought.
     */
    public boolean isItemLocked(String GUID) {
        boolean islocked = false;
        try {
            if (mProductsUnlock != null && mProductsUnlock.mEditionProductList!=null && mProductsUnlock.mEditionProductList.size() > 0 && mProductsUnlock.mEditionProductList.containsKey(GUID) ) {
                islocked=true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return islocked;
    }

    /**
     * Free editions are checked first; otherwise a listed edition is allowed only if one of its
     * products was recorded as paid. A GUID in neither list is denied.
     */
    public boolean isAccessAllowed(String GUID) {
        boolean isAccessAllowed = false;
        try {
            if (mProductsUnlock != null) {
                if (mProductsUnlock.mFreeEditions != null && mProductsUnlock.mFreeEditions.size() > 0 && mProductsUnlock.mFreeEditions.contains(GUID)) {
                    isAccessAllowed = true;
                } else if (mProductsUnlock.mEditionProductList != null && mProductsUnlock.mEditionProductList.size() > 0 && mProductsUnlock.mEditionProductList.containsKey(GUID) ) {
                        ArrayList<ProductUnlock> editionAL = mProductsUnlock.mEditionProductList.get(GUID);
                        isAccessAllowed = allowSpecificAccess(editionAL);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAccessAllowed;
    }

    /**
     * Defaults to allowed when the manager or either argument is null; otherwise the result comes
     * from the manager's requestPermission.
     */
    public boolean isAccessAllowed(String publicationGUID, String GUID) {
        boolean allowed = true;
        try {
            if (mSubscriptionManager != null && publicationGUID != null && GUID != null) {
                allowed = mSubscriptionManager.requestPermission(publicationGUID, publicationGUID);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return allowed;
    }
}
