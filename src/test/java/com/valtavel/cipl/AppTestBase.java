package com.valtavel.cipl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend stand-in for each test and points the app's ApiPath setting at it; helpers to
 * wait for the app's background calls and to follow the screens it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer backend;
    protected Context context;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start("127.0.0.1", 0);
        context = RuntimeEnvironment.getApplication();
        UserInformation.setApiPath(context, backend.getApiPath());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The first value of the first row the query returns in the backend's database (null when none). */
    protected String db(String sql, Object... params) {
        try {
            List<java.util.Map<String, String>> rows = backend.query(sql, params);
            return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
        } catch (java.sql.SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until the condition holds (the app's calls answer on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity of the intent that the given activity started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T followStarted(Activity from) {
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        try {
            Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for a dialog that shows and returns it. */
    public static Dialog waitForDialog(Dialog previous) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing() && !isProgress(ShadowDialog.getLatestDialog()));
        return ShadowDialog.getLatestDialog();
    }

    static boolean isProgress(Dialog dialog) {
        return !(dialog instanceof AlertDialog) || ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) == null
                || ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() != View.VISIBLE;
    }

    /** All visible texts under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    public static String dialogText(Dialog dialog) {
        return String.join("\n", texts(dialog.getWindow().getDecorView()));
    }
}
