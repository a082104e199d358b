package ee.almefen.android;

/**
 * Specifies the AndroidManifest.xml defined permissions.
 */
public final class Manifest {
	/**
	 * Permission names as string constants, so code avoids repeating the literal.
	 */
	public static final class permission {
		/**
		 * Permission used for receiving GCM notifications.
		 */
		public static final java.lang.String C2D_MESSAGE="ee.almefen.android.permission.C2D_MESSAGE";
	}
}
