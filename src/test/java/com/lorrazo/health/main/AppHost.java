package com.lorrazo.health.main;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import com.lorrazo.ba.ct.UserApp;

import android.os.Looper;
import android.widget.TextView;

import com.lorrazo.hlth_account.HlthLoginActivity;
import com.lorrazo.hlth_account.R;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** The host's part under Robolectric: what Android itself would provide for the app. */
public class AppHost {
    /**
     * LocalActivityManager (the tab screen) fails on the SDK-sandbox check unless this aconfig
     * flag is off, as it is on the devices the app runs on.
     */
    public static void allowEmbeddedActivities() throws Exception {
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        Field field = Flags.class.getDeclaredField("FEATURE_FLAGS");
        field.setAccessible(true);
        field.set(null, flags);
    }

    /**
     * Starts the backend stand-in on a free port of 127.0.0.1 and points the app at it through
     * its own server-address setting, so that nothing calls the addresses HealthApp names.
     */
    public static BackendServer startBackend() throws Exception {
        BackendServer backend = BackendServer.start(0);
        UserApp.setCurrentServerAddr("127.0.0.1:" + backend.getPort() + "/ba_hjjk");
        return backend;
    }

    /** Runs the main looper, as Android would, until done holds (the loaders work on threads). */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the real login screen, as the user does, and returns that screen. */
    public static HlthLoginActivity login(String account, String password) throws Exception {
        HlthLoginActivity login = Robolectric.buildActivity(HlthLoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.account_name)).setText(account);
        ((TextView) login.findViewById(R.id.account_password)).setText(password);
        login.getWindow().getDecorView().findViewWithTag("cmd://doLogin/").performClick();
        runUntil(() -> login.isFinishing());
        return login;
    }
}
