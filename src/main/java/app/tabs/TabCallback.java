/*
 * Defines a Binder interface that carries Custom Tabs callback messages, together with the stub
 * and proxy that marshal them across processes. A sender holds a CallbackProxy, which writes each
 * call into a Parcel under a fixed transaction code. On the receiving side,
 * CallbackStub.onTransact reads the Parcel back in the same field order and calls the matching
 * abstract method. ParcelHelper gives both sides one shared nullable encoding for Parcelable
 * arguments. Codes 2, 3, 6 and 8 are sent one-way, while 4, 5 and 7 wait for a reply.
 */
package app.tabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface TabCallback extends IInterface {
    /**
     * Replacing '$' with '.' gives android.support.customtabs.ICustomTabsCallback. Both ends must
     * use the same descriptor, because the stub checks it on each call and asInterface looks it
     * up.
     */
    public static final String INTERFACE_DESCRIPTOR = "android$support$customtabs$ICustomTabsCallback".replace('$', '.');

    void notifyActivityResized(int height, int width, Bundle bundle) throws RemoteException;

    void notifyExtraCallback(String callbackName, Bundle bundle) throws RemoteException;

    void notifyMessageChannelReady(Bundle bundle) throws RemoteException;

    void notifyNavigationEvent(int navigationEvent, Bundle bundle) throws RemoteException;

    void notifyPostMessage(String message, Bundle bundle) throws RemoteException;

    void notifyRelationshipResult(int relation, Uri uri, boolean result, Bundle bundle) throws RemoteException;

    Bundle callExtraWithResult(String callbackName, Bundle bundle) throws RemoteException;

    /**
     * Subclass this on the receiving side and implement the seven callback methods. The
     * constructor registers the object under the descriptor so that asInterface can find it in the
     * same process.
     */
    public abstract class CallbackStub extends Binder implements TabCallback {
        public CallbackStub() {
            attachInterface(this, TabCallback.INTERFACE_DESCRIPTOR);
        }

        public static TabCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process this returns the stub itself, which is then used directly with
            // no Parcel marshalling. Otherwise a CallbackProxy wraps the remote binder.
            IInterface localInterface = binder.queryLocalInterface(TabCallback.INTERFACE_DESCRIPTOR);
            if (localInterface == null || !(localInterface instanceof TabCallback)) {
                return new CallbackProxy(binder);
            }
            return (TabCallback) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String typeId = TabCallback.INTERFACE_DESCRIPTOR;
            // Only codes in the user call range carry an interface token. enforceInterface throws
            // a SecurityException if the token does not match the descriptor.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION)
            {
                data.enforceInterface(typeId);
            }
            switch (code) {
                // INTERFACE_TRANSACTION is a system code outside the call range. It is answered
                // with the descriptor and gets no token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(typeId);
                    return true;

                // The codes mirror the proxy. FIRST_CALL_TRANSACTION is 1, so case 2 is
                // FIRST_CALL_TRANSACTION + 1. Code 1 has no case here and falls through to
                // super.onTransact.
                case 2:
                    // One-way cases write nothing to reply, because a FLAG_ONEWAY caller passes no
                    // reply Parcel.
                    notifyNavigationEvent(data.readInt(), ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    return true;

                case 3:
                    notifyExtraCallback(data.readString(), ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    return true;

                case 4:
                    notifyMessageChannelReady(ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    // Two-way calls must write the no-exception header, because the proxy calls
                    // readException before it reads anything else.
                    reply.writeNoException();
                    return true;

                case 5:
                    notifyPostMessage(data.readString(), ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    reply.writeNoException();
                    return true;

                case 6:
                    // Java evaluates arguments left to right, so the reads happen in the order the
                    // proxy wrote them: an int, a nullable Uri, an int flag where any non-zero
                    // value means true, then a nullable Bundle.
                    notifyRelationshipResult(
                            data.readInt(),
                            ParcelHelper.readParcelable(data, Uri.CREATOR),
                            data.readInt() != 0,
                            ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    return true;

                case 7:
                    Bundle result = callExtraWithResult(data.readString(), ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    reply.writeNoException();
                    // A null result is written as the single int 0, which the proxy's
                    // readParcelable turns back into null.
                    ParcelHelper.writeParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;

                case 8:
                    // height is read first and width second, matching the proxy's write order.
                    // Swapping the order on either side would silently swap the dimensions.
                    notifyActivityResized(data.readInt(), data.readInt(), ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    return true;

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Used when the binder lives in another process. Each method obtains fresh Parcels and
         * recycles them in finally, even when transact throws.
         */
        private static class CallbackProxy implements TabCallback {
            private IBinder remote;

            CallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void notifyExtraCallback(String callbackName, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TabCallback.INTERFACE_DESCRIPTOR);
                    data.writeString(callbackName);
                    ParcelHelper.writeParcelable(data, bundle, 0);
                    // FLAG_ONEWAY returns without waiting for the receiver. No reply Parcel is
                    // passed, so exceptions on the receiving side are not reported back.
                    this.remote.transact(3, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void notifyNavigationEvent(int navigationEvent, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TabCallback.INTERFACE_DESCRIPTOR);
                    data.writeInt(navigationEvent);
                    ParcelHelper.writeParcelable(data, bundle, 0);
                    this.remote.transact(2, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public Bundle callExtraWithResult(String callbackName, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TabCallback.INTERFACE_DESCRIPTOR);
                    data.writeString(callbackName);
                    ParcelHelper.writeParcelable(data, bundle, 0);
                    // Flag 0 makes this a blocking call. readException rethrows any exception sent
                    // back by the stub before the Bundle is read.
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                    return ParcelHelper.readParcelable(reply, Bundle.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void notifyPostMessage(String message, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TabCallback.INTERFACE_DESCRIPTOR);
                    data.writeString(message);
                    ParcelHelper.writeParcelable(data, bundle, 0);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, the object that identifies the other side.
                return this.remote;
            }

            @Override
            public void notifyMessageChannelReady(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TabCallback.INTERFACE_DESCRIPTOR);
                    ParcelHelper.writeParcelable(data, bundle, 0);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void notifyRelationshipResult(int relation, Uri uri, boolean result, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TabCallback.INTERFACE_DESCRIPTOR);
                    data.writeInt(relation);
                    ParcelHelper.writeParcelable(data, uri, 0);
                    // The boolean travels as int 1 or 0, and the stub reads it back with != 0.
                    data.writeInt(result ? 1 : 0);
                    ParcelHelper.writeParcelable(data, bundle, 0);
                    this.remote.transact(6, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void notifyActivityResized(int height, int width, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TabCallback.INTERFACE_DESCRIPTOR);
                    data.writeInt(height);
                    data.writeInt(width);
                    ParcelHelper.writeParcelable(data, bundle, 0);
                    this.remote.transact(8, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * A class nested in an interface is implicitly static. Its private methods stay reachable from
     * the stub and proxy because all of them sit inside the same top-level type.
     */
    class ParcelHelper {
        /**
         * Reads the marker int first. A 0 means null, and nothing more is read; any other value
         * means a payload follows for creator to rebuild.
         */
        private static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * For example, a null Bundle is written as the single int 0, while a non-null one writes 1
         * followed by the Bundle's own data. This encoding must stay the exact inverse of
         * readParcelable.
         */
        private static <T extends Parcelable> void writeParcelable(Parcel parcel, T value, int flags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }
}
