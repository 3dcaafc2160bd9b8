package standin;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services on the device, which Robolectric lacks: a shadow of the
 * client library's GoogleApiAvailability that answers "available". The library's own detection
 * code runs unchanged around it.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesStandIn {

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
