// Stands in for the fork's access log valve: org.apache.catalina.valves.AccessLogValve plus the
// rotation settings of http-service/access-log. Rotation by time span or by size renames the current
// file to "<file>.<yyyyMMddHHmmss>" and opens a new one; at most max-history-files such archives are kept.
// Rotated logs older than max-retain-days are deleted: by the date in their name (upstream's maxDays), or by
// their last modification with cleanup-by-file-timestamp.
package com.talvazo.enterprise.webtier.valves;

import java.io.CharArrayWriter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class AccessLogValve extends org.apache.catalina.valves.AccessLogValve {

    private long rotationTimeSpanMillis;

    private LocalTime rotationStartTime = LocalTime.MIDNIGHT;

    private long currentPeriod = -1;

    private int maxHistoryFiles = 10;

    private boolean rotatableBySize;

    private long rotationSize = 10485760;

    private long written;

    private int maxRetainDays = -1;

    private boolean cleanupByFileTimestamp;

    public void setRotatableByTime(boolean rotatableByTime) {
        setRotatable(rotatableByTime);
    }

    /**
     * A span such as "30m", "12h" or "1d" (s, m, h, d; a bare number counts minutes). Without a
     * span, time rotation follows the file date format as upstream does.
     */
    public void setRotationTimeSpan(String rotationTimeSpan) {
        if (rotationTimeSpan == null || rotationTimeSpan.isBlank()) {
            rotationTimeSpanMillis = 0;
            return;
        }
        String span = rotationTimeSpan.trim().toLowerCase(Locale.ENGLISH);
        char unit = span.charAt(span.length() - 1);
        long factor = 60_000L;
        if (Character.isLetter(unit)) {
            span = span.substring(0, span.length() - 1).trim();
            factor = unit == 's' ? 1000L : unit == 'm' ? 60_000L : unit == 'h' ? 3_600_000L
                    : unit == 'd' ? 86_400_000L : -1;
            if (factor < 0) {
                throw new IllegalArgumentException("Invalid rotation time span: " + rotationTimeSpan);
            }
        }
        rotationTimeSpanMillis = Long.parseLong(span) * factor;
    }

    /**
     * Time of day ("HH:mm" or "HH:mm:ss") from which the spans are counted.
     */
    public void setRotationStartTime(String rotationStartTime) {
        this.rotationStartTime = rotationStartTime == null || rotationStartTime.isBlank() ? LocalTime.MIDNIGHT
                : LocalTime.parse(rotationStartTime.trim());
    }

    public int getMaxHistoryFiles() {
        return maxHistoryFiles;
    }

    public void setMaxHistoryFiles(int maxHistoryFiles) {
        this.maxHistoryFiles = maxHistoryFiles;
    }

    public boolean isRotatableBySize() {
        return rotatableBySize;
    }

    public void setRotatableBySize(boolean rotatableBySize) {
        this.rotatableBySize = rotatableBySize;
    }

    public long getRotationSize() {
        return rotationSize;
    }

    public void setRotationSize(int rotationSize) {
        this.rotationSize = rotationSize;
    }

    /**
     * Days rotated logs are kept; -1 keeps them all.
     */
    public void setMaxRetainDays(int maxRetainDays) {
        this.maxRetainDays = maxRetainDays;
        setMaxDays(cleanupByFileTimestamp ? -1 : maxRetainDays);
    }

    public void setCleanupByFileTimestamp(boolean cleanupByFileTimestamp) {
        this.cleanupByFileTimestamp = cleanupByFileTimestamp;
        setMaxDays(cleanupByFileTimestamp ? -1 : maxRetainDays);
    }

    @Override
    public synchronized void backgroundProcess() {
        super.backgroundProcess();
        File current = currentLogFile;
        if (!cleanupByFileTimestamp || maxRetainDays <= 0 || current == null) {
            return;
        }
        long oldest = System.currentTimeMillis() - maxRetainDays * 86_400_000L;
        File[] logs = current.getAbsoluteFile().getParentFile().listFiles(
                (dir, name) -> name.startsWith(getPrefix()) && !name.equals(current.getName()));
        for (File log : logs == null ? new File[0] : logs) {
            if (log.lastModified() < oldest) {
                log.delete();
            }
        }
    }

    @Override
    public void rotate() {
        if (!rotatable || rotationTimeSpanMillis <= 0) {
            super.rotate();
            return;
        }
        long period = periodOf(System.currentTimeMillis());
        synchronized (this) {
            if (currentPeriod == -1) {
                currentPeriod = period;
            } else if (period != currentPeriod) {
                currentPeriod = period;
                archive();
            }
        }
    }

    long periodOf(long millis) {
        long anchor = LocalDate.of(2000, 1, 1).atTime(rotationStartTime)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return Math.floorDiv(millis - anchor, rotationTimeSpanMillis);
    }

    @Override
    public void log(CharArrayWriter message) {
        super.log(message);
        if (rotatableBySize) {
            boolean full;
            synchronized (this) {
                written += message.size() + System.lineSeparator().length();
                full = written >= rotationSize;
            }
            if (full) {
                archive();
            }
        }
    }

    @Override
    protected synchronized void open() {
        super.open();
        written = currentLogFile == null ? 0 : currentLogFile.length();
    }

    private synchronized void archive() {
        File current = currentLogFile;
        if (current == null) {
            return;
        }
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        File target = new File(current.getPath() + "." + stamp);
        for (int i = 1; target.exists(); i++) {
            target = new File(current.getPath() + "." + stamp + "-" + i);
        }
        if (rotate(target.getPath())) {
            removeOldArchives(current);
        }
    }

    private void removeOldArchives(File logFile) {
        String prefix = logFile.getName() + ".";
        File[] archives = logFile.getAbsoluteFile().getParentFile().listFiles(
                (dir, name) -> name.startsWith(prefix));
        if (archives == null || archives.length <= maxHistoryFiles) {
            return;
        }
        Arrays.sort(archives, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        for (int i = 0; i < archives.length - maxHistoryFiles; i++) {
            archives[i].delete();
        }
    }
}
