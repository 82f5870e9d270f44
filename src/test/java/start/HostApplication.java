package start;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.mlkit.common.sdkinternal.MlKitContext;

import game.base.MyApplication;

/**
 * The app's own application class, with the host's part that Robolectric leaves out: Android
 * creates the manifest's content providers (FirebaseInitProvider, MlKitInitProvider,
 * FacebookInitProvider, in their init order) before Application.onCreate.
 */
public class HostApplication extends MyApplication {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        MlKitContext.initializeIfNeeded(this);
        FacebookSdk.sdkInitialize(this);
        super.onCreate();
    }
}
