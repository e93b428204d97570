/*
 * Checks launch: the launcher intent must resolve to SynevikActivity, the args string-array extra
 * must reach native main in order, and copies left in the cache's picked folder must be deleted at
 * start. nativeLog collects the messages logged under the SynevikNative tag, and PickTest reuses
 * it, so both test classes read what native code reports through the log.
 */
package dev.synevik.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static List<String> nativeLog() {
        return ShadowLog.getLogsForTag("SynevikNative").stream()
                .map(entry -> entry.msg).collect(Collectors.toList());
    }

    @Test
    public void launcherRunsNativeMainWithArgsAndClearsEarlierCopies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File earlier = new File(app.getCacheDir(), "picked/earlier.txt");
        earlier.getParentFile().mkdirs();
        earlier.createNewFile();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SynevikActivity.class.getName(), launch.getComponent().getClassName());

        Robolectric.buildActivity(SynevikActivity.class,
                launch.putExtra("args", new String[] { "--level", "two words" })).setup();
        assertEquals(List.of("main: 2 arguments", "argument: --level", "argument: two words"),
                nativeLog());
        assertFalse(earlier.getParentFile().exists());

        // Clearing the log limits the second check to the second launch's own lines; without the
        // extra, native main gets no arguments.
        ShadowLog.clear();
        Robolectric.buildActivity(SynevikActivity.class).setup();
        assertEquals(List.of("main: 0 arguments"), nativeLog());
    }
}
