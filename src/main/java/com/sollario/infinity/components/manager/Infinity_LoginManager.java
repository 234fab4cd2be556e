/*
 * Logs in against a configurable URL and turns the JSON reply into stored subscription entries.
 * initialise must run first, because it sets the application object that every other method reads
 * its flags from. login hands the credentials to Infinity_LoginPoster; its callback passes the
 * reply to loginResult, which sets the application's login-mode flags and records either one
 * universal subscription or one per publication. When the alternate login mode flag is set,
 * saveLogin, isLoggedIn and getLogin use the "login_prefs_file" preferences instead of the
 * superclass store. mppLogout clears the saved MPP guid after a server-side logout.
 */
package com.sollario.infinity.components.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.subscriptionsdk.managers.login.PS_LoginPoster;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Infinity_LoginManager extends PS_LoginManager
{

	private static final long serialVersionUID = 5251099801791593363L;
	protected InfinityApplication application;
	/**
	 * Holds the URL template with {CREDENTIAL_n} placeholders; it is set by the URL overloads and
	 * read by the three-argument login.
	 */
	public String infinityURL;
	public String thirdCredential;
	
    @Override
	public void initialise(Context context) 
	{
		super.initialise(context);
		application = ((InfinityApplication) mContext.getApplicationContext());
	}
	
    
    /**
     * Stores the URL for later calls, then logs in with whatever thirdCredential the field
     * currently holds.
     */
    public void login(String Infinity_URL, String username, String password, LoginListener listener)
    {
    	infinityURL = Infinity_URL;
  
    	login(username,password,listener);

    }
    
    public void login(String Infinity_URL, String username, String password, String thirdCredential, LoginListener listener)
    {
    	this.thirdCredential = thirdCredential;
    	login(Infinity_URL,username, password, listener);
    }

    
    /**
     * Uses the infinityURL and thirdCredential fields as they stand, so one of the URL overloads
     * must have set the URL before this runs.
     */
    public void login(String username, String password, LoginListener listener)
    {
    	new Infinity_LoginPoster(infinityURL, username, password, thirdCredential, mApplicationPackage, "",
            new PS_LoginPoster.HttpRetrieverListener() {

	            @Override
	            public void finished(String xml) {
	            	  try
	            	  {
		                   loginResult(username,password,xml,listener);
	            	  }catch (Exception ex)
	            	  {
	            		  ex.printStackTrace();
	            	  }
	             }

	            @Override
	            public void cancelled() {
	            	// A cancelled request is reported as a failure with an empty message.
	            	if (listener != null)
	            	{
	            		listener.failure("");
	            	}
	            }
        }).execute();
    }
    
    @Override
    protected void loginResult(String username, String password, String loginResult, LoginListener listener) {
        // When destroyed, the JSON is skipped and control falls to the generic failure at the end.
        if (!isDestroyed) {
            // Existing subscription entries are wiped first, so only what this reply grants stays
            // stored.
            clear();
            try 
            {
                JSONObject root = new JSONObject(loginResult);
	            if (root != null)
	            {
	            	JSONObject obj = root.optJSONObject("application");
	            	if(obj != null)
	            	{
	                    // These flags are set from the reply before access is checked, so they
	                    // change even when the login then fails.
	                    application.isBostonGlobeEnabled = obj.optBoolean("BostonGlobeAPI", false);
	                    application.isMppEnabled = obj.optBoolean("MPPEnabled");

                        if (application.isBostonGlobeEnabled)
                        {
                            application.mBostonGlobeGuid = root.optString("BostonGlobeGUID", null);
                            application.mBostonGlobeUserId = root.optString("BostonGlobeUserID", null);
                        }
                        else if (application.isMppEnabled) {
	                        application.mppGuid = root.optString("mppGUID", null);
	                        // save 
	                        application.saveMppGuid();
	                    }
	            		// access false logs out and reports "Login was unsuccessful."; access true
	            		// with no matching grant below falls through to the empty-message failure.
	            		Boolean access = obj.optBoolean("access",false);
	
	            		if(access)
	            		{
	            			String endDate = obj.optString("enddate");
	            			// A non-empty end date grants one universal subscription and ends the
	            			// method; an empty one falls back to the per-publication list.
	            			if(!endDate.isEmpty())
	            			{
	            				PS_SubscriptionPurchase sub = new PS_SubscriptionPurchase(UNIVERSAL_SUB, endDate);
	            				put(UNIVERSAL_SUB, sub);
	            				// Save login (ready for next time)
                                saveLogin(username, password); // Save login details (for next use)
								// Success!
	            				if (listener != null) {listener.success();}
	            				return;
	            			}
	            			else
	            			{
	            				JSONArray pubObjs = root.optJSONArray("publications");
	            				if(pubObjs!=null)
	            				{
	            					final int len = pubObjs.length();
	            					JSONObject pubObj;
	            					int successCount = 0;
	            					for (int i=0; i<len; i++)
	            					{
	            						pubObj = pubObjs.optJSONObject(i);
	            						if (pubObj != null)
		            					{
		            						if (pubObj.optBoolean("loggedin",false))
		            						{
		            							String pubGuid = pubObj.optString("publicationguid");
			            						// An entry with no guid is stored under
			            						// UNIVERSAL_SUB; endDate here is always the empty
			            						// string from the branch above.
			            						if (pubGuid.isEmpty()) {pubGuid = UNIVERSAL_SUB;}
			            						PS_SubscriptionPurchase sub = new PS_SubscriptionPurchase(pubGuid, endDate);
					                            put(pubGuid, sub);
			                                    successCount ++;
		            						}
		            					}
	            					}
	            					// E.g. three publications with only one marked loggedin gives
	            					// successCount 1, which is enough for success; zero falls
	            					// through to failure.
	            					if (successCount > 0)
	            					{
	            						// Save login (ready for next time)
	            						saveLogin(username, password); // Save login details (for next use)
	            						// Success!
	            						if (listener != null) {listener.success();}
	            						return;
	            					}
	            				}
	            			}
	            		}
	            		else
	            		{
	            			logout();
	            			if (listener != null) {listener.failure("Login was unsuccessful.");}
	            			return;
	            		}
	            	}
	            }
            } 
            catch (JSONException e) { e.printStackTrace(); }
        }

        // Fail :(
        if (listener != null) { listener.failure(""); }
    }

    /**
     * When MPP is disabled this is a plain logout; otherwise a logout URL is requested for the
     * saved MPP guid, restored from storage first when it is null in memory.
     */
    public void mppLogout(final Listeners.PassFailListener logoutListener)
    {
    	try
    	{
    		if(application.isMppEnabled)
    		{
    			if (application.isNetworkAvailable())
    			{
    				if (application.mppGuid == null)
    				{
    					application.restoreMppGuid();
    				}
    				
    				if (application.mppGuid != null)
    				{
    		            String logoutURL = mContext.getString(R.string.dns_root)+ mContext.getString(R.string.urls_mppLogout);
    		            // The logout URL is built from the dns_root and urls_mppLogout string
    		            // resources, with {GUID} replaced by the saved MPP guid.
    		            logoutURL = logoutURL.replace("{GUID}",application.mppGuid);
    		            PS_HttpRetrieverV25.HttpRetrieverListenerV25 list = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {

    		                @Override
    		                public void finished(String xml, boolean fromCache) {

    		            		try
    		            		{
    		            			JSONObject responseObject = new JSONObject(xml);
    		            			
    		            			if(responseObject != null){
    		            				// Only an "error" value of exactly "0" counts as success;
    		            				// a missing field reads as "" and is reported as failure.
    		            				if(!responseObject.optString("error").equals("0")){
    		            					if(logoutListener!= null){
    		            						logoutListener.failure();
    		            					}
    		            				} else {
    		            					
    		            					// The guid is cleared in memory and then saved, so the
    		            					// cleared state is also what later restores will see.
    		            					application.mppGuid=null;
    		            					application.saveMppGuid();

    		            					if(logoutListener!= null){
    		            						logoutListener.success();
    		            					}
        		            				
    		            				}
    		            			}
    		            		}catch (Exception ex)
    		            		{
    		            			ex.printStackTrace();
    		            		}
    		                }

							@Override
							public void failed(DownloaderException ex) {
								if(logoutListener!= null){
									logoutListener.failure();
								}
							}

							@Override
							public void cancelled() {
								if(logoutListener!= null){
									logoutListener.failure();
								}
							}
    		            };
    		            PS_HttpRetrieverV25 downloader = new PS_HttpRetrieverV25(mContext, logoutURL, "feeds", true, list);
    		            downloader.execute();
    				}
    			}
    		}else
    		{
    			logout();
    		}
    	}catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    @Override
    protected void saveLogin(String username, String password)
    {
    	// In the alternate login mode the password is not stored; the login flag, username and the
    	// two reply identifiers go into "login_prefs_file".
    	if(application.isBostonGlobeEnabled)
    	{
	    	SharedPreferences prefs = mContext.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = prefs.edit();
	    	editor.putBoolean("loggedin", true);
	    	editor.putString("username", username);
	    	editor.putBoolean("BostonGlobeAPI", application.isBostonGlobeEnabled);
	    	editor.putString("BostonGlobeGUID", application.mBostonGlobeGuid);
	    	editor.putString("BostonGlobeUserID", application.mBostonGlobeUserId);
	        editor.commit();
    	}else
    	{
    		super.saveLogin(username, password);
    	}
    }
    
    @Override
    public Boolean isLoggedIn()
    {
    	// Must agree with saveLogin: the same mode flag picks which store is read.
    	if(application.isBostonGlobeEnabled)
    	{
        	SharedPreferences prefs = mContext.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
        	return prefs.getBoolean("loggedin", false);
    	}
    	else
    	{
    		return super.isLoggedIn();
    	}
    }
    
    @Override
    public Login getLogin()
    {
    	Login login = null;
    	if(application.isBostonGlobeEnabled)
    	{
        	SharedPreferences prefs = mContext.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
        	String username = prefs.getString("username","");
        	// In the alternate login mode the returned Login carries only the username, with a
        	// null password.
        	login = new Login(username,null);
    	}
    	else
    	{
    		login = super.getLogin();
    	}
    	return login;
    }
}
