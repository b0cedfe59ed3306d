/*
 * Checks whether a package is installed by asking the package manager, and holds public string
 * constants for a color-setting intent action and its two extra keys.
 */
package com.tallarex.ssknife.high;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {
	public static boolean isPackageInstalled(Context pContext, String pName) {
		PackageInfo info = null;
		try {
			info = pContext.getPackageManager().getPackageInfo(
					pName, 0);
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}
		// A failed lookup leaves info null, which gives false.
		return (info != null);

	}

	public static String ACTION_SET_SB_COLOR = "com.zte.mifavorlauncher.support.SET_SB_COLOR";
	public static String KEY_FORE_COLOR = "foreColor";
	public static String KEY_BG_COLOR = "bgColor";
}
