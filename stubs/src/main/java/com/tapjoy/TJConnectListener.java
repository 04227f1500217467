// Stand-in for the Tapjoy SDK's TJConnectListener (Tapjoy's ad service is not rebuilt).
package com.tapjoy;

public interface TJConnectListener {

    void onConnectSuccess();

    void onConnectFailure();
}
