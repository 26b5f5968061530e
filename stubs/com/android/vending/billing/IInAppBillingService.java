// Stand-in for the AIDL interface of Google Play's in-app billing service (API 3), which no
// registry serves: a plain Java interface with the methods IabHelper calls, and a Stub whose
// asInterface takes the local binder the service hands on.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(IBinder obj) {
			return obj instanceof IInAppBillingService ? (IInAppBillingService) obj : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
