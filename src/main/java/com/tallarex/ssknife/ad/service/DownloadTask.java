/*
 * Downloads one APK on a background thread, reports progress to the service's handler, and hands
 * the finished file to the front end through a Messenger. download first checks preferences for an
 * earlier download from the same URL stem and may stop there. Otherwise it requests the start
 * reports and streams the file with downloadFile while a side thread posts progress. On success it
 * reads the package name from the archive and stores its notification id, name, URL stem, path and
 * report lists under that name. Every path ends with a what-7 or what-4 message to the Messenger,
 * and new downloads also send a finished or failed message to the handler.
 */
package com.tallarex.ssknife.ad.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.tallarex.ssknife.ad.data.AdPaths;
import com.tallarex.ssknife.ad.util.AppPrefs;
import com.tallarex.ssknife.ad.util.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadTask extends AsyncTask {

	/**
	 * These fields are shared with the progress thread: downloading keeps it looping, and the
	 * three sizes feed its percentage, hence volatile.
	 */
	volatile Boolean downloading = false;
	volatile int downloadedBytes = 0;
	volatile int totalSize = 0;
	volatile long contentLength = 0;
	Handler handler;
	String downloadUrl;
	String fileName;
	String displayName;
	Messenger messenger;
	Context context;
	/**
	 * The lock is static, so cleanup runs in only one task at a time across all DownloadTask
	 * instances.
	 */
	static Object fileLock = new Object();

	@Override
	protected Object doInBackground(Object[] params) {
		// params are the four report URL lists in the order start, done, install, active, as
		// passed by DownloadService.
		return download((List[]) params);
	}

	@Override
	protected void onPostExecute(Object o) {
		onDownloadResult((String) o);
	}

	public DownloadTask(Context context, String downloadUrl, String fileName, String displayName, int totalSize, Messenger messenger, Handler handler) {
		super();
		this.downloadUrl = downloadUrl;
		this.fileName = fileName;
		this.displayName = displayName;
		this.messenger = messenger;
		this.handler = handler;
		this.context = context;
		this.totalSize = totalSize;

	}

	protected void onDownloadResult(String result) {
	}

	protected String download(List... reportUrls) {
		// Everything before the first ".apk" is the key used to match earlier downloads. For
		// example, "store/game.apk?v=2" gives "store/game", so a changed query still matches the
		// same app.
		String appUrl = downloadUrl.split("\\.apk")[0];
		// 判断是否安装过
		String installappName = AppPrefs.findKeyByValue(context, "apps_url", appUrl);
		if (installappName != null) {
			// If the app is already installed, this broadcasts the package name within this app,
			// replies with what 7, and downloads nothing.
			if (isPackageInstalled(installappName)) { // 系统中存在,发送激活请求
				try {
					Intent intent = new Intent("com.ut.activate.intent");
					intent.setPackage(context.getPackageName());
					intent.putExtra("pkg", installappName);
					context.sendBroadcast(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = Message.obtain();
				msg.what = 7;
				try {
					messenger.send(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			} else {// 系统中不存在，判断本地文件是否存在，存在就提醒安装，不存在删除临时缓存
				String filepath = AppPrefs.getValue(context, "apps_local", installappName);
				// If the app is not installed but was downloaded before, a file still on disk is
				// sent with what 4 so it can be installed again. If the file is gone, every entry
				// stored for that package is cleared and the download starts afresh.
				if (filepath != null) {
					File file = new File(filepath);
					if (file.exists()) {
						Message msg = Message.obtain();
						msg.what = 4;
						Bundle bundle = new Bundle();
						bundle.putString("filepath", filepath);
						bundle.putString("pkg", installappName);
						msg.setData(bundle);
						try {
							messenger.send(msg);// 发送已经存在信息给前端去安装
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					} else {
						AppPrefs.removeValue(context, "apps_local", installappName);
						AppPrefs.removeValue(context, "apps_note", installappName);
						AppPrefs.removeValue(context, "apps_name", installappName);
						AppPrefs.removeValue(context, "apps_report", installappName + "install");
						AppPrefs.removeValue(context, "apps_report", installappName + "active");
					}
				}
			}
		}

		// Start reports are requested before the download, whatever its outcome.
		for (int j = 0; j < reportUrls[0].size(); j++) {
			String u = reportUrls[0].get(j).toString();
			HttpUtil.requestUrl(u);
		}

		String name;
		if (TextUtils.isEmpty(displayName)) {
			name = fileName;
		} else {
			name = displayName;
		}

		// This id comes from the service's static counter. It is used for every handler message of
		// this download and is stored under apps_note.
		int nextId = DownloadService.nextNotificationId++;

		if (downloadFile(downloadUrl, fileName, name, nextId)) {

			for (int j = 0; j < reportUrls[1].size(); j++) {
				String u = reportUrls[1].get(j).toString();
				HttpUtil.requestUrl(u);
			}

			// The package name comes from the downloaded archive itself, not from the ad data. A
			// null result means the file is not a readable APK, and that case is reported as a
			// failure.
			String pkgname = readArchivePackageName(AdPaths.highDirectory + fileName);
			if (pkgname != null) {
				// 存储广播通知id
				Map<String, String> map = new HashMap<String, String>();
				map.put(pkgname, nextId + "");
				AppPrefs.putValues(context, "apps_note", map);

				// 存储应用名称
				Map<String, String> map2 = new HashMap<String, String>();
				map2.put(pkgname, name);
				AppPrefs.putValues(context, "apps_name", map2);

				// 存储包名和下载地址
				String storedUrl = downloadUrl.split("\\.apk")[0];
				Map<String, String> map3 = new HashMap<String, String>();
				map3.put(pkgname, storedUrl);
				AppPrefs.putValues(context, "apps_url", map3);

				// 存储包名和文件地址
				Map<String, String> map4 = new HashMap<String, String>();
				map4.put(pkgname, AdPaths.highDirectory + fileName);
				AppPrefs.putValues(context, "apps_local", map4);

				// 存储Report
				Map<String, String> map5 = new HashMap<String, String>();
				Gson gson = new Gson();
				// The install and active lists are stored as JSON under the package name plus a
				// suffix; these are the same keys cleared above when the file is gone.
				String activeJson = gson.toJson(reportUrls[3]);
				String installJson = gson.toJson(reportUrls[2]);
				map5.put(pkgname + "active", activeJson);
				map5.put(pkgname + "install", installJson);
				AppPrefs.putValues(context, "apps_report", map5);

				// 发送安装请求
				Message msg = Message.obtain();
				msg.what = 4;
				Bundle bundle = new Bundle();
				bundle.putString("filepath", AdPaths.highDirectory + fileName);
				bundle.putString("pkg", pkgname);
				msg.setData(bundle);
				try {
					messenger.send(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}

				Log.i("download", "--ok");
				try {
					// The 100 ms pause is longer than the progress thread's 50 ms interval, so its
					// last progress post is likely queued before the finished message. The
					// service's finished case also removes any progress message still pending.
					Thread.sleep(100);
				} catch (Exception e) {

				}

				Message m = Message.obtain();
				m.what = 65540;
				m.arg1 = nextId;
				m.arg2 = 100;
				Bundle b = new Bundle();
				b.putString("name", name);
				b.putString("filepath", AdPaths.highDirectory + fileName);
				m.setData(b);
				handler.sendMessage(m);

			} else {

				Message msg = Message.obtain();
				msg.what = 7;
				try {
					messenger.send(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}

				Log.i("download", "--null name");

				try {
					Thread.sleep(100);
				} catch (Exception e) {

				}

				Message m = Message.obtain();
				m.what = 65541;
				m.arg1 = nextId;
				Bundle b = new Bundle();
				b.putString("name", name);
				m.setData(b);
				handler.sendMessage(m);

			}

		} else {

			Message msg = Message.obtain();
			msg.what = 7;
			try {
				messenger.send(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.i("download", "--fail");

			try {
				Thread.sleep(100);
			} catch (Exception e) {

			}

			Message m = Message.obtain();
			m.what = 65541;
			m.arg1 = nextId;
			Bundle b = new Bundle();
			b.putString("name", name);
			m.setData(b);
			handler.sendMessage(m);
		}

		return null;
	}

	private String readArchivePackageName(String apkFilePath) {

		String packageName = null;
		PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
		if (packageInfo != null) {
			packageName = packageInfo.packageName;
		}
		return packageName;
	}

	public Boolean downloadFile(String url, String filename, String name, int tid) {

		// The start message is sent before the request, so the notification and the builder that
		// later updates need exist even if the connection fails.
		Message m = Message.obtain();

		m.what = 65538;
		m.arg1 = tid;
		Bundle b = new Bundle();
		b.putString("name", name);
		m.setData(b);
		handler.sendMessage(m);

		// Let's construct the request

		try {
			byte[] buf = new byte[1024];
			int len = -1;
			SSLSocketFactory sslf = SSLSocketFactory.getSocketFactory();
			sslf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER); // 啟用證書驗證
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);

			HttpResponse response = client.execute(httpget);

			// Any status other than 200 shuts the client down and returns false without creating a
			// file.
			if (response.getStatusLine().getStatusCode() == 200) {

				HttpEntity he = response.getEntity();
				InputStream inputStream = he.getContent();
				contentLength = he.getContentLength();
				File file = new File(AdPaths.highDirectory);
				if (!file.exists()) {
					file.mkdir();
				}
				// Old files are cleaned before the new one is written. The target must resolve
				// inside the download folder, so a fileName with "../" parts is refused.
				cleanOldFiles(file);
				File apkFile = new File(AdPaths.highDirectory + filename);
				if (!isInsideDirectory(file, apkFile)) {
					inputStream.close();
					client.getConnectionManager().shutdown();
					return false;
				}

				// An existing file of the same name is replaced rather than appended to.
				if (!apkFile.exists()) {
					apkFile.createNewFile();
				} else {
					apkFile.delete();
					apkFile.createNewFile();
				}

				FileOutputStream fos = new FileOutputStream(apkFile);
				downloading = true;

				// This thread posts a progress message every 50 ms while downloading is true; the
				// do-while sends at least one.
				new Thread(new Runnable() {
					public void run() {
						do {
							Message m2 = Message.obtain();
							m2.what = 65539;
							m2.arg1 = tid;
							int progress = -1;
							// The ad's totalSize takes priority over the Content-Length header.
							// For example, 500 of 2000 bytes gives 25. The 100L makes the product
							// a long, so byte counts above about 21 MB do not overflow int. With
							// neither size known, -1 is sent.
							if (totalSize > 0) {
								progress = (int) (downloadedBytes * 100L / totalSize);
							} else {
								if (contentLength > 0) {
									progress = (int) (downloadedBytes * 100L / contentLength);
								}
							}
							m2.arg2 = progress;
							Bundle b2 = new Bundle();
							b2.putString("name", name);
							m2.setData(b2);
							handler.sendMessage(m2);
							try {
								Thread.sleep(50);
							} catch (Exception ie) {
							}
						} while (downloading);

					}
				}).start();
				try {
					while ((len = inputStream.read(buf)) != -1) {
						fos.write(buf, 0, len);
						downloadedBytes += len;
					}
				} catch (IOException e) {
					// A read error closes the file and the connection, then rethrows to the outer
					// catch. That catch clears downloading so the progress thread stops, and the
					// method returns false.
					fos.close();
					client.getConnectionManager().shutdown();
					throw e;
				}
				// Clearing the flag ends the progress thread after its current sleep.
				downloading = false;
				fos.flush();
				fos.close();
				inputStream.close();
				client.getConnectionManager().shutdown();
				return true;
			}
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			downloading = false;
			Log.i("download", "--Exception");
			e.printStackTrace();
		}

		return false;
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		// The trailing separator stops a sibling such as "/d/apks2" from matching the base
		// "/d/apks". For example, "/d/apks/../x.apk" resolves to "/d/x.apk" and fails the check.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	public void cleanOldFiles(File file) {
		synchronized (fileLock) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files == null || files.length == 0) {
					return;
				}
				long now = System.currentTimeMillis();
				for (File curFile : files) {
					if (curFile.isFile()) {
						// Only names ending in "utt.apk" and older than one day are deleted; all
						// other files are left alone.
						if (curFile.getName().endsWith("utt.apk")) {
							Log.i("delete", "--" + curFile.lastModified());
							// older than one day
							if ((now - curFile.lastModified()) > DateUtils.DAY_IN_MILLIS) {
								curFile.delete();
							}
						}
					}
				}
			}
		}
	}

	private boolean isPackageInstalled(String packagename) {

		if (packagename == null || "".equals(packagename))
			return false;

		// Scans the full installed list for an exact package-name match. Null or empty names count
		// as not installed.
		List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);
		if (installedPackages == null || installedPackages.isEmpty()) {
			return false;
		}
		for (int i = 0; i < installedPackages.size(); i++) {
			if (packagename.equals(installedPackages.get(i).packageName)) {
				return true;
			}
		}
		return false;
	}
}
