/*
 * Declares a Binder interface with a single call, setMessage, and an abstract Stub that a service
 * subclasses to receive it; the Stub unpacks each incoming transaction and passes it to the
 * subclass's setMessage.
 */
package jp.norvemex.mb.tdrl.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IExtLockAppService extends IInterface {

    void setMessage(String message);

    abstract class Stub extends Binder implements IExtLockAppService {

        private static final String DESCRIPTOR = "jp.norvemex.mb.tdrl.aidl.IExtLockAppService";

        static final int TRANSACTION_setMessage = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface hand callers in the same process
            // this object directly, without going through transactions.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    break;

                case TRANSACTION_setMessage:
                    // Checks the interface token the caller wrote first; a mismatch throws before
                    // the string is read.
                    data.enforceInterface(DESCRIPTOR);
                    setMessage(data.readString());
                    reply.writeNoException();
                    break;

                default:
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }
    }

}
