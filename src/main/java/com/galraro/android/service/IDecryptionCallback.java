/*
 * Defines a Binder callback interface for decryption events and the generated-style plumbing that
 * carries those calls between processes. The abstract Stub receives incoming transactions, and the
 * Proxy sends outgoing ones. Each of the three methods has a fixed transaction code. Proxy writes
 * the interface token and then the arguments in a set order, and Stub's onTransact reads them back
 * in exactly that order before calling the implementation. Calls are synchronous: the caller
 * blocks until the reply arrives, and a remote exception is rethrown locally by readException.
 */
package com.galraro.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDecryptionCallback extends IInterface {
	public void trackDecrypted(int pass, String path, int index, boolean clearQueue) throws RemoteException;
	public void decryptionProgress(int uid, String path, float completePercent, int index) throws RemoteException;
	public void decryptionCancelled(int index) throws RemoteException;

	public static abstract class Stub extends Binder implements IDecryptionCallback {
		private static final String DESCRIPTOR = "com.galraro.android.service.IDecryptionCallback";

		/**
		 * Codes start at FIRST_CALL_TRANSACTION because lower values are reserved by the system,
		 * such as INTERFACE_TRANSACTION. Stub and Proxy must agree on these numbers, so reordering
		 * them breaks any already-built peer.
		 */
		static final int TRANSACTION_trackDecrypted = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_decryptionProgress = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_decryptionCancelled = (IBinder.FIRST_CALL_TRANSACTION + 2);

		public Stub() {
			// Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
			// return it directly to callers in the same process, so no parceling takes place.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, returns the object itself when the binder is local, and
		 * otherwise wraps the binder in a Proxy that marshals every call.
		 */
		public static IDecryptionCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IDecryptionCallback))) {
				return ((IDecryptionCallback)iin);
			}
			return new Proxy(obj);
		}
		@Override
		public IBinder asBinder() {
			return this;
		}
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {

				// Answers descriptor queries by writing DESCRIPTOR, without checking an interface
				// token.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_trackDecrypted: {
					// Rejects a parcel whose interface token, written by the Proxy's
					// writeInterfaceToken, does not match DESCRIPTOR.
					data.enforceInterface(DESCRIPTOR);
					int index = data.readInt();
					String path = data.readString();
					int cipherIndex = data.readInt();
					// Booleans travel as ints, so any nonzero value reads as true; this matches
					// the Proxy, which writes 1 or 0.
					boolean clearQueue = data.readInt() != 0;
					this.trackDecrypted(index, path, cipherIndex, clearQueue);
					// An empty exception header lets the Proxy's readException return normally.
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_decryptionProgress: {
					data.enforceInterface(DESCRIPTOR);
					int uid = data.readInt();
					String path = data.readString();
					float downloadedPercent = data.readFloat();
					int cipherIndex = data.readInt();
					this.decryptionProgress(uid, path, downloadedPercent, cipherIndex);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_decryptionCancelled: {
					data.enforceInterface(DESCRIPTOR);
					int index = data.readInt();
					this.decryptionCancelled(index);
					reply.writeNoException();
					return true;
				}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDecryptionCallback {
			private IBinder mRemote;
			Proxy(IBinder remote) {
				mRemote = remote;
			}
			@Override
			public IBinder asBinder() {
				return mRemote;
			}
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			@Override
			public void trackDecrypted(int index, String path, int cipherIndex, boolean clearQueue) throws RemoteException {
				// Both parcels come from a shared pool and must be recycled, which the finally
				// block does even when transact throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(index);
					data.writeString(path);
					data.writeInt(cipherIndex);
					data.writeInt((clearQueue ? 1 : 0));
					// Flags of 0 make this a blocking two-way call, so reply holds the Stub's
					// result before readException runs.
					mRemote.transact(Stub.TRANSACTION_trackDecrypted, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void decryptionProgress(int uid, String path, float downloadedPercent, int cipherIndex) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(uid);
					data.writeString(path);
					data.writeFloat(downloadedPercent);
					data.writeInt(cipherIndex);
					mRemote.transact(Stub.TRANSACTION_decryptionProgress, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			public void decryptionCancelled(int index) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(index);
					mRemote.transact(Stub.TRANSACTION_decryptionCancelled, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
