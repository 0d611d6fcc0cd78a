/*
 * Native hooks passing user id, purchase results and low-memory warnings into native code.
 */
package com.zenletec.yun;

public class LibClient {

	public static native void nativeSetUsername(String uid);
	public static native void nativeOnPurcharseEnd(String productIdentifier, String transactionIdentifier,String uid, int status);
	public static native void nativeLowMemory();
	
}
