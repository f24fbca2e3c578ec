/*
 * Builds OAuth-signed HTTP GET requests. Each constructor creates a Signpost consumer, adds the
 * access token from AuthManager when one is stored, and signs the request in place. The parameter
 * form encodes the pairs into the URL query through withQuery, which SignedHttpDelete also uses.
 */
package com.bravarel.http;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.auth.AuthManager;

import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.scribe.model.Token;

public class SignedHttpGet extends HttpGet {
	
	public SignedHttpGet(String url) {
		super(url);
		
		CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer( 
			    "YOUR_CONSUMER_KEY", 
			    "YOUR_CONSUMER_SECRET"); 
		
		Token token = AuthManager.getInstance(BravaRelApplication.getContext()).getToken();
		// A null token means no user session is stored. Signing then uses only the consumer key
		// and secret.
		if (token != null)
			consumer.setTokenWithSecret(token.getToken(), token.getSecret());
		
		try
		{
			consumer.sign(this);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public SignedHttpGet(String url, List<BasicNameValuePair> params) {
        // withQuery runs before super, so the signed URL includes the pairs, which are also copied
        // into HttpParams below.
        super(withQuery(url, params));
        
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer( 
    		    "YOUR_CONSUMER_KEY", 
    		    "YOUR_CONSUMER_SECRET"); 
    
        Token token = AuthManager.getInstance(BravaRelApplication.getContext()).getToken();
        if (token != null)
            consumer.setTokenWithSecret(token.getToken(), token.getSecret());
    
        try
        {
        	HttpParams httpParams = new BasicHttpParams();
        	
        	for(BasicNameValuePair x : params){
        		httpParams.setParameter(x.getName(), x.getValue());
        	}
        	
        	this.setParams(httpParams);
        	
        	consumer.sign(this);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }
    
    /**
     * Returns url unchanged when params is null or empty. Otherwise it joins with '&' if url
     * already has a '?' and with '?' if not, then form-encodes the pairs in UTF-8. For example,
     * "/items" with a=1 and b="x y" gives "/items?a=1&b=x+y", and "/items?z=0" with the same pairs
     * gives "/items?z=0&a=1&b=x+y".
     */
    static String withQuery(String url, List<BasicNameValuePair> params) {
        if (params == null || params.isEmpty())
            return url;
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
    }
}
