/*
 * Gets a single location fix, using GPS when it is enabled and otherwise the network provider. The
 * first onLocationChanged passes the location to the listener and removes updates. If neither
 * provider is enabled, the listener gets false and null at once.
 */
package org.alvalix.velvalin.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.alvalix.velvalin.utils.delegates.OnLocationRequestFinishedListener;
import org.alvalix.nettalkcommon.utils.Logger;

public class LocationManagerService extends BaseService implements LocationListener {

    private LocationManager mLocationManager;
    private OnLocationRequestFinishedListener mListener;

    public LocationManagerService(Context context) {
        super(context);
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void getCurrentLocation(OnLocationRequestFinishedListener listener){

        // A null listener starts no location request.
        if(listener != null){
            mListener = listener;

            /**
             * first check for GPS then only go for Network location
             */

            if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                // Zero minimum time and distance ask for the first fix as soon as one is
                // available, since updates stop after it.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            } else if(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            } else {
                mListener.onLocationRequestFinishedListener(false, null);
            }
        }
    }

    public void stopLocationUpdates(){
        mLocationManager.removeUpdates(this);
    }

    //// LOCATION
    @Override
    public void onLocationChanged(Location location) {
        Logger.d("", "############################### on location changed called");
        // The listener is called before updates are removed, and no later fixes are delivered
        // after removal.
        mListener.onLocationRequestFinishedListener(true, location);
        stopLocationUpdates();
    }

    /**
     * Status and provider changes are ignored; a provider turned off mid-request does not notify
     * the listener.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
