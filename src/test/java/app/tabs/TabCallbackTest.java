/*
 * Checks TabCallback.CallbackStub in both binder roles. Given the stub itself, asInterface returns
 * the stub; given a binder without the local interface, it returns a proxy whose calls travel as
 * parcels into stub.transact. The anonymous stub records each call as a string, so the list shows
 * all six notifications arriving in order with their arguments, null bundles included, and
 * callExtraWithResult bringing its reply Bundle back.
 */
package app.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TabCallbackTest {
    @Test
    public void proxyCarriesEachTransactionToTheCallback() throws RemoteException {
        List<String> calls = new ArrayList<>();
        TabCallback.CallbackStub stub = new TabCallback.CallbackStub() {
            public void notifyNavigationEvent(int i, Bundle b) { calls.add("nav " + i + " " + b.getString("k")); }
            public void notifyExtraCallback(String s, Bundle b) { calls.add("extra " + s + " " + b); }
            public void notifyMessageChannelReady(Bundle b) { calls.add("ready " + b.getInt("n")); }
            public void notifyPostMessage(String s, Bundle b) { calls.add("post " + s); }
            public void notifyRelationshipResult(int i, Uri u, boolean z, Bundle b) { calls.add("rel " + i + " " + u + " " + z); }
            public void notifyActivityResized(int height, int width, Bundle b) { calls.add("resized " + height + "x" + width); }
            public Bundle callExtraWithResult(String s, Bundle b) {
                Bundle r = new Bundle();
                r.putString("echo", s + b.getString("k"));
                return r;
            }
        };
        assertSame(stub, TabCallback.CallbackStub.asInterface(stub));

        // A binder without the local interface, as the callback looks from another process.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Binder.transact calls the stub's onTransact, which turns each transaction code
                // into a call on the methods above.
                return stub.transact(code, data, reply, flags);
            }
        };
        TabCallback proxy = TabCallback.CallbackStub.asInterface(remote);
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        extras.putInt("n", 7);
        proxy.notifyNavigationEvent(5, extras);
        // A null Bundle survives the round trip as null and is recorded as "extra e null".
        proxy.notifyExtraCallback("e", null);
        proxy.notifyMessageChannelReady(extras);
        proxy.notifyPostMessage("m", extras);
        proxy.notifyRelationshipResult(2, Uri.parse("https://a.test/"), true, null);
        // Distinct height and width values show that the two ints keep their order.
        proxy.notifyActivityResized(300, 200, extras);

        assertEquals(Arrays.asList("nav 5 v", "extra e null", "ready 7", "post m",
                "rel 2 https://a.test/ true", "resized 300x200"), calls);
        // "q" plus the k value "v" gives "qv", so the reply Bundle comes back through the proxy.
        assertEquals("qv", proxy.callExtraWithResult("q", extras).getString("echo"));
    }
}
