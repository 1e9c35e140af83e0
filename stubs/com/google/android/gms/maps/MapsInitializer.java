/* Stand-in for Google Maps' set-up (see MapView): nothing to load here, so it always succeeds. */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** 0 (success), as Google Play services' ConnectionResult.SUCCESS. */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
