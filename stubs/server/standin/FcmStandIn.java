package standin;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for Firebase Cloud Messaging's token service, which can't be reached here: a shadow of
 * the client library's FirebaseInstanceId. getToken answers the token FCM issued to this app
 * (none until a test or the example issues one), or fails with an IOException while a test makes
 * FCM unreachable. The library's own token fetch runs unchanged around it.
 */
@Implements(FirebaseInstanceId.class)
public class FcmStandIn {

    private static String sToken;
    private static boolean sReachable = true;

    /** FCM issues this token to the app. */
    public static void issue(String token) {
        sToken = token;
    }

    public static void setReachable(boolean reachable) {
        sReachable = reachable;
    }

    /** A new app process: no token issued, FCM reachable. */
    public static void reset() {
        sToken = null;
        sReachable = true;
    }

    @Implementation
    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        return Shadow.newInstanceOf(FirebaseInstanceId.class);
    }

    @Implementation
    public String getToken(String senderId, String scope) throws IOException {
        if (!sReachable) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return sToken;
    }
}
