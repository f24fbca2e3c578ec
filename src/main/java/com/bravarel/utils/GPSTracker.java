package com.bravarel.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * The device's location from the GPS and network providers, for the upload's coordinates.
 * getLocation starts listening (and takes the last known fix), stopUsingGPS stops.
 */
public class GPSTracker implements LocationListener {

	private static final long MIN_TIME_BW_UPDATES = 60 * 1000;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	private LocationManager mLocationManager;
	private Location mLocation;
	private boolean mCanGetLocation;

	public GPSTracker(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * canGetLocation becomes true when a provider is enabled and the location permission is
	 * granted. The newest last known fix of the enabled providers is kept until an update comes.
	 */
	public Location getLocation() {
		mCanGetLocation = false;
		try {
			for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
				if (mLocationManager.isProviderEnabled(provider)) {
					mCanGetLocation = true;
					mLocationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					Location last = mLocationManager.getLastKnownLocation(provider);
					if (last != null && (mLocation == null || last.getTime() > mLocation.getTime())) {
						mLocation = last;
					}
				}
			}
		} catch (SecurityException e) {
			mCanGetLocation = false;
		}
		return mLocation;
	}

	public void stopUsingGPS() {
		mLocationManager.removeUpdates(this);
	}

	public boolean canGetLocation() {
		return mCanGetLocation;
	}

	/**
	 * 0 until a location is known.
	 */
	public double getLatitude() {
		return mLocation != null ? mLocation.getLatitude() : 0;
	}

	public double getLongitude() {
		return mLocation != null ? mLocation.getLongitude() : 0;
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
	}
}
