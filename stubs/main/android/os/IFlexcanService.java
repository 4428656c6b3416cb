/*
 * Stand-in: the CAN service interface of the tablet's own system image (the "flexcan" system
 * service that RVCCommand binds). It is the device's, not the project's; this file gives only the
 * AIDL shape RVCCommand calls, so the app compiles and a local implementation can be registered.
 */
package android.os;

public interface IFlexcanService extends IInterface {
    /** Waits for the next CAN frame and latches it for get_dlc, get_id and get_data. */
    int Flexcan_dump(int a, int b) throws RemoteException;

    int get_dlc() throws RemoteException;

    int get_id() throws RemoteException;

    int get_data(int index) throws RemoteException;

    int set_data(int index, int value) throws RemoteException;

    /** Sends one frame built from the bytes given with set_data. */
    int Flexcan_send(int id, int dlc, int a, int b, int c, int d) throws RemoteException;

    abstract class Stub extends Binder implements IFlexcanService {
        static final String DESCRIPTOR = "android.os.IFlexcanService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local implementation attached to the binder. The device's transaction codes
         * are unknown, so no proxy is made for a remote binder: that answers null.
         */
        public static IFlexcanService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IFlexcanService) {
                return (IFlexcanService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
