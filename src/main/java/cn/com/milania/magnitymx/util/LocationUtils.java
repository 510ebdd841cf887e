/*
 * A single shared instance wraps the system LocationManager, listens for location updates and
 * keeps the most recent fix. getInstance creates it lazily; registerListener starts updates once,
 * if fine-location permission is granted, and getLocation returns the last fix, null until the
 * first callback. unregisterListener stops updates and clears the shared instance, so the next
 * getInstance builds a new one from the context it is given. openLocationSwitch offers the system
 * location settings when neither GPS nor network location is on.
 */
package cn.com.milania.magnitymx.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.util.log.LogUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class LocationUtils {

	/**
	 * Held weakly so the shared instance does not keep an Activity alive; once it is collected,
	 * registerListener returns false and openLocationSwitch does nothing.
	 */
	private WeakReference<Context> mContext;
	private LocationManager mLocationManager;
	private LocationListener mLocationListener;
	/**
	 * Written by the listener on each update and read by getLocation.
	 */
	private Location mLocation;

	private volatile static LocationUtils mUniqueInstance;

	private LocationUtils(Context context) {
		mContext = new WeakReference<Context>(context);
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private String bestProvider() {
		List<String> providers = mLocationManager.getProviders(true);
		String provider = LocationManager.GPS_PROVIDER;
		if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
			provider = LocationManager.NETWORK_PROVIDER;
			if (MagApp.mIsInDeveloping) {
				LogUtils.i("NETWORK_PROVIDER");
			}
		} else if (providers.contains(LocationManager.GPS_PROVIDER)) {
			provider = LocationManager.GPS_PROVIDER;
			if (MagApp.mIsInDeveloping) {
				LogUtils.i("GPS_PROVIDER");
			}
		}

		return provider;
	}

	/**
	 * @return 定位监听是否成功
	 */
	public boolean registerListener() {
		boolean ret = false;
		// While a listener is registered a further call returns false without registering again.
		if (mLocationListener == null) {
			Context context = mContext.get();
			if (context != null) {
				// Without fine-location permission nothing is registered and false is returned.
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return ret;
				}

				mLocationListener = new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						mLocation = location;

						LogUtils.t("onLocationChanged " + location.getLatitude() + ", "
								+ location.getLongitude() + ", " + location.getAltitude());
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
						LogUtils.t("onStatusChanged " + provider);
					}

					@Override
					public void onProviderEnabled(String provider) {
						LogUtils.t("onProviderEnabled " + provider);
					}

					@Override
					public void onProviderDisabled(String provider) {
						LogUtils.t("onProviderDisabled " + provider);
					}
				};

				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setAltitudeRequired(true);
				if (mLocationManager != null) {
					// Updates arrive at most every 5000 ms and after at least 3 m of movement,
					// from a provider matching fine accuracy with altitude; the null looper means
					// the calling thread's Looper delivers the callbacks, so that thread must have
					// one.
					mLocationManager.requestLocationUpdates(5000, 3, criteria, mLocationListener, null);
				}

				// True is returned even when there is no LocationManager and nothing was
				// requested.
				ret = true;
			}
		}

		return ret;
	}

	public Location getLocation() {
		return mLocation;
	}

	public void unregisterListener() {
		if (mLocationListener != null) {
			mLocationManager.removeUpdates(mLocationListener);
			mLocationListener = null;
		}

		// Clearing the shared instance means the next getInstance builds a fresh object, with no
		// listener and no cached location.
		mUniqueInstance = null;
	}

	/**
	 * Double-checked locking on a volatile field creates at most one instance; the context is used
	 * only on creation and ignored on later calls.
	 */
	public static LocationUtils getInstance(Context context) {
		if (mUniqueInstance == null) {
			synchronized (LocationUtils.class) {
				if (mUniqueInstance == null) {
					mUniqueInstance = new LocationUtils(context);
				}
			}
		}

		return mUniqueInstance;
	}

	/**
	 * 判断定位开关是否打开
	 *
	 * @return 定位开关是否打开
	 */
	private boolean isLocationOpened() {
		// True when GPS or network location is enabled; false when neither is or there is no
		// LocationManager.
		return mLocationManager != null
				&& (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	public void openLocationSwitch() {
		final Context context = mContext.get();
		if (context == null) {
			return;
		}

		if (!isLocationOpened()) {
			AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.CustomAlertDialogBackground)
					.setTitle(R.string.locationSwitch)
					.setMessage(R.string.locationSwitchIsNotOn)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								// Cancel only closes the dialog.
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
								}
							})
					.create();

			alertDialog.show();
		}
	}
}
