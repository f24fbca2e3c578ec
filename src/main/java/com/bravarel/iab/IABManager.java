/*
 * Static entry point that owns one shared IIABController. init creates an IABController, sets the
 * configuration, registers the observer and starts setup, in that order. The static lifecycle
 * methods forward to that controller and print any exception. Calling init again replaces the
 * controller without calling onDestroy on the old one.
 */
package com.bravarel.iab;

import android.app.Activity;

import com.bravarel.iab.utils.IConfiguration;

public class IABManager {

    private static final String TAG
            = "IABManager";
    
    private static IIABController controller = null;
    
    private IABManager() {
    }
    
    /**
     * This is method initialize IAB controller.
     * 
     * @param context 
     * @param configuration 
     * @param observer 
     */
    public static void init(Activity context, IConfiguration configuration, IIABObserver observer) {
    	controller = new IABController(context);
        controller.setConfiguration(configuration);
        controller.registerObserver(observer);
        controller.init();
    }
    
    
    /**
     * Returns the instance of this singleton.
     */
    public static IABManager getInstance() {
        return InstanceHolder.instance;
    }
    
    /**
     * Throws IllegalAccessError until the static init has run, even though getInstance always
     * succeeds.
     */
    public IIABController getController() {
        if (null == controller) {
            throw new IllegalAccessError("IAP Manager is not initialized. Need call init method.");
        }
        return controller;
    }

    public static void onStart() {
    	try {
	        if (controller != null) {
	        	controller.onStart();
	        }
    	} catch (Exception e) {
			e.printStackTrace();
		} finally {
	    }
    }

    public static void onResume() {
    	try {
	        if (controller != null) {
	        	controller.onResume();
	        }
    	} catch (Exception e) {
			e.printStackTrace();
		} finally {
	    }
    }

    public static void onDestroy() {
    	try {
	        if (controller != null) {
	        	controller.onDestroy();
	        }
    	} catch (Exception e) {
			e.printStackTrace();
		} finally {
	    }
        
    }


    /**
     * The JVM creates the instance when this holder class is first initialized, which happens on
     * the first getInstance call.
     */
    private static class InstanceHolder {

        public static IABManager instance = new IABManager();
    }

}
