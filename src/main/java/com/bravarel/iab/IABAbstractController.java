/*
 * Base class that holds the state shared by billing controllers: the configuration, a set of
 * observers, the billing and subscription statuses and the context. IABController extends it and
 * notifies the observers in this set. getSalt reads its value from whatever configuration has been
 * set.
 */
package com.bravarel.iab;

import android.content.Context;

import com.bravarel.iab.utils.IConfiguration;
import com.bravarel.iab.utils.Logger;

import java.util.HashSet;
import java.util.Set;

public abstract class IABAbstractController implements IIABController {

    private static final String LOG_TAG = "AbstractBillingController";

    protected IConfiguration configuration = null;
    /**
     * The observer set is a HashSet, so registering the same observer twice keeps one entry and
     * the second call returns false.
     */
    protected Set<IIABObserver> observers = new HashSet<IIABObserver>();

    protected BillingStatus billingStatus = BillingStatus.UNKNOWN;
    protected BillingStatus subscriptionStatus = BillingStatus.UNKNOWN;
    protected Context context;

    protected IABAbstractController(Context context) {
        this.context = context;
    }
    
	@Override
    public boolean registerObserver(IIABObserver observer) {
        return observers.add(observer);
    }

    @Override
    public boolean unregisterObserver(IIABObserver observer) {
        return observers.remove(observer);
    }
    
    @Override
    public void setConfiguration(IConfiguration config) {
        this.configuration = config;
    }

    /**
     * Returns the configuration's salt. With no configuration, or a null salt, it logs a warning
     * and returns null.
     */
    protected byte[] getSalt() {
        byte[] salt = null;
        if(configuration != null) {
        	salt = configuration.getObfuscationSalt();
            if (null != salt) {
                return salt;
            }
        }
        

        Logger.w(LOG_TAG, "Can't (un)obfuscate purchases without salt");
        return salt;
    }
}
