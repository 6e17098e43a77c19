/*
 * Holds this package's C2D_MESSAGE permission name as a constant.
 */
package jp.co.syrirex.sukumizu;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "jp.co.syrirex.sukumizu.permission.C2D_MESSAGE";
	}
}
