// Stand-in for Google Play services' Result (the Play services app is not rebuilt): a call outcome
// carrying a Status.
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
