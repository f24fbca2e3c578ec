/*
 * Callbacks that billing controllers send to their registered observers. IABController calls
 * onPurchaseStateChanged and onPurchaseFailed.
 */
package com.bravarel.iab;

import com.bravarel.iab.model.Transaction;

public interface IIABObserver {

    public void onPurchaseStateChanged(Transaction t);
    
    public void onPurchaseFailed();

    public void onSubscriptionExpired();

    public void onBillingChecked(boolean success);

    public void onSubscriptionChecked(boolean success);
}
