package com.ixdanix.spilsdk;

/**
 * Permission needed to receive GCM messages
 *
 */
public final class Manifest {

	public static final class permission {

		/**
		 * Custom permission name; it has to match the manifest declaration exactly.
		 */
		public static final String C2D_MESSAGE = "com.ixdanix.spilsdk.android.gcm.permission.C2D_MESSAGE";
	}
}
