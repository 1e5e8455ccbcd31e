/*
 * Runs when the device's messaging token changes: it fetches the new token, logs it at debug level
 * and passes it to sendRegistrationToServer.
 */
package sydavel.com.birddog;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }

    // The refreshed token is not forwarded anywhere.
    private void sendRegistrationToServer(String token) {
    }
}
