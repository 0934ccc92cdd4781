/*
 * Builds and creates DumpToolService under Robolectric and checks its dump text for two known
 * commands and for an unknown one, whose name is echoed in parentheses.
 */
package com.alibaba.dumptool;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintWriter;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class DumpToolServiceTest {

    private String dump(String... args) {
        DumpToolService service = Robolectric.buildService(DumpToolService.class).create().get();
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        // The descriptor argument is null; the writer is flushed before reading, since a
        // PrintWriter may hold output in a buffer.
        service.dump(null, writer, args);
        writer.flush();
        return out.toString();
    }

    @Test
    public void registeredCommandsWriteTheirDumpAndUnknownOnesAreReported() {
        assertTrue(dump("appInfo").contains("packageName: com.milavan.wireless.wangxin"));
        assertTrue(dump("resourceInfo").contains("threads: "));
        assertTrue(dump("nothing").contains("dump命令(nothing)"));
    }
}
