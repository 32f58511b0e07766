package com.priderex.caesar.sdk.exception;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the trail of SDK steps and, on an uncaught exception, writes it with the stack trace to
 * a log file before handing the exception on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Only the latest 100 steps are kept. The oldest is dropped first, so the trail stays bounded
     * however long the process runs.
     */
    private static final int MAX_STEPS = 100;

    private static CrashHandler instance;

    private final List<String> steps = new ArrayList<String>();
    private Context context;
    private String appId;
    private Thread.UncaughtExceptionHandler previousHandler;
    private boolean installed;

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * Keeps the latest context and app id; installs itself as the default handler once.
     */
    public synchronized void init(Context context, String appId, String appKey) {
        // Application context, because this handler lives as long as the process and should hold
        // no activity.
        this.context = context.getApplicationContext();
        this.appId = appId;
        // Installing only once stops a second init from storing this handler as its own previous
        // handler, which would make a crash recurse.
        if (!installed) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
            installed = true;
        }
    }

    public synchronized void appendCrashLog(String step) {
        if (steps.size() >= MAX_STEPS) {
            steps.remove(0);
        }
        steps.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + step);
    }

    /**
     * The folder the crash logs go to.
     */
    public File getLogDir() {
        return new File(context.getFilesDir(), "priderex_crash");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter log = new StringWriter();
        PrintWriter pw = new PrintWriter(log);
        // Steps are read under the lock, so a step appended from another thread during the crash
        // can't break the iteration.
        synchronized (this) {
            pw.println("appId: " + appId);
            pw.println("thread: " + thread.getName());
            for (String step : steps) {
                pw.println(step);
            }
        }
        ex.printStackTrace(pw);
        pw.flush();
        File dir = getLogDir();
        dir.mkdirs();
        // The millisecond timestamp in the name gives each crash its own file.
        try (FileOutputStream os = new FileOutputStream(new File(dir, "crash_" + System.currentTimeMillis() + ".log"))) {
            os.write(log.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the previous handler still gets the exception
        }
        // Handed on even when the file write failed, so whatever handler was installed before
        // still runs.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
