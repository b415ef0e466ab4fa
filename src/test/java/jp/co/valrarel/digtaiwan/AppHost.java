package jp.co.valrarel.digtaiwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.valrarel.digtaiwan.service.DigService;

/**
 * Does for the tests what Android and the outside world do for the app: runs the stand-in server
 * as a child process, starts DigService and answers binds with its binder, opens the activities
 * the app asks for, and lets the main looper run while worker threads talk to the server.
 */
public final class AppHost {

    private static Process server;

    private AppHost() {
    }

    /** Starts the stand-in server (stubs/server) unless this JVM already runs one. */
    public static synchronized void startServer() throws Exception {
        if (null != server && server.isAlive()) {
            return;
        }
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The server listens where the hosts file sends the app.
        String address = "127.0.0.1";
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("stubs/hosts"))) {
            if (line.trim().endsWith(" api.digtw.example")) {
                address = line.trim().split("\\s+")[0];
            }
        }
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                "stub.StubServer", "stubs/server/data", "target/stub.p12", "target/stub-work", "443", address);
        builder.redirectErrorStream(true);
        server = builder.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while (null != (line = reader.readLine()) && !line.contains("stub server ready")) {
            System.out.println(line);
        }
        assertNotNull("stub server did not start", line);
        Thread drain = new Thread(() -> {
            try {
                while (null != reader.readLine()) {
                    // keep the pipe empty
                }
            } catch (Exception ignored) {
                // the server ended
            }
        });
        drain.setDaemon(true);
        drain.start();
        Runtime.getRuntime().addShutdownHook(new Thread(AppHost::stopServer));
    }

    /** Stops the stand-in server, so the app sees no network. */
    public static synchronized void stopServer() {
        if (null != server) {
            server.destroy();
            try {
                server.waitFor();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            server = null;
        }
    }

    /** The reports the stand-in server received, newest last. */
    public static File[] received() {
        File[] files = new File("target/stub-work/received").listFiles();
        if (null == files) {
            return new File[0];
        }
        java.util.Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        return files;
    }

    /** Starts DigService as the system would, and hands its binder to every bind. */
    public static DigService startService() {
        Application application = RuntimeEnvironment.getApplication();
        DigService service = Robolectric.buildService(DigService.class).create().startCommand(0, 0).get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, DigService.class), service.onBind(null));
        // As on Android, unbindService does not call onServiceDisconnected (only a dead service does).
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }

    /** Lets the main looper run, with time passing, until the condition holds. */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, without running the main looper, until a worker thread makes the condition hold. */
    public static void poll(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the main looper for the given time. */
    public static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits until the activity starts another of the app's screens, and returns that intent. */
    public static Intent nextStarted(Activity from, long timeoutMillis) {
        final Intent[] next = new Intent[1];
        waitFor("a started activity", timeoutMillis, () -> {
            next[0] = shadowOf(from).getNextStartedActivity();
            return null != next[0] && null != next[0].getComponent();
        });
        return next[0];
    }

    /** Opens the activity the app asked for, as the system would, and checks its class. */
    public static <T extends Activity> ActivityController<T> open(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Hands a finished screen's result back to the screen that started it with the given intent,
     * as the system does.
     */
    public static void returnResult(Activity parent, Intent started, Activity child) {
        assertTrue("the screen has not finished", child.isFinishing());
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app started with location allowed, as far as Home. */
    public static final class Started {
        public Manager manager;
        public Intent homeIntent;
        public jp.co.valrarel.digtaiwan.face.home.HomeActivity home;
    }

    /** Starts the server, the service and the app, and opens Home once the start has run. */
    public static Started startToHome() throws Exception {
        startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        startService();
        Started started = new Started();
        started.manager = launch().get();
        started.homeIntent = nextStarted(started.manager, 120000);
        started.home = open(started.homeIntent, jp.co.valrarel.digtaiwan.face.home.HomeActivity.class).get();
        return started;
    }

    /** Launches the app as the launcher does: Manager with MAIN/LAUNCHER. */
    public static ActivityController<Manager> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), Manager.class));
        return Robolectric.buildActivity(Manager.class, intent).setup();
    }
}
