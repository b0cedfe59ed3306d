package com.tallarex.ssknife.ad.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Shares the downloaded APKs under <external storage>/high/ with the package installer, under the
 * authority "ut.high.application.fileprovider" (res/xml/file_paths.xml).
 */
public class UtFileProvider extends FileProvider {

    /**
     * The package installer's intent for an APK, its file shared through this provider above
     * SDK 23.
     */
    public static Intent getInstallIntent(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT > 23) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(getUriForFile(context, "ut.high.application.fileprovider", file),
                    "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        return intent;
    }
}
