/*
 * Logs each message to the Android log and, when a Context is given, to a text file on external
 * storage that is opened on first use and then appended to. The class also mails that file, reads
 * battery and Wi-Fi state, compares calendar days and splits file names. Log calls createLogFile,
 * which resolves the paths once through getLogFileName, moves a file above 1 MiB aside into the
 * previous-log file and writes a device header. The writer then stays open in g_LogWriter until
 * deleteLogFile closes it, and g_Mutex serializes opening, writing and closing. SendLog merges the
 * previous and current logs into one file and hands it to SendMail, which adds app and system data
 * and opens a chooser.
 */
package com.rallemex.wakelight_fhem.sys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.ViewConfiguration;

import com.rallemex.wakelight_fhem.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;

@SuppressWarnings("unused")
public class SysUtils {

    /**
     * Level constants passed to Log; UIUtils.showErrorToast also forwards LogError to
     * WorkerService clients.
     */
    public static final int LogNone = 0;
    public static final int LogError = 1;
    public static final int LogWarning = 2;
    public static final int LogInfo = 3;

    /**
     * Resolved together by the first getLogFileName call and reused afterwards; g_sLogPath is the
     * log directory and g_sLogFilePrv the moved-aside previous log. All three stay null when no
     * external directory is available.
     */
    static String g_sLogFile;
    static String g_sLogFilePrv;
    static String g_sLogPath;
    /**
     * Shared monitor for opening, writing and closing g_LogWriter, so lines from different threads
     * are not interleaved with a close.
     */
    static final Integer g_Mutex = 0;
    /**
     * Appending writer to the current log; null until the first Log call with a Context, and null
     * again after deleteLogFile or a failed open.
     */
    static FileWriter g_LogWriter;

    public static String PREF_FILE = null;
    public static SharedPreferences getPreferences(Context ctx) {
        // the package name serves as preference file name
        if (PREF_FILE == null) PREF_FILE = ctx.getApplicationContext().getPackageName();
        // The application context is used so the result does not depend on the caller's lifetime;
        // MODE_MULTI_PROCESS makes the platform reload the file when another process of the app
        // changed it.
        return ctx.getApplicationContext().getSharedPreferences(PREF_FILE,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    /**
     * Writes one CRLF-terminated line without locking or flushing; Log and createLogFile call it
     * while holding g_Mutex, and Log flushes afterwards. A write failure is only printed.
     */
    private static void writeToLog(String sLine) {
        try {
            if (g_LogWriter != null) {
                g_LogWriter.write(sLine);
                g_LogWriter.write("\r\n");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void Log(Context ctx, int level, Object caller, String text) {
        // A Class gives its name, a String is used as it is, and any other object gives its class
        // name; a null caller throws NullPointerException before anything is logged.
        final String TAG = caller instanceof Class<?> ? ((Class<?>) caller).getName() :
                caller instanceof String ? ((String) caller) : caller.getClass().getName();

        Log.i(TAG, text);
        if (ctx != null) {
            // write to local file
            synchronized (g_Mutex) {
                // Returns at once when the writer is already open, so only the first call pays for
                // path resolution and the header.
                createLogFile(ctx);
                if (g_LogWriter != null) {
                    synchronized (g_LogWriter) {
                        try {
                            // The kk pattern counts hours 1 to 24, so a line written just after
                            // midnight starts with 24.
                            String sTime = new SimpleDateFormat("kk:mm:ss.SSS", Locale.getDefault())
                                    .format(Calendar.getInstance().getTime());
                            // For example thread 1234 logging "x" from SysUtils.class at
                            // 07:05:03.120 gives "07:05:03.120:  1234:
                            // com.rallemex.wakelight_fhem.sys.SysUtils: x", the thread id padded
                            // to five characters.
                            String sLine = sTime + ": " +
                                           String.format("%5d", android.os.Process.myTid()) + ": " +
                                           TAG  + ": " + text;
                            writeToLog(sLine);
                            // Flushed after every line so the file holds everything logged so far
                            // if the process dies.
                            g_LogWriter.flush();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
    }

    public static void LogInfo(Context ctx, Object caller, String text) {
        Log(ctx, LogInfo, caller, text);
    }

    public static void LogWarning(Context ctx, Object caller, String text) {
        Log(ctx, LogWarning, caller, text);
    }

    /**
     * Besides logging, the text is shown as an info toast; showToast logs again at info level, so
     * the message appears twice in the file.
     */
    public static void LogError(Context ctx, Object caller, String text) {
        Log(ctx, LogError, caller, text);
        UIUtils.showInfoToast(ctx, text);
    }

    /**
     * After logging the stack trace, ACRA sends a crash report for the exception while the app
     * keeps running.
     */
    public static void LogExceptionAndReportCrash(Context ctx, Object caller, Exception ex) {
        LogExceptionWithoutThrow(ctx, caller, ex);
        ACRA.getErrorReporter().handleException(ex);
    }

    /**
     * Same as the Exception overload, for any Throwable.
     */
    public static void LogExceptionAndReportCrash(Context ctx, Object caller, Throwable th) {
        LogExceptionWithoutThrow(ctx, caller, th);
        ACRA.getErrorReporter().handleException(th);
    }

    /**
     * Prints the trace to standard error and also captures it into a string, so the whole trace
     * becomes one multi-line log entry.
     */
    public static void LogExceptionWithoutThrow(Context ctx, Object caller, Exception ex) {
        ex.printStackTrace();
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer, true);
        ex.printStackTrace(printWriter);
        printWriter.flush();
        writer.flush();
        SysUtils.Log(ctx, LogError, caller, writer.toString());
    }

    /**
     * Same as the Exception overload, for any Throwable.
     */
    public static void LogExceptionWithoutThrow(Context ctx, Object caller, Throwable th) {
        th.printStackTrace();
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer, true);
        th.printStackTrace(printWriter);
        printWriter.flush();
        writer.flush();
        SysUtils.Log(ctx, LogError, caller, writer.toString());
    }

    /**
     * Copies the whole content of fromFile onto the end of toFile through a channel transfer from
     * offset 0; a missing source does nothing, I/O errors are only printed, and both streams are
     * closed in the finally block.
     */
    public static void appendFile(File toFile, File fromFile) {
        if (fromFile.exists()) {
            FileInputStream inStream = null;
            FileOutputStream outStream = null;
            try {
                inStream = new FileInputStream(fromFile);
                // Opening in append mode creates toFile if needed and keeps what is already in it.
                outStream = new FileOutputStream(toFile, true);
                FileChannel inChannel = inStream.getChannel();
                FileChannel outChannel = outStream.getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (inStream != null) inStream.close();
                    if (outStream != null) outStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static void SendLog(Context ctx) {
        // without a usable external storage there are no log names and no log to send
        if (null == getLogFileName(ctx)) return;
        // add previous log file contents to current log file
        File fileMsg = new File(getLogFileName(ctx));
        // g_sLogFilePrv is known here because the getLogFileName call above resolved all paths.
        File fPrvMsg = new File(g_sLogFilePrv);
        // The merged copy sits beside the logs, named after the package with a .txt ending.
        File fMsg = new File(g_sLogPath + File.separator + ctx.getPackageName() + ".txt");

        // first remove last log file if any to avoid double send of old message content
        try {
            fMsg.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Previous log first, then the current one, so the merged file reads in order of time.
        appendFile(fMsg, fPrvMsg);
        appendFile(fMsg, fileMsg);
        // send log file contents
        String sSubject = ctx.getResources().getString(R.string.hint_logfile_send);
        SysUtils.SendMail(ctx, sSubject, Uri.parse("file://" + fMsg.getAbsolutePath()));
    }

    /**
     * Each part has its own try, so a failure while listing sensors still leaves the device lines
     * in the text.
     */
    private static String getOSInfo(Context ctx) {
        String sOS = "--------------\nSystem data:\n";
        try {
            sOS += "\n" + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + ")";
            sOS += "\nOS API Level:   " + Build.VERSION.SDK_INT;
            sOS += "\nDevice:         " + Build.DEVICE;
            sOS += "\nLanguage:       " + Locale.getDefault().getDisplayLanguage();
            boolean bMenuKey = ViewConfiguration.get(ctx).hasPermanentMenuKey();
            sOS += "\nHardware Keys:  " + (bMenuKey ? "yes" : "no");
        } catch (Exception e) {
            sOS += "\n(Exception retrieving Device Data)";
        }
        try {
            SensorManager sensor = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensors = sensor.getSensorList(Sensor.TYPE_ALL);
            for (final Sensor sens : sensors) {
                sOS += "\nSensor:         " + sens.getName();
            }
        } catch (Exception e) {
            sOS += "\n(Exception retrieving Sensor Data)";
        }
        return (sOS);
    }

    /**
     * On any failure the partly built text is replaced by the header and a notice.
     */
    private static String getAPKInfo(Context ctx) {
        String sAPK = "";
        try {
            PackageInfo packageinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            sAPK = "--------------";
            sAPK += "\nApp data:\n";
            sAPK += ctx.getResources().getString(R.string.app_name) + " " + packageinfo.versionName;
        } catch (Exception e) {
            sAPK = "--------------\nApp data:\n";
            sAPK += "\n(Exception retrieving App Data)";
        }
        return (sAPK);
    }

    /**
     * sLogMessage starts the body and null counts as empty; the subject is the app name. Any
     * failure, including no app able to handle the intent, is shown as an error toast.
     */
    public static void SendMail(Context ctx, String sLogMessage, Uri attachment) {
        try {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            String sAddrs = "app_support@support.example";
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{sAddrs});
            email.putExtra(Intent.EXTRA_SUBJECT, ctx.getResources().getString(R.string.app_name));
            // build body
            if (null == sLogMessage) {
                sLogMessage = "";
            }
            sLogMessage += "\n\n" + getAPKInfo(ctx);
            sLogMessage += "\n\n" + getOSInfo(ctx);
            email.putExtra(Intent.EXTRA_TEXT, sLogMessage);
            // Only SendLog passes an attachment; other callers send the body alone.
            if (attachment != null) email.putExtra(Intent.EXTRA_STREAM, attachment);
            String sEmail = "Email:";
            // The chooser lets the user pick the app that sends the mail.
            ctx.startActivity(Intent.createChooser(email, sEmail));
        } catch (Throwable t) {
            UIUtils.showErrorToast(ctx, "Request failed: " + t.toString());
        }
    }

    /**
     * Resolves the paths only while g_sLogFile is null. A writable external storage root gives
     * "<root>/<package>/log.txt" and "log.prv" in the same folder; otherwise the app's external
     * files directory plus a package subfolder is used. If that directory is null, the
     * NullPointerException is caught and null is returned, which callers check.
     */
    private static String getLogFileName(Context ctx) {
        if (null == g_sLogFile) {
            File root = Environment.getExternalStorageDirectory();
            if (root.canWrite()) {
                g_sLogPath = root.getAbsolutePath() + File.separator + ctx.getPackageName();
                g_sLogFile = g_sLogPath + File.separator + "log.txt";
                g_sLogFilePrv = g_sLogPath + File.separator + "log.prv";
            } else {
                // fall back to the app's external files directory
                File CacheDir = ctx.getExternalFilesDir(null);
                try {
                    g_sLogPath = CacheDir.getAbsolutePath() + File.separator + ctx.getPackageName();
                    g_sLogFile = g_sLogPath + File.separator + "log.txt";
                    g_sLogFilePrv = g_sLogPath + File.separator + "log.prv";
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
        return g_sLogFile;
    }

    /**
     * Closing the writer means the next Log call opens a fresh file and writes a new header. Only
     * the current log is removed; the moved-aside previous log stays.
     */
    public static void deleteLogFile(Context ctx, boolean bRedirectLog) {
        String sFileName = getLogFileName(ctx);
        synchronized (g_Mutex) {
            // try stopping logging first:
            if (null != g_LogWriter) {
                // Flush and close are tried separately, so a failing flush still lets the close
                // run.
                try { g_LogWriter.flush(); } catch (Exception ignored) {}
                try { g_LogWriter.close(); } catch (Exception ignored) {}
                g_LogWriter = null;
            }
            if (null != sFileName) {
                File file = new File(sFileName);
                if (file.exists()) {
                    // then try to remove the current log file
                    try {
                        file.delete();
                    } catch (Exception ex) {
                        LogExceptionAndReportCrash(ctx, ctx.getPackageName(), ex);
                    }
                }
                file = new File(getLogFileName(ctx));
                if (file.exists()) {
                    // then try to remove the current log file
                    try {
                        file.delete();
                    } catch (Exception ex) {
                        LogExceptionAndReportCrash(ctx, ctx.getPackageName(), ex);
                    }
                }
            }
        }
    }

    /**
     * Opens the writer once, creating the directory and moving a large file aside first; when it
     * cannot open, g_LogWriter stays null and the next Log call tries again.
     */
    private static void createLogFile(Context ctx) {
        if (g_LogWriter != null) return;
        try {
            synchronized (g_Mutex) {
                String sFileName = getLogFileName(ctx);
                if (sFileName != null) {
                    File file = new File(g_sLogPath);
                    // mkdir creates only the last folder of g_sLogPath, so its parent must already
                    // exist.
                    if (!file.exists()) file.mkdir();
                    file = new File(sFileName);
                    // move the log file aside if it grows too big:
                    if (file.length() > 1024*1024) {
                        // For example at 1,048,577 bytes the old log.prv is deleted, log.txt is
                        // renamed to log.prv and a new empty log.txt is opened below, so at most
                        // one older file is kept.
                        try {
                            file = new File(g_sLogFilePrv);
                            file.delete();
                            file = new File(sFileName);
                            file.renameTo(new File(g_sLogFilePrv));
                            // A fresh File object for the same name, now pointing at the empty
                            // slot left by the rename.
                            file = new File(sFileName);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Append mode creates the file if it is missing and otherwise continues after
                    // its content.
                    g_LogWriter = new FileWriter(file, true);
                    // Checks whether the file exists even after the writer was opened.
                    if (!file.exists()) {
                        // log file could not be created
                        g_sLogFile = file.getAbsolutePath();
                        String showMsg = "cannot create log file...!" + g_sLogPath;
                        UIUtils.showInfoToast(ctx, showMsg);
                    } else {
                        // subscribe to error reports if log file has been created successfully
                        try {
                            // Tells ACRA where the log is, so its crash reports can include it.
                            ACRA.getConfig().setApplicationLogFile(g_sLogFile);
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                        }

                        final Date date = new Date();
                        // start new writing log file
                        writeToLog("");
                        writeToLog("----------------------------------------------------------------------------------");
                        writeToLog("Log of " + date.toLocaleString());
                        writeToLog(Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + ")");
                        writeToLog("OS API Level:    " + Build.VERSION.SDK_INT);
                        writeToLog("Device:          " + Build.DEVICE);
                        try {
                            PackageInfo packageInfo = ctx.getPackageManager()
                                    .getPackageInfo(ctx.getPackageName(), 0);
                            writeToLog("VersionName:     " + packageInfo.versionName);
                            writeToLog("VersionCode:     " + packageInfo.versionCode);
                        } catch (PackageManager.NameNotFoundException e) {
                            LogExceptionAndReportCrash(ctx, SysUtils.class, e);
                        }
                        try {
                            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                            // From Lollipop on, every network is listed; before that only the
                            // Wi-Fi entry is written.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                Network[] networks = cm.getAllNetworks();
                                for (Network net : networks) {
                                    NetworkInfo info = cm.getNetworkInfo(net);
                                    writeToLog("Network :         " + info.getTypeName() + ", " + info.getSubtypeName() + (info.isConnected() ? ", connected" : ", not connected"));
                                }
                            } else {
                                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                writeToLog("Network :         " + info.getTypeName() + ", " + info.getSubtypeName() + (info.isConnected() ? ", connected" : ", not connected"));
                            }
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // Opening failures are only shown as a toast; logging falls back to the Android log
            // alone.
            UIUtils.showInfoToast(ctx, ex.getLocalizedMessage());
        }
    }

    /**
     * Registering a null receiver returns the last sticky battery broadcast without subscribing.
     * Charging or full gives 1.0, otherwise level divided by scale, e.g. level 45 of scale 100
     * gives 0.45; if both extras are missing, -1 / -1 also gives 1.0.
     */
    public static float getBatteryState(Context ctx) {
        Intent intent = ctx.getApplicationContext().
                registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

        return isCharging ? 1.0f : (float)intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                                 / (float)intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    }

    public static int getDayDifference(Calendar calStart, Calendar calEnd) {
        // Both arguments are cloned so the caller's calendars are not changed; calSt starts from
        // calEnd and calEn from calStart.
        Calendar calSt = (Calendar) calEnd.clone();
        Calendar calEn = (Calendar) calStart.clone();
        int day = 0;
        calSt.set(Calendar.HOUR_OF_DAY, 0);
        calSt.set(Calendar.MINUTE, 0);
        calSt.set(Calendar.SECOND, 0);
        calSt.set(Calendar.MILLISECOND, 0);
        calEn.set(Calendar.HOUR_OF_DAY, 0);
        calEn.set(Calendar.MINUTE, 0);
        calEn.set(Calendar.SECOND, 0);
        calEn.set(Calendar.MILLISECOND, 0);
        // Steps calSt forward one day at a time from calEnd's midnight to calStart's midnight, so
        // the time of day is ignored. calStart two calendar days after calEnd gives 2, and 0 comes
        // back when calEnd's day is the same as or later than calStart's. The loop runs once per
        // day of the gap.
        while (calSt.before(calEn)) {
            calSt.add(Calendar.DAY_OF_MONTH, 1);
            day++;
        }
        return day;
    }

    /**
     * Returns the text after the last dot in lower case, e.g. "Photo.JPG" gives "jpg" and
     * "a.tar.gz" gives "gz"; there is no extension (null) when there is no dot, the dot is the
     * first character as in ".hidden", or the dot is last.
     */
    @SuppressLint("DefaultLocale")
    public static String getExtension(String sFileName) {
        String sExt = null;
        int pos = sFileName.lastIndexOf('.');
        if (pos > 0 && pos < sFileName.length()-1) {
            sExt = sFileName.substring(pos+1).toLowerCase();
        }
        return sExt;
    }

    /**
     * Same dot rules as getExtension but returns the part before the dot, e.g. "a.tar.gz" gives
     * "a.tar"; a dot inside a directory name counts too.
     */
    @SuppressLint("DefaultLocale")
    public static String getFilenameBase(String sFileName) {
        String sBase = null;
        int pos = sFileName.lastIndexOf('.');
        if (pos > 0 && pos < sFileName.length()-1) {
            sBase = sFileName.substring(0, pos);
        }
        return sBase;
    }

    /**
     * Returns everything before the last separator, e.g. "/sdcard/log.txt" gives "/sdcard"; null
     * when there is no separator, the separator is the first character, or the path ends with one.
     */
    @SuppressLint("DefaultLocale")
    public static String getFileDirectory(String sFileName) {
        String sBase = null;
        int pos = sFileName.lastIndexOf(File.separatorChar);
        if (pos > 0 && pos < sFileName.length()-1) {
            sBase = sFileName.substring(0, pos);
        }
        return sBase;
    }

    public static boolean isWiFiConnected(Context ctx) {
        LogInfo(ctx, SysUtils.class, ">isWiFiConnected()");
        try {
            ConnectivityManager connMgr =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // From Lollipop on, all networks are scanned and the first connected Wi-Fi returns
            // true.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = connMgr.getAllNetworks();
                for (Network net : networks) {
                    NetworkInfo info = connMgr.getNetworkInfo(net);
                    if (info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
                        String sType = info.getTypeName();
                        LogInfo(ctx, SysUtils.class, "<isWiFiConnected() -> true (" + sType + ")");
                        return true;
                    }
                }
            }
            // Also reached on Lollipop and later when no connected Wi-Fi was found, so the legacy
            // Wi-Fi query decides then.
            NetworkInfo info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            LogInfo(ctx, SysUtils.class, "<isWiFiConnected() -> " + (info.isConnected() ? "true" : "false"));
            return info.isConnected();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Any exception, such as a missing NetworkInfo, is treated as connected.
        LogInfo(ctx, SysUtils.class, "<isWiFiConnected() -> true (assumed)");
        return true;
    }
}
