/*
 * Appends time-stamped lines to chunkdeleter.log in the plugin's data folder, opening the file in
 * append mode and closing it again on each call. logChunkDeletion formats a deletion line and
 * passes it to logMessage. logMessage is synchronized, so concurrent callers on one instance write
 * whole lines in turn. A failed write only raises a warning in the plugin's logger.
 */
package me.bloodred.chunkdeleter.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

import me.bloodred.chunkdeleter.ChunkDeleter;

/**
 * Appends time-stamped lines to a log file in the plugin's data folder
 */
public class FileLogger {

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ChunkDeleter plugin;
    private final File logFile;

    public FileLogger(ChunkDeleter plugin) {
        this.plugin = plugin;
        this.logFile = new File(plugin.getDataFolder(), "chunkdeleter.log");
    }

    /**
     * Appends a time-stamped line to the log file
     */
    public synchronized void logMessage(String message) {
        // Recreates the data folder if it is missing, since FileWriter cannot create parent
        // folders.
        logFile.getParentFile().mkdirs();
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
            writer.println("[" + LocalDateTime.now().format(TIME_FORMAT) + "] " + message);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to write to the log file!", e);
        }
    }

    /**
     * Logs a deleted chunk
     */
    public void logChunkDeletion(String worldName, int chunkX, int chunkZ, String reason) {
        logMessage("Deleted chunk " + chunkX + "," + chunkZ + " in " + worldName + " (" + reason + ")");
    }

    public File getLogFile() {
        return logFile;
    }

    public long getLogFileSize() {
        return logFile.length();
    }
}
