/*
 * Runs in-app billing through IabHelper and reports results to the inherited observers. init
 * builds the helper from the configured public key and starts setup, and onIabSetupFinished then
 * records billing and subscription support. Purchase and subscription requests launch the helper's
 * purchase flow. mPurchaseFinishedListener handles the result: it checks the outcome, the
 * developer payload and the signature, then builds a Transaction for the observers. The host
 * activity must forward onActivityResult so that the flow can complete.
 */
package com.bravarel.iab;

import android.app.Activity;
import android.content.Intent;

import com.bravarel.iab.model.Transaction;
import com.bravarel.iab.utils.IabHelper;
import com.bravarel.iab.utils.IabResult;
import com.bravarel.iab.utils.Inventory;
import com.bravarel.iab.utils.Logger;
import com.bravarel.iab.utils.Purchase;
import com.bravarel.iab.utils.Security;

public class IABController extends IABAbstractController 
	implements IabHelper.OnIabSetupFinishedListener {

    public static final String LOG_TAG = "IABController";

    public static final String PURCHASE_ITEM_PROMO = "image_promotion";
    public static final String PURCHASE_ITEM_PREFIX = "photo_filter_";
    public static final String PURCHASE_ITEM_INCOGNITO = PURCHASE_ITEM_PREFIX + "incognito";
    public static final String PURCHASE_ITEM_CRAFTWERK = PURCHASE_ITEM_PREFIX + "craftwerk";
    public static final String PURCHASE_ITEM_OBLIQUE = PURCHASE_ITEM_PREFIX + "oblique";
    public static final String PURCHASE_ITEM_MACHE = PURCHASE_ITEM_PREFIX + "mache";

    private static final int RC_REQUEST = 10001; // some arbitrary number to
											     // associate with the purchase

    private static final String DEVELOPER_PAYLOAD_SECRET = "DEVELOPER_PAYLOAD_PLACEHOLDER";

    private IabHelper mHelper;
    private boolean debug = false;

    private Activity context;
    
    
    //Status of billing support
    private BillingStatus billingStatus = BillingStatus.UNKNOWN;
    private BillingStatus subscriptionStatus = BillingStatus.UNKNOWN;
    
    /**
     * Verifies the developer payload of a purchase.
     */
    boolean verifyDeveloperPayload(Purchase p) {
    	// The payload must equal DEVELOPER_PAYLOAD_SECRET exactly, and a null purchase or payload
    	// gives false. The one-argument request methods send that constant, so purchases made with
    	// any other developerPayload are reported as failed.
    	boolean isValid = false;
    	if(p != null) {
	    	String payload = p.getDeveloperPayload();
	        if(payload != null && DEVELOPER_PAYLOAD_SECRET.equals(payload)) {
	        	isValid = true;
	        }
    	}
        return isValid;
    }

    // Listener for purchase status changed.
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
        new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                Logger.d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + info);

                // Each failure branch calls onPurchaseFailed on every observer and returns, so
                // onPurchaseStateChanged is reached only after all checks pass.
                if (result == null || result.isFailure()) {
                    Logger.w(LOG_TAG, "Error purchasing: " + result);
                    
                    for(IIABObserver o : observers) {
                        o.onPurchaseFailed();
                    }
                    return;
                }
                else if(!verifyDeveloperPayload(info)) {
                	// A null info also ends here, because verifyDeveloperPayload rejects null, so
                	// the info calls below never see null.
                	Logger.w(LOG_TAG, "Error purchasing. Authenticity verification failed.");
                    
                    for(IIABObserver o : observers) {
                        o.onPurchaseFailed();
                    }
                    return;
                }
                else if(!debug) {
                	// This check runs only when debug is false. Any exception thrown during
                	// verification counts as a failure.
                	try {
						if(!Security.verifyPurchase(configuration.getPublicKey(), info.getOriginalJson(), info.getSignature())) {
							Logger.w(LOG_TAG, "Signature does not match data.");
		                    for(IIABObserver o : observers) {
		                        o.onPurchaseFailed();
		                    }
		                    return;
						} else {
							Logger.d(LOG_TAG, "Success. Signature is match data.");
						}
					} catch (Exception e) {
						e.printStackTrace();
						Logger.e(LOG_TAG, "Exception. Signature does not match data.");
                        for(IIABObserver o : observers) {
                            o.onPurchaseFailed();
                        }
                        return;
					}
                }

                String productId = info.getSku();
                Transaction t = new Transaction(info.getItemType(), info.getOrderId(), info.getPackageName(), productId 
                		, info.getPurchaseTime(), info.getPurchaseState(), info.getDeveloperPayload()
                		, info.getToken(), info.getSignature(), info.getOriginalJson());
                

                for(IIABObserver o : observers) {
                    o.onPurchaseStateChanged(t);
                }

                // Only the PURCHASE_ITEM_PROMO product is consumed, and no listener is passed.
                // Exceptions from the consume call are ignored, and the success log still runs.
                try {
                	if(productId.equals(IABController.PURCHASE_ITEM_PROMO)) {
                        mHelper.consumeAsync(info, null);
                    }
                } catch (Exception e) {
                } finally {
                }

                Logger.d(LOG_TAG, "Purchase successful.");
            }
    };
    
    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Logger.d(LOG_TAG, "Query inventory finished.");
        }
    };
    
    /**
     * @param context
     */
    public IABController(Activity context) {
        super(context);
        this.context = context;
    }

	@Override
    public BillingStatus checkBillingSupported() {
        return billingStatus;
    }

	@Override
    public BillingStatus checkSubscriptionSupported() {
        return subscriptionStatus;
    }

	@Override
    public void init() {
        // setConfiguration must be called before init, otherwise init throws before any helper
        // exists.
        if(configuration == null) {
            throw new RuntimeException("Please create configuration with your app's public key. See IConfiguration.");
        }

        mHelper = new IabHelper(context, configuration.getPublicKey());
        
        // This controller is the setup listener, so the setup result arrives in
        // onIabSetupFinished.
        mHelper.startSetup(this);
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(debug);
    }
	
	@Override
    public void onStart() {
        
    }

	@Override
    public void onResume() {
        
    }

	@Override
    public void requestPurchase(final String itemId) {
		requestPurchase(itemId, DEVELOPER_PAYLOAD_SECRET);
    }
	
	@Override
    public void requestPurchase(final String itemId, final String developerPayload) {
		// With a null activity the request is dropped. Otherwise the flow is launched on the UI
		// thread. Errors are only printed, including a null helper before init or after onDestroy,
		// and no observer is told.
		if(context != null) {
			context.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	try {
	            		mHelper.launchPurchaseFlow(context, itemId, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
	            		
	            	} catch(Exception e){
	            		e.printStackTrace();
	            	}
	            }
	        });
		}
		
    }

	@Override
    public void requestSubscription(String itemId) {
        requestSubscription(itemId, DEVELOPER_PAYLOAD_SECRET);
    }

	@Override
    public void requestSubscription(String itemId,
            String developerPayload) {

        // Unlike requestPurchase, this launches on the calling thread. It shares RC_REQUEST and
        // the purchase listener, so subscriptions go through the same checks.
        try {
            mHelper.launchPurchaseFlow(context, itemId, RC_REQUEST,
                    mPurchaseFinishedListener, developerPayload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
    public void onIabSetupFinished(IabResult result) {
		// On a null or failed result both statuses stay UNKNOWN and no inventory query is made.
		if (result == null || !result.isSuccess()) {
			Logger.e(LOG_TAG, "Problem setting up in-app billing: " + result);
			return;
		}

		// This line is reached only after a successful result, so billingStatus becomes SUPPORTED.
		billingStatus = (result.isSuccess()) ? BillingStatus.SUPPORTED : BillingStatus.UNSUPPORTED;
		subscriptionStatus = (mHelper.subscriptionsSupported()) ? BillingStatus.SUPPORTED : BillingStatus.UNSUPPORTED;

		try {
			// Invoked when in-app billing setup is finished.

	        if (mHelper != null) {
	        	mHelper.queryInventoryAsync(true, mGotInventoryListener);
	        }
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	@Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

		// Returns true only when a helper exists and reports the result as not its own. If the
		// helper handled it, or is null after onDestroy, the method logs and returns false.
		boolean isHelperResult = true;
        
        if(mHelper != null) {
            isHelperResult = mHelper.handleActivityResult(requestCode, resultCode, data);
        } 
        
        if(!isHelperResult) {
        	return true;
        }
        
        Logger.d(LOG_TAG, "onActivityResult handled by IABUtil.");
        return false;
    }

	@Override
    public void onDestroy() {
    	try {
	        if (mHelper != null) mHelper.dispose();
	        mHelper = null;
    	} catch (Exception e) {
			e.printStackTrace();
		} finally {
	    }
        
    }
}
