/*
 * Builds OAuth-signed HTTP PUT requests with Signpost, using the fixed consumer key and secret
 * and, when AuthManager stores one, the user's access token. The parameter form carries the pairs
 * as a UTF-8 url-encoded form body, not as a URL query, and attaches that body before signing.
 */
package com.bravarel.http;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.auth.AuthManager;

import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.scribe.model.Token;

public class SignedHttpPut  extends HttpPut {
	
	public SignedHttpPut(String url) {
        super(url);
        
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer( 
    		    "YOUR_CONSUMER_KEY", 
    		    "YOUR_CONSUMER_SECRET");  
            
        Token token = AuthManager.getInstance(BravaRelApplication.getContext()).getToken();
        // With no stored token, the request is signed with the consumer credentials alone.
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
    
    public SignedHttpPut(String url, List<BasicNameValuePair> params) {
        super(url);
        
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer( 
    		    "YOUR_CONSUMER_KEY", 
    		    "YOUR_CONSUMER_SECRET"); 
        
        Token token = AuthManager.getInstance(BravaRelApplication.getContext()).getToken();
        if (token != null)
        	consumer.setTokenWithSecret(token.getToken(), token.getSecret());
    
        try
        {
        	// Set before sign, because Signpost takes url-encoded form fields from the body into
        	// the signature. Swapping the two steps would sign the request without its fields.
        	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,  
                    HTTP.UTF_8);
        	
        	this.setEntity(entity);
        	
        	consumer.sign(this);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }
}
