/*
 * Gives scribe's OAuth 1.0a service its three endpoint URLs, each one a path appended to a single
 * prefix that is fixed at construction.
 */
package com.bravarel.auth;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

/**
 * Twitter's OAuth 1.0a endpoints, served under the app's server URL.
 */
public class TwitterAuthApi extends DefaultApi10a {

	private String mBaseUrl;

	public TwitterAuthApi(String serverUrl) {
		// The server URL is joined without a separator, so it must end in a slash for the endpoint
		// paths to come out right.
		mBaseUrl = serverUrl + "twitter/oauth/";
	}

	@Override
	public String getRequestTokenEndpoint() {
		return mBaseUrl + "request_token";
	}

	@Override
	public String getAccessTokenEndpoint() {
		return mBaseUrl + "access_token";
	}

	@Override
	public String getAuthorizationUrl(Token requestToken) {
		return mBaseUrl + "authorize?oauth_token=" + requestToken.getToken();
	}
}
