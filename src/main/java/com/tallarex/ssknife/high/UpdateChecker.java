/*
 * Checks a remote server for a newer build of this app and offers to download it. checkForUpdate
 * starts a background thread that requires a network, throttles automatic checks to one a day,
 * requires mounted external storage, and then fetches update JSON over HTTPS. Results come back as
 * numeric messages to a Handler bound to the constructing thread, which shows the update dialog,
 * resets the About screen's update button or shows toasts. The parsed download URL and description
 * are kept in static fields, shared by all instances, between the fetch and the dialog.
 */
package com.tallarex.ssknife.high;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {

    /**
     * The own package's versionCode, read in fetchUpdateInfo and sent as the version query
     * parameter.
     */
    private int versionCode;

    private Context context;
    private String manufacturer;
    private String deviceModel;
    private String sdkVersion;
    private String productName;
    private String productId;
    @SuppressWarnings("unused")
    private long lastCheckTime;
    private boolean firstInstall;
    private static String lastUpdateTag = "";
    private static String updateFlag = "";
    private static String installerTag = "";
    private static String channelTag = "";
    /**
     * Set by UpdateFetcher.fetch from the response's data.download_url and passed to the download
     * service as sWebPage.
     */
    private static String downloadUrl;
    /**
     * Set from data.des and shown as the dialog message.
     */
    private static String description;
    /**
     * Manual checks skip the daily throttle and are the only ones that show a toast for message
     * 65539.
     */
    private boolean manualCheck;
    private Handler messageHandler;
    @SuppressWarnings("unused")
    private final int errorCode = 65540;
    private SharedPreferences preferences;
    private String marketChannel = "";
    private String productLabel = "";
    private String fallbackLabel = "";
    private int screenHeight;
    private int screenWidth;
    private String updateUrl = "";

    /**
     * The Handler is created without a Looper argument, so it binds to the calling thread's
     * looper; construct this on the main thread so dialogs and toasts run there. The context must
     * be an Activity, since preferences are read through an Activity cast.
     */
    public UpdateChecker(Context context, String productName, String productId, boolean manualCheck) {
        this.context = context;
        this.updateUrl = "https://updates.example/api_update/index";
        this.manualCheck = manualCheck;
        this.productName = productName;
        this.productId = productId;
        this.messageHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Sent after a successful parse; the dialog reads the static description and
                    // downloadUrl.
                    case 65537:
                        showUpdateDialog();
                        break;
                    // Sent when the response body is not the expected JSON.
                    case 65538:
                        try {
                            // Wrapped in try because the About screen's button may not exist; any
                            // failure is ignored.
                            TallarexAbout.updateButton.setText(UpdateChecker.this.context.getString(R.string.update));
                        } catch (Exception e) {
                        }
                        ToastHelper.showToast(UpdateChecker.this.context, UpdateChecker.this.context.getString(R.string.tallarex_current_newest), 500);
                        break;
                    // Sent when there is no network or when the fetch throws; automatic checks
                    // stay silent.
                    case 65539:
                        if (!UpdateChecker.this.manualCheck) {
                            break;
                        }
                        try {
                            TallarexAbout.updateButton.setText(UpdateChecker.this.context.getString(R.string.update));
                        } catch (Exception e) {
                        }
                        ToastHelper.showToast(UpdateChecker.this.context, UpdateChecker.this.context.getString(R.string.tallarex_update_Err_Knife), 500);
                        break;
                    // Sent when external storage is not mounted.
                    case 65540:
                        ToastHelper.showToast(UpdateChecker.this.context, UpdateChecker.this.context.getString(R.string.tallarex_update_Err_Update), 500);
                }
            }

            ;
        };
    }


    public void checkForUpdate() {
        // Returns at once; all work runs on UpdateThread and reports through messageHandler.
        new UpdateThread().start();
    }

    /**
     * Returns the channel cached under marketchannel in the Activity's preferences, else parses
     * channel.txt from assets and caches it, else "unknown". Example: file text "channel = abc\n"
     * is trimmed to "channel = abc", split on '=' into "channel " and " abc", and yields "abc".
     */
    private String readChannelFromAssets() {
        try {
            SharedPreferences prefs = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
            String channel = prefs.getString("marketchannel", "");
            if (!channel.equalsIgnoreCase("")) {
                return channel;
            }
            InputStream is = this.context.getAssets().open("channel.txt");
            // Only the first 512 bytes of the file are read, in a single read call.
            byte[] buf = new byte[512];
            int len = is.read(buf);
            is.close();
            if (len != -1) {
                String[] parts = new String(buf, 0, len).trim()
                        .replaceAll("\n", "").split("=");
                channel = parts[1].trim();
                prefs.edit().putString("marketchannel", channel).commit();
                return channel;
            }

        } catch (IOException e) {
        }
        // Also returned when the asset is missing or empty, since an empty file makes read return
        // -1 and IOException is swallowed.
        return "unknown";
    }

    /**
     * Runs on the handler's thread. If the download service is already running it returns without
     * a dialog; otherwise the non-cancelable dialog either starts the download or just resets the
     * button.
     */
    private void showUpdateDialog() {
        if (isDownloadRunning()) {
            Logger.log("Update app is downloading");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this.context);
        builder.setTitle(R.string.tallarex_update_available);
        builder.setMessage(description)
                .setCancelable(false)
                .setPositiveButton(this.context.getString(R.string.tallarex_update_strOK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startDownloadService();
                                try {
                                    TallarexAbout.updateButton.setText(UpdateChecker.this.context.getString(R.string.update));
                                } catch (Exception e) {
                                }
                            }
                        })
                .setNegativeButton(this.context.getString(R.string.tallarex_update_strCancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    TallarexAbout.updateButton.setText(UpdateChecker.this.context.getString(R.string.update));
                                } catch (Exception e) {
                                }
                            }
                        });
        try {
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startDownloadService() {
        Intent intent = new Intent(this.context, UpdateDownloadService.class);
        Bundle bundle = new Bundle();
        bundle.putString("sProductDisplayName", this.productName);
        bundle.putString("sWebPage", downloadUrl);
        intent.putExtras(bundle);
        this.context.startService(intent);
    }

    /**
     * Scans running services for one named UpdateDownloadService in this class's Java package.
     * When none matches it also notifies a FirstActivity context via onUpdateFound before
     * returning false, so that callback fires just before the dialog is built.
     */
    private boolean isDownloadRunning() {
        String packageName = getClass().getPackage().getName();
        Iterator<ActivityManager.RunningServiceInfo> iterator = ((ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE).iterator();
        while (true) {
            if (!iterator.hasNext()) {
                if (this.context instanceof FirstActivity) {
                    ((FirstActivity) this.context).onUpdateFound();
                }
                return false;
            }
            ActivityManager.RunningServiceInfo info = iterator.next();
            Logger.log(info.service.getClassName());
            if ((packageName + ".UpdateDownloadService").equals(info.service.getClassName())) {
                return true;
            }
        }
    }

    /**
     * Runs on UpdateThread. Gathers screen size, version code, device fields and an identifier,
     * builds the GET query, and calls UpdateFetcher.fetch, which posts its own result message; any
     * exception instead posts 65539. The return value is true only if updateFlag equals "true".
     */
    private boolean fetchUpdateInfo() {
        WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        this.screenHeight = windowManager.getDefaultDisplay().getHeight();
        this.screenWidth = windowManager.getDefaultDisplay().getWidth();
        try {
            this.versionCode = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Requires the context to be an Activity; otherwise this cast throws ClassCastException on
        // the background thread.
        this.preferences = ((Activity) this.context).getPreferences(Context.MODE_PRIVATE);
        this.productLabel = this.preferences.getString("productlabel", "");
        this.manufacturer = Build.MANUFACTURER.trim();
        this.manufacturer = this.manufacturer.replaceAll(" ", "");
        this.deviceModel = Build.MODEL.trim();
        this.sdkVersion = Build.VERSION.SDK;
        String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String unionID = "" + androidId;
        // unionID is the telephony device ID when non-empty, otherwise the Android ID; with no
        // Android ID the concatenation makes it the string "null".
        if (TextUtils.isEmpty(imei)) {
            unionID = "" + androidId;
        } else {
            unionID = imei;
        }

        // Example shape: updateUrl?package=<package>&version=42&channel=unknown&unionID=<id>.
        String url = this.updateUrl+"?package=" + this.context.getPackageName() +
                "&version=" + this.versionCode +
                "&channel=" + getMarketChannel(this.context)+
                "&unionID=" +unionID;
        try {
            UpdateFetcher.fetch(url, this.messageHandler);
        } catch (SocketException e) {
            e.printStackTrace();
            messageHandler.sendEmptyMessage(65539);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            messageHandler.sendEmptyMessage(65539);
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            messageHandler.sendEmptyMessage(65539);
        } catch (Exception e) {
            e.printStackTrace();
            messageHandler.sendEmptyMessage(65539);
        }
        if (!(updateFlag.equals("true"))) {
            return false;
        }
        return true;
    }


    /**
     * Cached in the MarketChannel preferences file; on a miss it falls back to the manifest
     * CHANNEL meta-data and stores whatever comes back, including "unknown", so later calls return
     * it without rereading.
     */
    public String getMarketChannel(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("MarketChannel", Context.MODE_MULTI_PROCESS);
            String marketChannel = preferences.getString("MarketChannel", "");
            if (marketChannel == null || marketChannel.equalsIgnoreCase("")) {
                marketChannel = getChannel(context);
                preferences.edit().putString("MarketChannel", marketChannel).commit();
                return marketChannel;
            }
            return marketChannel;
        } catch (Exception e) {
            e.printStackTrace();
            return "unknown";
        }
    }

    /**
     * readMetaData reports a missing key as "unknown", which passes through here unchanged.
     */
    public static String getChannel(Context context) {
        String result = readMetaData(context, "CHANNEL");
        if (result != null) {
            return result;
        }
        return "unknown";
    }

    public static class UpdateFetcher {

        /**
         * Opens an HTTPS connection with 3-second connect and read timeouts, reads the whole body,
         * then parses it. Network and I/O errors propagate to the caller; a body that is not JSON
         * or lacks data.download_url or data.des sends 65538 instead of 65537.
         */
        static public void fetch(String url, Handler handler) throws MalformedURLException, IOException, Exception {

            URL requestUrl = new URL(url);

            TlsSocketFactory sf = new TlsSocketFactory();
            HttpsURLConnection connection = (HttpsURLConnection) requestUrl.openConnection();
            connection.setSSLSocketFactory(sf);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            BufferedReader in = null;
            String data = "";
            try {
                in = new BufferedReader(new InputStreamReader(inputStream));
                while (true) {
                    String line = in.readLine();
                    if (line == null)
                        break;
                    // readLine drops line endings, so lines are joined with no separator; JSON
                    // still parses because whitespace between tokens is optional.
                    data = data + line;
                }
                Log.i("1234", data);
            } finally {
                if (in != null) {
                    in.close();
                }
                connection.disconnect();
            }
            try {
                JSONObject json = new JSONObject(data);
                JSONObject jsonData = json.getJSONObject("data");
                // The static fields are written before the message is sent, so the dialog sees
                // these values.
                downloadUrl = jsonData.getString("download_url");
                description = jsonData.getString("des");
                handler.sendEmptyMessage(65537);
            } catch (JSONException ex) {
                ex.printStackTrace();
                handler.sendEmptyMessage(65538);
            }
        }
    }

    /**
     * Returns the manifest meta-data value as a string, or "unknown" when the key is absent,
     * metaData is null, or the lookup fails.
     */
    private static String readMetaData(Context context, String name) {
        ApplicationInfo info;
        try {
            int flags = PackageManager.GET_META_DATA;
            String packageName = context.getPackageName();
            info = context.getPackageManager().getApplicationInfo(packageName, flags);
            Object value = info.metaData.get(name);
            if (value != null) {
                return value.toString();
            }
            return "unknown";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    /**
     * Steps run in a fixed order and a failing step stops the run: network, daily throttle
     * (automatic checks only, silent), external storage, then fetchUpdateInfo. The throttle stores
     * the check time before storage and fetch run, so a failure there still delays the next
     * automatic check by a day.
     */
    class UpdateThread extends Thread {
        @Override
        public void run() {
            Logger.log("Tallarex.update run");
            if (updateUrl == null && updateUrl.equalsIgnoreCase("")) {
                Logger.log("error url for update");
                messageHandler.sendEmptyMessage(65538);
                return;
            }
            marketChannel = readChannelFromAssets();
            if (!isNetworkAvailable()) {
                Logger.log("No internet for update");
                messageHandler.sendEmptyMessage(65539);
                return;
            }
            if (!manualCheck) {
                if (!shouldCheckUpdate()) {
                    return;
                }
            }
            if (!isSdCardMounted()) {
                Logger.log("Has no sdcard for update");
                messageHandler.sendEmptyMessage(65540);
                return;
            }
            if (!fetchUpdateInfo()) {
                return;
            }
        }
    }

    /**
     * Returns false when this is not the first check and no more than a day has passed since the
     * stored time. Example: last check at 10:00, now 10:00 the next day gives false; at 10:01 it
     * stores the new time, clears firstInstall and returns true. With no stored time the default
     * is now, so only firstInstall lets the first check through.
     */
    private boolean shouldCheckUpdate() {
        SharedPreferences prefs = ((Activity) this.context).getPreferences(Context.MODE_PRIVATE);
        lastCheckTime = prefs.getLong("lastUpdateTime", System.currentTimeMillis());
        firstInstall = prefs.getBoolean("firstInstall", true);
        if ((!firstInstall) && (lastCheckTime + DateUtils.DAY_IN_MILLIS >= System.currentTimeMillis()))
            return false;
        lastCheckTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = ((Activity) this.context).getPreferences(Context.MODE_PRIVATE).edit();
        editor.putLong("lastUpdateTime", lastCheckTime);
        editor.putBoolean("firstInstall", false);
        editor.apply();
        return true;
    }

    /**
     * False when there is no active network, when it reports unavailable, or when the lookup
     * throws.
     */
    private boolean isNetworkAvailable() {
        boolean isNetworkAvailable = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
            if (activeInfo != null) {
                isNetworkAvailable = activeInfo.isAvailable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isNetworkAvailable;
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or removed storage counts as not mounted.
     */
    private boolean isSdCardMounted() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * All log lines use verbose level under the tag "1234".
     */
    static class Logger {
        public static void log(String message) {
            Log.v("1234", message);
        }
    }
}
