/*
 * Writes timestamped debug lines to a text file in a XeomaLog folder under a given base directory.
 * The constructor makes the folder if needed and opens one file named after the current second.
 * writeLogMessage then appends lines, flush pushes pending text to disk, and close ends the file.
 * If the folder or file cannot be made, the writer stays null and every later call does nothing.
 */
package com.zenlalin.xeoma;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class DebugLogger {
    private static final String XEOMA_LOG_FOLDER_NAME = "XeomaLog";
    private static final String LOG_FILE_EXTENSION = ".txt";

    private FileWriter logWriter;
    private boolean isLoggingEnabled;

    DebugLogger(String baseDirectoryPath) {
        isLoggingEnabled = true;

        String xeomaLogDirectoryPath = baseDirectoryPath + File.separator + XEOMA_LOG_FOLDER_NAME;
        File xeomaLogDirectory = new File(xeomaLogDirectoryPath);

        boolean isLogFolderExists = xeomaLogDirectory.exists();
        // An existing folder is used as is, and mkdir makes only this last level, so the base
        // directory must already exist.
        if (isLogFolderExists || xeomaLogDirectory.mkdir()) {
            String filePath = xeomaLogDirectoryPath + File.separator + generateLogFileName();

            try {
                // FileWriter(path) replaces any file of the same name, so two loggers opened
                // within the same second write to one truncated file.
                logWriter = new FileWriter(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each line is the stamp, two tabs, the message and a newline. Text may stay in the writer
     * until flush or close. The enabled flag gates only this method.
     */
    void writeLogMessage(String message) {
        if (isLoggingEnabled && logWriter != null) {
            String stamp = generateLogTimeStamp();
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append(stamp);
            stringBuilder.append("\t\t");
            stringBuilder.append(message);
            stringBuilder.append("\n");

            try {
                logWriter.write(stringBuilder.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void flush() {
        if (logWriter != null) {
            try {
                logWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void close() {
        if (logWriter != null) {
            try {
                logWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void setLoggerEnabled(boolean isEnabled) {
        isLoggingEnabled = isEnabled;
    }

    private String generateLogFileName() {
        String stamp = generateLogTimeStamp();
        String regexpAll = "\\W"; // Remove symbols
        // Strips dots, spaces and colons, leaving 14 digits in yyyyMMddHHmmss order, and then
        // ".txt" is added.
        String fileName = stamp.replaceAll(regexpAll, "");
        return fileName.concat(LOG_FILE_EXTENSION);
    }

    private String generateLogTimeStamp() {
        // Locale.US keeps the digits ASCII, so the \W strip in generateLogFileName leaves only
        // digits. A new formatter on each call means no formatter is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);
        return format.format(new Date());
    }
}
