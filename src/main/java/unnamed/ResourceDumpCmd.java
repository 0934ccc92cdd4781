/*
 * Lazily created singleton; its @DumpCommand method prints three lines to the writer it is handed:
 * the heap limit, the heap in use and the active thread count.
 */
package unnamed;

import android.app.Application;

import com.alibaba.dumptool.annotation.DumpCommand;

import java.io.PrintWriter;

/**
 * Dump command "resourceInfo": the memory and threads the app process uses.
 */
public class ResourceDumpCmd implements DumpCmdInterface {
    private static ResourceDumpCmd instance;

    public static synchronized ResourceDumpCmd getInstance(Application application) {
        if (instance == null) {
            instance = new ResourceDumpCmd();
        }
        return instance;
    }

    @DumpCommand
    private void resourceInfo(String[] args, PrintWriter writer) {
        Runtime runtime = Runtime.getRuntime();
        writer.println("maxMemory: " + runtime.maxMemory());
        // Used memory is the allocated heap minus its free part, in bytes; for example, 64 MB
        // total with 24 MB free prints about 40 MB. Thread.activeCount counts only the current
        // thread's group and is an estimate.
        writer.println("usedMemory: " + (runtime.totalMemory() - runtime.freeMemory()));
        writer.println("threads: " + Thread.activeCount());
    }
}
