/*
 * Builds an OAuth-signed multipart POST. The given form parts are added in list order to a
 * browser-compatible MultipartEntity and attached as the body. Signpost then signs the request
 * with the consumer key and secret plus the stored access token when AuthManager has one. A build
 * failure is wrapped in an IllegalStateException that keeps the cause.
 */
package com.bravarel.http;

import com.bravarel.app.BravaRelApplication;
import com.bravarel.auth.AuthManager;

import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.scribe.model.Token;

public class SignedMultipartHttpPost extends HttpPost {

	public SignedMultipartHttpPost(String url, List<FormBodyPart> params) {
		super(url);

		CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(
				"YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET");

		Token token = AuthManager.getInstance(BravaRelApplication.getContext()).getToken();
		if (token != null)
			consumer.setTokenWithSecret(token.getToken(), token.getSecret());

		try {
			MultipartEntity formEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			
			// A null params list throws here, and that exception is wrapped into the
			// IllegalStateException like any other build failure.
			for(int i=0;i<params.size();i++)
			{
				formEntity.addPart(params.get(i));
			}
			
			this.setEntity(formEntity);

			// A signing failure is raised to the caller, so no unsigned request is sent.
			consumer.sign(this);

		} catch (Exception e) {
			throw new IllegalStateException("Could not build signed request", e);
		}
	}
}
