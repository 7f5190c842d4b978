/*
 * Defines a Binder interface, in the usual AIDL shape, for enqueueing a notification with a
 * package name, id and tag. Stub.asInterface turns an IBinder into the interface: null for a null
 * binder, the local object when the binder lives in this process, otherwise a Proxy. The Proxy
 * marshals the arguments into a Parcel in a fixed order, which the receiving side must read back
 * in the same order. ParcelHelper writes the notification behind a presence flag so that null can
 * be sent.
 */
package app.sidechannel;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface NotificationSideChannel extends IInterface
{

    abstract class ParcelHelper {

        /**
         * Writes 1 and then the parcelable, or 0 alone for null, so the reader must read the int
         * before deciding whether an object follows.
         */
        private static void writeNullableParcelable(Parcel parcel, Parcelable parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }

    /**
     * Replacing each '$' with '.' yields the dotted descriptor
     * "android.support.v4.app.INotificationSideChannel", which both sides must share for the
     * interface token check.
     */
    public static final String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$', '.');
    
    public void enqueueNotification(String packageName, int id, String tag, Notification notification) throws RemoteException;

    public static abstract class Stub extends Binder implements NotificationSideChannel {

        public static NotificationSideChannel asInterface(IBinder mRemote)
        {
            if(mRemote == null)
            {
                return null;
            }
            // A non-null result that implements this interface means caller and binder share a
            // process, so calls go direct without parceling.
            IInterface localInterface = mRemote.queryLocalInterface(DESCRIPTOR);
            if((localInterface != null) && ((localInterface instanceof NotificationSideChannel)))
            {
                return ((NotificationSideChannel) localInterface);
            }
            return new NotificationSideChannel.Stub.Proxy(mRemote);
        }

        // Client-side proxy that forwards calls to a remote binder.
        private static class Proxy implements NotificationSideChannel
        {
            private IBinder mRemote;
            Proxy(IBinder mRemote)
            {
                this.mRemote = mRemote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            // Sends transaction code 1 one-way; no reply is read.
            @Override
            public void enqueueNotification(String pkg, int id, String tag, Notification notification)
                    throws RemoteException
            {
                // The parcel comes from the system pool and is recycled in finally, even when
                // transact throws.
                Parcel localParcel = Parcel.obtain();
                try
                {
                    // The token first, then package, id, tag and notification; this order is the
                    // wire format.
                    localParcel.writeInterfaceToken(DESCRIPTOR);
                    localParcel.writeString(pkg);
                    localParcel.writeInt(id);
                    localParcel.writeString(tag);

                    ParcelHelper.writeNullableParcelable(localParcel, notification, 0);
                    mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, localParcel, null, IBinder.FLAG_ONEWAY);
                }
                finally{
                    localParcel.recycle();
                }
            }
        }
    }
}
