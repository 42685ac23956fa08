/*
 * Base callback for location lookups, with empty default handlers for a coordinate result, a
 * refined result with city name, or failure.
 */
package com.zenbefen.android.main.setting;

import java.util.List;

public abstract class CurrentLocationListener {

    public void onReceiveLocationSuccess(String latitude,String longitude){
    }

    public void onGetAccurateLocation(List<String> data,String cityName){
    }

    public void onReceiveLocationFail(){
    }


}
