/*
 * Keeps permission names as string constants, some in this launcher's own namespace and some in
 * the stock launcher's or the platform's, so code can refer to them without repeating the
 * literals.
 */
package com.welnotro.launcher;

public final class Manifest {

	public static final class permission {
		
		public static final String WRITE_SETTINGS = "com.welnotro.launcher.permission.WRITE_SETTINGS";
		
		public static final String INSTALL_SHORTCUT = "com.android.launcher.permission.INSTALL_SHORTCUT";

		public static final String READ_SETTINGS = "com.welnotro.launcher.permission.READ_SETTINGS";
		
		public static final String UNINSTALL_SHORTCUT = "com.android.launcher.permission.UNINSTALL_SHORTCUT";

        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
        
    
    }
	
}
