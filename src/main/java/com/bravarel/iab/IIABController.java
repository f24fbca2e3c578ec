package com.bravarel.iab;

import android.content.Intent;

import com.bravarel.iab.utils.IConfiguration;

/**
 * This is interface controller for work with pay platforms.
 */
public interface IIABController {
    
    /**
     * Stays UNKNOWN until billing setup completes.
     */
    public enum BillingStatus {
        UNKNOWN,
        SUPPORTED,
        UNSUPPORTED;
    }
    
    /**
     * Each returns whether the set changed; registering an observer that is already present gives
     * false.
     */
    public boolean registerObserver(IIABObserver observer);
    public boolean unregisterObserver(IIABObserver observer);
    
    public BillingStatus checkBillingSupported();
    public BillingStatus checkSubscriptionSupported();

    /**
     * Sets the configuration. If this method is used, it must be called
     * before the init() method.
     *
     * @param config the app configuration.
     */
    public void setConfiguration(IConfiguration config);
    /**
     * Must be called after setConfiguration. It starts asynchronous setup.
     */
    public void init();
    
    public void onStart();
    public void onResume();
    public void onDestroy();

    public void requestPurchase(String item);
    public void requestPurchase(String item, String developerPayload);

    public void requestSubscription(String item);
    public void requestSubscription(String item, String developerPayload);

    /**
     * True means billing did not handle the result and the caller should.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
