/*
 * Builds an HTTP DELETE that carries a Signpost OAuth signature. It is signed with the fixed
 * consumer key and secret plus the user's access token and secret when AuthManager has one.
 * Signing happens inside each constructor, so the request is ready to run once built. The
 * parameter form first adds the pairs to the URL as a query string through
 * SignedHttpGet.withQuery.
 */
package com.bravarel.http;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.auth.AuthManager;

import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.scribe.model.Token;

public class SignedHttpDelete extends HttpDelete {

	public SignedHttpDelete(String url) {
		super(url);

		CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(
				"YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET");

		Token token = AuthManager.getInstance(BravaRelApplication.getContext())
				.getToken();
		// With no stored token, the request is signed with the consumer credentials alone.
		if (token != null)
			consumer.setTokenWithSecret(token.getToken(), token.getSecret());

		try {
			consumer.sign(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public SignedHttpDelete(String url, List<BasicNameValuePair> params) {
		// The query is added before super runs, so the URL that gets signed already holds the
		// pairs. The same pairs are also copied into the request's HttpParams below.
		super(SignedHttpGet.withQuery(url, params));

		CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(
				"YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET");

		Token token = AuthManager.getInstance(BravaRelApplication.getContext()).getToken();
		if (token != null)
			consumer.setTokenWithSecret(token.getToken(), token.getSecret());

		try {
			HttpParams httpParams = new BasicHttpParams();

			for (BasicNameValuePair x : params) {
				httpParams.setParameter(x.getName(), x.getValue());
			}

			this.setParams(httpParams);

			consumer.sign(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
