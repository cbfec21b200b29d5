/*
 * Appends timestamped log lines to files in a log directory and packs them into a zip archive on
 * request. In immediate mode log writes straight away; otherwise it collects lines in
 * pendingBuffer, which flushBuffer hands to a single-thread writer executor once it passes ten
 * thousand characters. writeToFile rolls to a new file with a header when the current one is
 * missing or over ten megabytes, then prunes old files. getLogsArchive flushes the buffer, waits
 * for queued writes, zips every non-archive file and deletes the zipped logs. log and
 * getLogsArchive lock the instance, while logFile is used by whichever thread runs writeToFile.
 */
package com.belrito.android.support;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helps to write app logs into file
 */
public final class FileLogger {

    /**
     * This is how many bytes a file may exceed before writeToFile starts a new one: 10 * 1024 *
     * 1024 = 10,485,760.
     */
    private static final long MAX_FILE_SIZE = 10 * 1024 * 1024; // 10Mb

    // write to file once buffer size exceeds this value
    private static final int MAX_BUFFER_SIZE = 10 * 1000; // 10Kb

    /**
     * This is the number of recent .log files trimToLimit keeps. Zip archives are not counted.
     */
    private static final int MAX_LOG_FILES_COUNT = 4;

    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. Log and zip files whose name time is older than
     * this are deleted by pruneOldLogs.
     */
    private static final long WEEK_MILLISECONDS = 7 * 24 * 60 * 60 * 1000L;

    public final static String osRelease = Build.VERSION.RELEASE;

    public final static String deviceModel = Build.MODEL;

    private String fileNamePrefix;

    private String logHeader;

    private String appVersion;

    /**
     * It is used only inside the synchronized log method, because a SimpleDateFormat must not be
     * shared by threads without a lock. Z appends the zone offset, such as +0000.
     */
    private final SimpleDateFormat timestampFormat =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);

    /**
     * One worker thread runs flushes in submission order. Once ten tasks wait behind the running
     * one, further submissions are rejected.
     */
    private ThreadPoolExecutor writerExecutor =
        new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(10));

    /**
     * This is the current target file. It is null until the first write and is replaced by
     * writeToFile when deleted or too large.
     */
    private File logFile;

    private File logDirectory;

    /**
     * Holds lines waiting to be flushed. It is swapped for a new buffer on each flush, so the
     * writer thread alone reads the old one.
     */
    private StringBuffer pendingBuffer;

    /**
     * When set, log writes on the calling thread instead of buffering.
     */
    private boolean immediateMode;

    /**
     * Creates a new instance of the FileLogger. If <code>logDirectory</code>
     * is null, default log directory is used.
     */
    FileLogger(String fileNamePrefix, String appVersion, String logHeader,
        File logDirectory) {
        // Spaces become underscores in file names; for example, "my app" gives my_app_<time>.log.
        this.fileNamePrefix = fileNamePrefix.replace(' ', '_');
        this.logHeader = logHeader;
        this.appVersion = appVersion;
        if (logDirectory == null) {
            // The default directory sits under external storage and is named with the prefix as
            // passed in, before the underscore replacement.
            this.logDirectory =
                new File(Environment.getExternalStorageDirectory(), fileNamePrefix);
        } else {
            this.logDirectory = logDirectory;
        }
        pendingBuffer = new StringBuffer();
    }

    protected final String getFileNamePrefix() {
        return fileNamePrefix;
    }

    protected final String getLogHeader() {
        return logHeader;
    }

    protected final String getAppVersion() {
        return appVersion;
    }

    /**
     * Writes log message into underlying file
     * 
     * @param message
     *            log message
     */
    public final synchronized void log(String message) {
        Date timestamp = new Date();
        // Each entry is one line: timestamp, a space, the message and a newline.
        String logMessage = timestampFormat.format(timestamp) + " " + message + '\n';

        if (immediateMode) {
            writeToFile(logMessage);
        } else {
            pendingBuffer.append(logMessage);
            // The flush happens once the length first exceeds 10,000 characters, so a single large
            // message is flushed right after it is appended.
            if (pendingBuffer.length() > MAX_BUFFER_SIZE) {
                flushBuffer();
            }
        }
    }

    /**
     * Gets the zipped logs archive
     * 
     * @return the zipped logs archive
     * @throws FileNotFoundException
     *             if there are absent logs
     */
    public final synchronized File getLogsArchive() throws FileNotFoundException {
        // Pending messages are handed to the writer, and written, before the directory is listed.
        if (pendingBuffer.length() > 0) {
            flushBuffer();
        }
        try {
            // The writer has one thread and a FIFO queue, so get() on this empty task returns only
            // after every earlier queued write has run.
            writerExecutor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and archiving goes on without waiting any further.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | RejectedExecutionException e) {
            Log.e("Logger", "Cannot wait for pending log writes.", e);
        }

        // The listing comes after the wait, so the archive sees the latest log contents.
        File[] logFiles = getLogDirectory().listFiles();
        if (logFiles != null && logFiles.length > 0) {
            try {
                File archive = archiveFiles(logFiles);
                // This also removes the current logFile, so the next write starts a fresh file
                // with a header.
                deleteFiles(true); // delete log files after an archive is
                                   // created
                return archive;
            } catch (IOException e) {
                Log.e("Logger", "Cannot getLogsArchiveFile.", e);
            }
        }
        // This is reached when the directory is empty or cannot be listed, when it holds only
        // archives, or when zipping fails.
        throw new FileNotFoundException();
    }

    /**
     * Clear logs
     */
    public final void clearLogs() {
        // Removes every entry in the directory, archives included. Unlike log and getLogsArchive,
        // it does not lock the instance.
        deleteFiles(false);
    }

    /**
     * Gets the directory where the logs are stored
     * 
     * @return the file denoting the directory
     */
    public final File getLogDirectory() {
        // Creates the directory on demand. A failed mkdirs is only logged, and the same File is
        // still returned.
        if (!logDirectory.exists()) {
            if (!logDirectory.mkdirs()) {
                Log.e("Logger", "Cannot creates directory for logs storage.");
            }
        }
        return logDirectory;
    }

    private void flushBuffer() {
        // The old buffer is captured and replaced before submission, so later log calls append to
        // a new buffer while the writer reads this one.
        final StringBuffer buffer = pendingBuffer;
        pendingBuffer = new StringBuffer();
        try {
            writerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    writeToFile(buffer.toString());
                }
            });
        } catch (RejectedExecutionException e) {
            // the writer queue is full, the buffered messages are dropped
        }
    }

    private void deleteFiles(boolean keepArchives) {
        File[] logFiles = getLogDirectory().listFiles();
        if (logFiles == null) {
            return;
        }

        for (File file : logFiles) {
            // With keepArchives, any name containing .zip is kept; every other entry,
            // subdirectories included, is passed to delete.
            if (keepArchives && file.getName().contains(".zip")) {
                continue;
            }

            if (!file.delete()) {
                Log.e("Logger", "Cannot delete log file.");
            }
        }
    }

    // delete older logs (leaves no more than MAX_LOG_FILES_COUNT)
    private void pruneOldLogs() {
        File[] listFiles = getLogDirectory().listFiles();
        if (listFiles == null) {
            return;
        }

        // Matches names built by createLogFile and archiveFiles: the prefix, an underscore, a time
        // to the second, then the extension.
        final String prefixTemplate = fileNamePrefix + "_";
        final long nowTime = System.currentTimeMillis();
        final TreeMap<Long, File> fileMap = new TreeMap<Long, File>();
        final SimpleDateFormat fileNameDateFormat = fileNameDateFormat();

        for (File file : listFiles) {
            String fileName = file.getName();
            if (fileName.contains(prefixTemplate) && fileName.endsWith(".log")) {
                // Takes the text between the prefix and the extension. The start index is the
                // prefix length, so the name is taken to begin with the prefix.
                String timeString =
                    fileName.substring(prefixTemplate.length(),
                        fileName.indexOf(".log"));

                try {
                    // A file whose time part does not parse is skipped and left on disk.
                    long fileMillis = fileNameDateFormat.parse(timeString).getTime();

                    // remove files older than 1 week
                    if (nowTime - fileMillis > WEEK_MILLISECONDS) {
                        if (!file.delete()) {
                            Log.e("Logger", "Cannot delete old file.");
                        }
                    } else {
                        // Recent logs are keyed by their time, so the TreeMap orders them oldest
                        // first. Two files from the same second share a key, and only the one
                        // listed later stays in the map.
                        fileMap.put(fileMillis, file);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if (fileName.contains(prefixTemplate) && fileName.endsWith(".zip")) {
                String timeString =
                    fileName.substring(prefixTemplate.length(),
                        fileName.indexOf(".zip"));

                try {
                    // Archives are only aged out after a week. They never enter fileMap, so they
                    // do not count toward the file limit.
                    long fileMillis = fileNameDateFormat.parse(timeString).getTime();

                    // remove files older than 1 week
                    if (nowTime - fileMillis > WEEK_MILLISECONDS) {
                        if (!file.delete()) {
                            Log.e("Logger", "Cannot delete old file.");
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        trimToLimit(fileMap);
    }

    private static void trimToLimit(TreeMap<Long, File> fileMap) {
        if (fileMap.size() > MAX_LOG_FILES_COUNT) {
            // remove older files, because we want to leave no more than
            // MAX_LOG_FILES_COUNT
            int filesToRemove = fileMap.size() - MAX_LOG_FILES_COUNT;
            // values() follows ascending key order, so the first entries are the oldest. For
            // example, with 6 recent logs and a limit of 4, the two oldest are deleted.
            Object[] sortedFiles = fileMap.values().toArray();
            for (int i = 0; i < filesToRemove; i++) {
                if (!((File) sortedFiles[i]).delete()) {
                    Log.e("Logger", "Cannot delete obsolete file.");
                }
            }
        }
    }

    /**
     * Compresses log files.
     * 
     * @param files
     *            the list of input files
     * @return an archive with zipped files
     * @throws FileNotFoundException
     * @throws IOException
     */
    private File archiveFiles(File[] files) throws IOException {
        boolean logFilesAbsent = true;

        // ensure there are some logs to process
        for (File file : files) {
            // One entry without .zip in its name is enough to proceed. Directories count here,
            // even though the zipping loop skips them.
            if (file.getName().contains(".zip")) {
                continue;
            } else {
                logFilesAbsent = false;
                break;
            }
        }

        if (logFilesAbsent) {
            throw new FileNotFoundException();
        }

        SimpleDateFormat dateFormat = fileNameDateFormat();
        long timestamp = System.currentTimeMillis();
        String now = dateFormat.format(new Date(timestamp));
        // The archive uses the same prefix and time format as the logs, so pruneOldLogs can later
        // age it out.
        File archive = new File(getLogDirectory(), fileNamePrefix + '_' + now + ".zip");

        // createNewFile returns false when the name already exists, for example when two archives
        // are made in the same second. The stream below then truncates that file.
        if (!archive.createNewFile()) {
            // an archive with the same name already exists, it is overwritten below
            Log.w("Logger", "Replacing an existing archive with the same name.");
        }

        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(
            new FileOutputStream(archive)))) {
            byte data[] = new byte[8 * 1024];

            // zip files one-by-one
            for (File f : files) {
                if (f.getName().contains(".zip") || f.isDirectory()) {
                    continue;
                }
                try (BufferedInputStream origin = new BufferedInputStream(
                    new FileInputStream(f), 8 * 1024)) {
                    String path = f.getPath();
                    // The entry name is the part after the last slash, so the archive has no
                    // folders.
                    ZipEntry entry = new ZipEntry(path.substring(path.lastIndexOf("/") + 1));
                    zip.putNextEntry(entry);

                    int count;
                    // Copies in 8 KB chunks until read returns -1 at end of file.
                    while ((count = origin.read(data, 0, 8 * 1024)) != -1) {
                        zip.write(data, 0, count);
                    }
                }
            }
        }

        return archive;
    }

    private void writeToFile(String message) {
        // logging to file
        if (logFile == null || !logFile.exists() || logFile.length() > MAX_FILE_SIZE) {
            // Rolls over when no file is open yet, when the current one was deleted (as
            // getLogsArchive does) or when it passed MAX_FILE_SIZE. Pruning runs afterwards, so
            // the new file counts as recent.
            logFile = createLogFile();
            pruneOldLogs();
        }
        // The file is opened in append mode and closed again for every single message or flushed
        // batch.
        try (BufferedWriter w =
            new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile,
                true), Charset.defaultCharset()))) {
            w.write(message);
        } catch (IOException e) {
            Log.e("Logger", e.getMessage(), e);
        }
    }

    // creates a new log file with a header
    private File createLogFile() {
        SimpleDateFormat dateFormat = fileNameDateFormat();
        long timestamp = System.currentTimeMillis();
        String now = dateFormat.format(new Date(timestamp));
        File file = new File(getLogDirectory(), fileNamePrefix + '_' + now + ".log");

        try {
            // createNewFile returns false when the name exists, for example on a rollover within
            // the same second. The header write below then overwrites that file.
            if (!file.createNewFile()) {
                Log.e("Logger", "Cannot create a new log file");
            }
        } catch (IOException e) {
            Log.e("Logger", e.getMessage(), e);
        }

        // initialize a log file by writing header into it
        try (BufferedWriter w =
            new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
                Charset.defaultCharset()))) {
            // The stream does not append, so the header is the file's first content: prefix, app
            // version, OS release and device model, then logHeader on its own line.
            w.write(fileNamePrefix + ' ' + appVersion + ' ' + osRelease + ' '
                + deviceModel + '\n');
            w.write(logHeader + '\n');
        } catch (IOException e) {
            Log.e("Logger", e.getMessage(), e);
        }

        return file;
    }

    private static SimpleDateFormat fileNameDateFormat() {
        // Returns a new instance per call, because it runs on both the writer and the caller
        // threads. The pattern has no zone, so names use device local time.
        return new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss", Locale.US);
    }
}
