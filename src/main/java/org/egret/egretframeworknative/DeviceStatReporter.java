/*
 * Collects device, app, screen, memory and storage facts into a JSON object nested under "device"
 * in an outer payload, then RSA-encrypts the whole payload and posts it from a background thread.
 * Callers fill deviceInfo through collectDeviceInfo and setRuntimeVersion, then call report, which
 * builds requestBody and starts a StatUploadRunnable that reads reportUrl and requestBody from
 * this object. Before posting, the upload passes the URL through resolveHostUrl, which may swap
 * the host for one returned by a lookup request. collectDeviceInfo also triggers a launch upload
 * through native code at most once per calendar day.
 */
package org.egret.egretframeworknative;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.egret.android.util.Md5Util;
import org.egret.android.util.RsaBase64Codec;
import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.egret.egretframeworknative.engine.GameOptions;
import org.egret.jsbridge.ExternalCallBridge;
import org.egret.runtime.net.NetworkUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStatReporter {
    final static String logTag = "DeviceStatReporter";

    /**
     * deviceInfo is placed inside payload by the constructor, so later puts into deviceInfo appear
     * in payload.toString() without being inserted again.
     */
    private JSONObject payload = new JSONObject();
    private JSONObject deviceInfo = new JSONObject();
    /**
     * Package-private so StatUploadRunnable can read it on the upload thread; setReportUrl may
     * replace it.
     */
    String reportUrl = "http://runtime.statistics.egret.com/runtimeStat.php";
    /**
     * Stays null until buildPayload encrypts successfully; report checks it and the upload thread
     * sends its bytes.
     */
    String requestBody;


    public DeviceStatReporter() {
        try {
            // org.json throws here only for a null name, which a fixed key cannot be, so the
            // exception is ignored.
            payload.put("device", deviceInfo);
        } catch (JSONException e1) {

        }
    }


    /**
     * Pattern gives a four-digit year, month and day joined by dots, a dash, then 24-hour time
     * with seconds.
     */
    private String currentTimeString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        return format.format(date);
    }

    /**
     * Reads a millisecond timestamp stored under "phone_end_time" in the default preferences and
     * formats it like currentTimeString; returns "" when no app context is registered or the key
     * is absent.
     */
    private String getPhoneEndTime() {
        String endTime = "";
        Context context = (Context) EgretContext.getObject("app_context");
        if (null == context) {
            return endTime;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");
        // -1 is the "not stored" sentinel, so a stored value of exactly -1 is also treated as
        // absent.
        long phoneEndTime = settings.getLong("phone_end_time", -1);
        if (-1 != phoneEndTime) {
            endTime = format.format(new Date(phoneEndTime));
        }

        return endTime;
    }


    /**
     * Fills deviceInfo in place; a JSONException stops the rest of the collection silently,
     * keeping whatever fields were already put.
     */
    public void collectDeviceInfo(Context context, String egretId) {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            // The same getDeviceId value is stored twice, under "id" and "android_id".
            final String id = EgretNativeUI.getDeviceId(context);
            deviceInfo.put("id", id);
            deviceInfo.put("brand", android.os.Build.BRAND);
            deviceInfo.put("model", android.os.Build.MODEL);
            deviceInfo.put("android", android.os.Build.VERSION.RELEASE);
            deviceInfo.put("package", packageName);
            deviceInfo.put("gameId", egretId);
            deviceInfo.put("phone_time", this.currentTimeString());
            deviceInfo.put("phone_end_time", this.getPhoneEndTime());

            // Index 0 is the SIM operator and index 1 the subscriber id, with defaults "null" and
            // "0" from getSimInfo.
            final String simInfo[] = getSimInfo(context);
            deviceInfo.put("sim_operator", simInfo[0]);
            deviceInfo.put("imsi", simInfo[1]);
            deviceInfo.put("imei", EgretNativeUI.getImeiInfo());
            deviceInfo.put("android_id", EgretNativeUI.getDeviceId(context));
            deviceInfo.put("mac", EgretNativeUI.getMacInfo());

            // Tabs are turned into spaces before storing; the raw ABI is stored again unchanged
            // under "cpu_abi".
            String cpu = android.os.Build.CPU_ABI.replaceAll("\t", " ");
            deviceInfo.put("cpu", cpu);

            Point screenResolution = getScreenResolution(context);
            // Stored as "x,y" in pixels, for example a 1080 by 1920 screen gives "1080,1920".
            deviceInfo.put("screen_resolution", "" + screenResolution.x + "," + screenResolution.y);

            double screenSize[] = getScreenSize(context);
            // Inches per axis, for example 1080 px at 480 dpi gives 2.25.
            deviceInfo.put("screen_size", "" + screenSize[0] + "," + screenSize[1]);

            // Total and available RAM in bytes, as "total,available".
            long ramSize[] = getRamSize(context);
            deviceInfo.put("ram", "" + ramSize[0] + "," + ramSize[1]);

            long romSize[] = getRomSize();
            deviceInfo.put("rom", "" + romSize[0] + "," + romSize[1]);
            long sdcardSize[] = getSdcardSize();
            deviceInfo.put("sdcard", "" + sdcardSize[0] + "," + sdcardSize[1]);
            deviceInfo.put("net_type", NetworkUtil.getNetType(context));

            deviceInfo.put("sdk_int", android.os.Build.VERSION.SDK_INT);
            deviceInfo.put("cpu_abi", android.os.Build.CPU_ABI);

            String loaderUrl = GameOptions.getInstance().getStringOption("egret.runtime.loaderUrl");
            String updateUrl = GameOptions.getInstance().getStringOption("egret.runtime.updateUrl");
            // An unset option concatenates as the text "null"; if encryption fails encryptPayload
            // returns null, and org.json removes the "check" key when put is given null.
            String originalString = loaderUrl + "," + updateUrl;
            String encodeString = encryptPayload(originalString);
            deviceInfo.put("check", encodeString);

            // Nested try so a missing package or label falls back to empty strings instead of
            // aborting the whole collection.
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                deviceInfo.put("version", packageInfo.versionName);

                ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
                deviceInfo.put("label", pm.getApplicationLabel(applicationInfo));
            } catch (Exception e) {
                deviceInfo.put("version", "");
                deviceInfo.put("label", "");
            }

            // The cache path is set before nativeReadCache so the read uses this app's files
            // directory.
            EGTJniShell.nativeSetCachePath(context.getFilesDir().getAbsolutePath() + "/VersionData"); //设置VersionData缓存路径
            ExternalCallBridge.syncFunctionInfo();
            String cacheInfo = EGTJniShell.nativeReadCache();                                 // 读取缓存中的数据

            if (cacheInfo.length() == 0) {
                //没有缓存数据
                deviceInfo.put("lastStartTime", "");
                deviceInfo.put("lastEndTime", "");
                deviceInfo.put("exIntfc", "");
            } else {
                // Expected form is start|end|rest; the limit of 3 keeps later pipes in the third
                // part, for example "a|b|c|d" gives "a", "b", "c|d", while fewer than three parts
                // falls back to empty strings.
                String str[] = cacheInfo.split("\\|", 3);
                if (str.length >= 3) {
                    deviceInfo.put("lastStartTime", str[0]);
                    deviceInfo.put("lastEndTime", str[1]);
                    deviceInfo.put("exIntfc", str[2]);
                } else {
                    deviceInfo.put("lastStartTime", "");
                    deviceInfo.put("lastEndTime", "");
                    deviceInfo.put("exIntfc", "");
                }
            }

            // Reads back the identifiers stored above and hands them to the once-per-day upload
            // check.
            reportDailyLaunch(context, deviceInfo.getString("imsi"), deviceInfo.getString("imei"), deviceInfo.getString("android_id"), deviceInfo.getString("mac"));

        } catch (JSONException e) {

        }
    }

    /**
     * Stores the version under "runtime"; it appears in the upload only if called before report
     * builds the payload.
     */
    public void setRuntimeVersion(String version) {
        try {
            EgretContext.info(logTag, String.format("Egret %s", version));

            deviceInfo.put("runtime", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts the new URL only when key equals the MD5 of the URL followed by a fixed suffix
     * string; any mismatch resets the field to the default URL instead of keeping the previous
     * one.
     */
    public void setReportUrl(String reportUrl, String key) {
        String randomX = "egret.runtime.randomxxxx";
        String randomKey = org.egret.android.util.Md5Util.md5(reportUrl + randomX);
        if (randomKey.equals(key)) {
            this.reportUrl = reportUrl;
        } else {
            this.reportUrl = "http://runtime.statistics.egret.com/runtimeStat.php";
        }
    }

    /**
     * Drains the stream in 1024-byte chunks and decodes the bytes with the platform default
     * charset; read errors are printed and rethrown.
     */
    private static String readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int nByte = 0;
        byte[] buffer = new byte[1024];
        try {
            while ((nByte = stream.read(buffer)) != -1) {
                baos.write(buffer, 0, nByte);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return new String(baos.toByteArray());
    }

    static String resolveHostUrl(String url) {
        String resolveUrl = GameOptions.getInstance().getStringOption("egret.runtime.resolveUrl");
        // Fallback lookup endpoint used when the option is not set.
        if (resolveUrl == null) resolveUrl = "http://119.29.29.29/d?dn=";
        int schemeEnd = url.indexOf("://") + 3;
        String scheme = url.substring(0, schemeEnd);

        int hostEnd = url.indexOf("/", schemeEnd);
        String host = url.substring(schemeEnd, hostEnd);
        String suffix = url.substring(hostEnd);
        String resolveRequestUrl = resolveUrl + host;

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(resolveRequestUrl).openConnection();

            // 设置连接超时为5秒
            urlConnection.setConnectTimeout(5000);
            // 设置请求类型为Get类型
            urlConnection.setRequestMethod("GET");
            // 判断请求Url是否成功
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                String value = readStream(inputStream);
                // Only the part before the first ";" is kept, so a reply "x;y" gives host "x".
                if (value.contains(";")) {
                    value = value.substring(0, value.indexOf(";"));
                }

                return scheme + value + suffix;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        return url;
    }

    /**
     * Sends nothing when encryption failed (requestBody null) or no URL is set; otherwise the post
     * runs on a new thread so the caller does not wait on the network.
     */
    public void report(ReportType type) {
        this.buildPayload(type);
        if (requestBody == null) {
            return;
        }

        if (reportUrl == null || reportUrl.isEmpty())
            return;

        Thread thread = new Thread(new StatUploadRunnable(this));
        thread.start();
    }


    /**
     * Total and free bytes of the data partition, each as block size times block count, for
     * example 4096 × 1000000 = 4096000000; the product is taken in long.
     */
    public long[] getRomSize() {
        long rs[] = new long[2];
        File path = Environment.getDataDirectory();
        android.os.StatFs stat = new android.os.StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();


        rs[0] = blockSize * totalBlocks;
        rs[1] = blockSize * availableBlocks;


        return rs;
    }


    /**
     * Total and currently available RAM in bytes from ActivityManager.MemoryInfo.
     */
    public long[] getRamSize(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        return new long[]{memoryInfo.totalMem, memoryInfo.availMem};
    }

    /**
     * Uses getRealSize, the full display size in pixels; returns a 0,0 point when context is null.
     */
    public Point getScreenResolution(Context context) {
        Point point = new Point();
        if (null != context) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            windowManager.getDefaultDisplay().getRealSize(point);
        }

        return point;

    }

    /**
     * Physical width and height in inches, pixel count divided by dpi on each axis; both stay 0
     * when context is null.
     */
    public double[] getScreenSize(Context context) {
        double sizeInfo[] = new double[2];

        sizeInfo[0] = 0;
        sizeInfo[1] = 0;

        if (null != context) {
            Point point = getScreenResolution(context);
            if (null != point) {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                sizeInfo[0] = point.x / dm.xdpi;
                sizeInfo[1] = point.y / dm.ydpi;
            }
        }

        return sizeInfo;
    }

    /**
     * Total and free external storage bytes; both stay 0 when the external storage is not mounted.
     */
    public long[] getSdcardSize() {
        long rs[] = new long[2];
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  //判断是否有SD卡

            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            long availCount = sf.getAvailableBlocks();


            rs[0] = blockCount * blockSize;
            rs[1] = blockSize * availCount;

        }
        return rs;
    }

    /**
     * Returns the defaults "null" and "0" when context is null or READ_PHONE_STATE is not granted;
     * the operator is read only when the SIM is ready, and the subscriber id replaces the default
     * only when non-null.
     */
    public static String[] getSimInfo(Context context) {
        String simInfo[] = new String[]{"null", "0"};
        if (context == null) {
            return simInfo;
        }

        PackageManager pm = context.getPackageManager();
        if (PackageManager.PERMISSION_GRANTED == pm.checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName())) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            int simState = telephonyManager.getSimState();
            if (simState == TelephonyManager.SIM_STATE_READY) {
                simInfo[0] = telephonyManager.getSimOperator();
            }

            String imsi = telephonyManager.getSubscriberId();
            if (imsi != null) simInfo[1] = imsi;
        }

        return simInfo;
    }

    /**
     * Plain JSON text of the payload, without encryption.
     */
    public String getPayloadString() {
        return payload.toString();
    }

    /**
     * Turns the hex key into bytes, RSA-encrypts the UTF-8 bytes of the input and encodes the
     * result as URL-safe Base64; any encryption failure returns null.
     */
    private String encryptPayload(String payload) {
        String filterPublicKey = "30819f300d06092a864886f70d010101050003818d0030818902818100e518220c9f14c096ffbce299a54550ab099563f054e5278c283131aa28f5bfc14b6fc03b00b68b279c5264ed91690f161e4bdededa4478502f538d5fa0e0963ca8af1eee6d66b2993d697accec01fadc2dbebc0ca922b18f856da0f1b12da19f6e174057a7e349f1ed552fd5c8ee9730c42b475be0d17c1f35d6a9cc3e3f801f0203010001";

        byte[] encryptData = null;

        byte[] publicKeyByte = RsaBase64Codec.hexToBytes(filterPublicKey);
        try {
            encryptData = RsaBase64Codec.rsaEncrypt(payload.getBytes("UTF-8"), publicKeyByte);
        } catch (Exception e) {
            return null;
        }

        String data = RsaBase64Codec.encodeUrlSafe(encryptData);


        return data;
    }

    private void buildPayload(ReportType type) {
        // ERROR and VERBOSE come after DEVICE in the enum, so only those types attach the log
        // content; the "log" entry stays in payload for later reports.
        if ((type.ordinal()) > ReportType.DEVICE.ordinal()) {
            String logContent = EgretContext.getLogContent();
            if (logContent != null) {
                try {
                    payload.put("log", logContent);
                } catch (JSONException e) {
                    return;
                }
            }
        }

        String data = encryptPayload(payload.toString());
        if (data == null) {
            return;
        }
        // Only reached on success, so a failed encryption leaves requestBody as it was.
        requestBody = "runtime=" + data;
    }


    /**
     * Compares today's date with "lastDate" in private preferences and uploads when it is absent
     * or different. The new date is committed before the upload call, so a second launch on the
     * same day does not upload again even if the first upload did not get through.
     */
    private void reportDailyLaunch(Context context, String imsi, String imei, String android_id, String mac) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
        Date date = new Date(System.currentTimeMillis());
        String currentDate = format.format(date);

        boolean needReport = false;
        SharedPreferences settings = context.getSharedPreferences("egretversiondata", Context.MODE_PRIVATE);
        if (!settings.contains("lastDate")) {
            needReport = true;
        } else {
            String lastDate = settings.getString("lastDate", "");
            if (!lastDate.equals(currentDate))
                needReport = true;
        }

        if (needReport) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("lastDate", currentDate);
            editor.commit();

            EGTJniShell.uploadDate(context, imsi, imei, android_id, mac);
        }
    }

    /**
     * Order matters: buildPayload compares ordinals against DEVICE, so any type added after it
     * gets the log attached.
     */
    public enum ReportType {
        DEVICE, ERROR, VERBOSE
    }
}
