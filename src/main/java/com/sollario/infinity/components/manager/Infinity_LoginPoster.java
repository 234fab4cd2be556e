/*
 * Runs the login request on a background thread by filling the credential placeholders in a URL
 * template and issuing an HTTP GET with the Apache client. The username and password are
 * URL-encoded; a null password or an empty third credential becomes an empty string. The body text
 * is returned as the result; any protocol, IO or other error yields an empty string, which the
 * caller's JSON parse rejects as a failed login.
 */
package com.sollario.infinity.components.manager;

import android.text.TextUtils;

import com.sollario.infinity.utils.StaticUtils;
import com.sollario.subscriptionsdk.managers.login.PS_LoginPoster;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

// Infinity Login
public class Infinity_LoginPoster extends PS_LoginPoster
{

    protected String infinityURL;
    protected String thirdCredential;

    public Infinity_LoginPoster(String Infinity_URL, String userName, String password,String thirdCredential, String applicationPackage, String deviceID, HttpRetrieverListener listener) 
    {
    	super(userName, password, applicationPackage, deviceID, listener);
        infinityURL = Infinity_URL;
        this.thirdCredential = thirdCredential;
    }

    @Override
    protected String doInBackground(Object... params) { 	

        // Names the worker thread after this class so it can be told apart in thread dumps.
        Thread.currentThread().setName(this.getClass().getSimpleName());
        String responseText = "";
        try
        {
        	String ress = infinityURL.replace("{CREDENTIAL_1}", StaticUtils.urlEncode(userName));
        	if(password!=null)
        	{
        		ress = ress.replace("{CREDENTIAL_2}", StaticUtils.urlEncode(password));
        	}
        	else
        	{
        		 ress = ress.replace("{CREDENTIAL_2}", "");
        	}
        	
        	if(TextUtils.isEmpty(thirdCredential))
        	{
        		ress = ress.replace("{CREDENTIAL_3}", "");
        	}else
        	{
        		// Unlike the first two credentials, this value is inserted without URL-encoding.
        		ress = ress.replace("{CREDENTIAL_3}", thirdCredential);
        	}
    		
    
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(ress);

            try 
            {
                HttpResponse response = httpclient.execute(httpget);
                responseText = EntityUtils.toString(response.getEntity());
            } 
            catch (ClientProtocolException e) { responseText = "";}
            catch (IOException e) { responseText = ""; }
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        return responseText;
    }
}
