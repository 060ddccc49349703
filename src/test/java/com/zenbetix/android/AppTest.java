package com.zenbetix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import backend.Backend;

import com.zenbetix.android.receiver.NewWifiScanReceiver;
import com.zenbetix.android.ui.StampoActivity;
import com.zenbetix.android.ui.TopActivity;
import com.zenbetix.android.ui.helper.LocationRequester;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests: the app as Robolectric starts it (StampoApplication from the manifest) with
 * the backend replacement, reset to its seed before each test.
 */
@RunWith(StampoTestRunner.class)
public abstract class AppTest {
    protected static final Backend backend = Backend.shared();
    protected StampoApplication app;

    @Before
    public void startApp() {
        backend.reset();
        app = (StampoApplication) RuntimeEnvironment.getApplication();
        // a task of the last app may have reached StampoServer first: this app's context is the one it keeps
        ReflectionHelpers.setStaticField(StampoServer.class, "appContext", new ContextWrapper(app));
    }

    /** Forgets what a new process would not have: the singletons that hold the last app. */
    @After
    public void endProcess() {
        awaitBackground();
        ReflectionHelpers.setStaticField(StampoServer.class, "instance", null);
        ReflectionHelpers.setStaticField(StampoServer.class, "appContext", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        ReflectionHelpers.setStaticField(LocationRequester.class, "locationClient", null);
        StampoApplication.sEnabled = true;
        for (String flag : new String[] {"scanning", "uploading", "fetchingLocation", "locating", "syncing", "fetchingWifiList"}) {
            ReflectionHelpers.setStaticField(NewWifiScanReceiver.class, flag, false);
        }
        StampoApplication.sDebugMode = false;
        ReflectionHelpers.setStaticField(StampoApplication.class, "sFirstLaunch", true);
        offline(false);
    }

    /**
     * Waits (10 s at most) for the AsyncTasks, loaders and app threads (SettingsStore's writes) still running,
     * and runs what they hand to the main thread (which may start more), so that none reaches into the next app.
     * All must be quiet at two looks 20 ms apart: a serial AsyncTask handed on to the pool is seen at neither for
     * a moment.
     */
    private static void awaitBackground() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ThreadPoolExecutor loaders = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
                AppTest.class.getClassLoader(), "android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");
        long end = System.currentTimeMillis() + 10000;
        boolean quiet = false;
        while (System.currentTimeMillis() < end) {
            boolean idle = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                    && loaders.getActiveCount() == 0 && loaders.getQueue().isEmpty() && !appThreadRunning();
            if (idle && shadowOf(Looper.getMainLooper()).isIdle()) {
                if (quiet) {
                    return;
                }
                quiet = true;
            } else {
                quiet = false;
                if (idle) {
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A thread other than this one at work in the app's code; one asleep (a dialog's five-minute timer) isn't. */
    private static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = thread.getValue();
            if (thread.getKey() != Thread.currentThread() && stack.length > 0
                    && !stack[0].getMethodName().equals("sleep")
                    && Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith("com.zenbetix.android."))) {
                return true;
            }
        }
        return false;
    }

    private static final ProxySelector ONLINE = ProxySelector.getDefault();
    private static final ProxySelector OFFLINE = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            // "[offline]" is no host name: its look-up fails at once, as every look-up does on a phone off the network
            return List.of(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("[offline]", 80)));
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    };

    /** Takes the device off the network (the app's requests fail with UnknownHostException) or back on. */
    protected static void offline(boolean off) {
        ProxySelector.setDefault(off ? OFFLINE : ONLINE);
    }

    /** The backend's state (sessions, users, log) as JSON; gson's types can't cross into the test's class loader. */
    protected static JSONObject backendState() throws Exception {
        try (InputStream in = new URL(backend.url() + "/_stub/state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Starts the app again over the data it stored, as the next process would. */
    protected void restart() {
        endProcess();
        app.onCreate();
    }

    /** Runs the main looper while background work finishes, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets queued background work and its results run for a while (for checking that nothing happens). */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper's clock run on by millis (delayed posts come due), then settles. */
    protected static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /** The launcher activity, created and resumed the way the host starts it. */
    protected StampoActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StampoActivity activity = Robolectric.buildActivity(StampoActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** The logged-out screen, once the start-up profile load it runs (401 without a session) has ended. */
    protected Activity loggedOutScreen() {
        Activity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        settle();
        return top;
    }

    /** Signs in on the logged-out screen with an email and password, as a user does. */
    protected void signIn(String email, String password) {
        Activity top = loggedOutScreen();
        ((EditText) top.findViewById(R.id.login_email)).setText(email);
        ((EditText) top.findViewById(R.id.login_password)).setText(password);
        top.findViewById(R.id.login_ok).performClick();
        waitFor(() -> app.isEmailLogin());
        settle();
    }
}
