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
    public static final String INTERFACE_DESCRIPTOR = "android$support$customtabs$ICustomTabsCallback".replace('$', '.');

    void notifyActivityResized(int i, int i2, Bundle bundle) throws RemoteException;

    void notifyExtraCallback(String str, Bundle bundle) throws RemoteException;

    void notifyMessageChannelReady(Bundle bundle) throws RemoteException;

    void notifyNavigationEvent(int i, Bundle bundle) throws RemoteException;

    void notifyPostMessage(String str, Bundle bundle) throws RemoteException;

    void notifyRelationshipResult(int i, Uri uri, boolean z, Bundle bundle) throws RemoteException;

    Bundle callExtraWithResult(String str, Bundle bundle) throws RemoteException;

    public abstract class CallbackStub extends Binder implements TabCallback {
        public CallbackStub() {
            attachInterface(this, TabCallback.INTERFACE_DESCRIPTOR);
        }

        public static TabCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(TabCallback.INTERFACE_DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof TabCallback)) {
                return new CallbackProxy(iBinder);
            }
            return (TabCallback) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String typeId = TabCallback.INTERFACE_DESCRIPTOR;
            if (code >= 1 && code <= 16777215)
            {
                data.enforceInterface(typeId);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(typeId);
                    return true;

                case 2:
                    notifyNavigationEvent(data.readInt(), ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    return true;

                case 3:
                    notifyExtraCallback(data.readString(), ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    return true;

                case 4:
                    notifyMessageChannelReady(ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    reply.writeNoException();
                    return true;

                case 5:
                    notifyPostMessage(data.readString(), ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    reply.writeNoException();
                    return true;

                case 6:
                    notifyRelationshipResult(
                            data.readInt(),
                            ParcelHelper.readParcelable(data, Uri.CREATOR),
                            data.readInt() != 0,
                            ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    return true;

                case 7:
                    Bundle result = callExtraWithResult(data.readString(), ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    reply.writeNoException();
                    ParcelHelper.writeParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;

                case 8:
                    notifyActivityResized(data.readInt(), data.readInt(), ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    return true;

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class CallbackProxy implements TabCallback {
            private IBinder remote;

            CallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void notifyExtraCallback(String str, Bundle bundle) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(TabCallback.INTERFACE_DESCRIPTOR);
                    obtain.writeString(str);
                    ParcelHelper.writeParcelable(obtain, bundle, 0);
                    this.remote.transact(3, obtain, null, IBinder.FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void notifyNavigationEvent(int i, Bundle bundle) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(TabCallback.INTERFACE_DESCRIPTOR);
                    obtain.writeInt(i);
                    ParcelHelper.writeParcelable(obtain, bundle, 0);
                    this.remote.transact(2, obtain, null, IBinder.FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public Bundle callExtraWithResult(String str, Bundle bundle) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(TabCallback.INTERFACE_DESCRIPTOR);
                    obtain.writeString(str);
                    ParcelHelper.writeParcelable(obtain, bundle, 0);
                    this.remote.transact(7, obtain, obtain2, 0);
                    obtain2.readException();
                    return ParcelHelper.readParcelable(obtain2, Bundle.CREATOR);
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void notifyPostMessage(String str, Bundle bundle) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(TabCallback.INTERFACE_DESCRIPTOR);
                    obtain.writeString(str);
                    ParcelHelper.writeParcelable(obtain, bundle, 0);
                    this.remote.transact(5, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void notifyMessageChannelReady(Bundle bundle) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(TabCallback.INTERFACE_DESCRIPTOR);
                    ParcelHelper.writeParcelable(obtain, bundle, 0);
                    this.remote.transact(4, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void notifyRelationshipResult(int i, Uri uri, boolean z, Bundle bundle) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(TabCallback.INTERFACE_DESCRIPTOR);
                    obtain.writeInt(i);
                    ParcelHelper.writeParcelable(obtain, uri, 0);
                    obtain.writeInt(z ? 1 : 0);
                    ParcelHelper.writeParcelable(obtain, bundle, 0);
                    this.remote.transact(6, obtain, null, IBinder.FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }

            @Override
            public void notifyActivityResized(int i, int i2, Bundle bundle) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(TabCallback.INTERFACE_DESCRIPTOR);
                    obtain.writeInt(i);
                    obtain.writeInt(i2);
                    ParcelHelper.writeParcelable(obtain, bundle, 0);
                    this.remote.transact(8, obtain, null, IBinder.FLAG_ONEWAY);
                } finally {
                    obtain.recycle();
                }
            }
        }
    }

    class ParcelHelper {
        private static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        private static <T extends Parcelable> void writeParcelable(Parcel parcel, T t, int i) {
            if (t != null) {
                parcel.writeInt(1);
                t.writeToParcel(parcel, i);
                return;
            }
            parcel.writeInt(0);
        }
    }
}
