/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package jp.jalrito.memories;

public final class Manifest {
	   public static final class permission {
	        public static final String C2D_MESSAGE="jp.jalrito.memories.permission.C2D_MESSAGE";
	    }
}
