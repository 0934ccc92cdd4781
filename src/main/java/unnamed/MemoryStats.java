/*
 * Formats a one-line memory snapshot of the current process on demand; the singleton holds no
 * state.
 */
package unnamed;

import android.os.Debug;

/**
 * Memory figures of this process, written into crash reports.
 */
public class MemoryStats {
    private static final MemoryStats INSTANCE = new MemoryStats();

    public static MemoryStats getInstance() {
        return INSTANCE;
    }

    /**
     * Java heap max / total / free and native heap size / allocated, in KB.
     */
    public String memStatisticsToString() {
        Runtime rt = Runtime.getRuntime();
        // Integer division truncates each byte count to whole KB, so 1,500 bytes shows as 1KB; the
        // five values are read one after another, not as one atomic snapshot.
        return "javaMax:" + rt.maxMemory() / 1024 + "KB,javaTotal:" + rt.totalMemory() / 1024
                + "KB,javaFree:" + rt.freeMemory() / 1024 + "KB,nativeSize:" + Debug.getNativeHeapSize() / 1024
                + "KB,nativeAllocated:" + Debug.getNativeHeapAllocatedSize() / 1024 + "KB";
    }
}
