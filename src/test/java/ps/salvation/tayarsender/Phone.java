/*
 * Test helper that runs the app under Robolectric the way a user and Android would. portal() must
 * be called first, so the tayar.api.url system property points at a fresh PortalStub. launch and
 * next turn Intents into created, started, resumed and visible activities. waitFor pumps the main
 * looper while ApiClient's background work finishes. The remaining helpers read text, toasts and
 * dialogs from the screen, press dialog buttons, grant permissions and install SIM subscriptions.
 */
package ps.salvation.tayarsender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.function.BooleanSupplier;

import portal.PortalStub;

/** The phone that the tests hold: launches the app, answers its dialogs and waits for it. */
final class Phone {
    /**
     * A username and password that the portal data accepts.
     */
    static final String USER = "ahmad";
    static final String PASSWORD = "tayar-2026";

    private Phone() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the portal stand-in from stubs/ on a free port and points the app at it. */
    static PortalStub portal() throws Exception {
        // Port 0 asks for any free port. url() then gives the bound address, which is written to
        // the system property that points the app at this portal.
        PortalStub portal = new PortalStub("stubs/portal-data.json", 0);
        System.setProperty("tayar.api.url", portal.url());
        return portal;
    }

    /** Launches the app as Android does: the launcher activity that the manifest names. */
    static Activity launch() {
        // The launch intent resolves to the manifest's launcher activity, which the tests expect
        // to be HomeActivity.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /** Creates the activity that the app started last, as Android would. */
    static Activity next() {
        // getNextStartedActivity consumes the recorded intent, so each started activity can be
        // taken only once.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity was started");
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            // Needs an intent with an explicit component, because the class is loaded by the name
            // stored there.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // Android destroys an activity that finishes in onCreate without starting it.
            if (controller.get().isFinishing()) return controller.destroy().get();
            // Runs the full lifecycle up to visible, so views can be clicked and measured.
            return controller.start().postCreate(null).resume().visible().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in through the login screen and returns the home screen once its list has loaded. */
    static HomeActivity login(String user, String password) {
        Activity login = launch();
        // launch gives HomeActivity. login expects no saved session, so that home finishes and
        // next creates the login screen.
        if (!(login instanceof LoginActivity)) login = next();
        setText(login, R.id.usernameInput, user);
        setText(login, R.id.passwordInput, password);
        login.findViewById(R.id.loginButton).performClick();
        // login is reassigned above and so cannot be captured by the method reference. The copy is
        // effectively final.
        Activity finished = login;
        // Waits until onSuccess has saved the session and finished the login screen.
        waitFor(finished::isFinishing);
        return loaded((HomeActivity) next());
    }

    static HomeActivity loaded(HomeActivity home) {
        // The count text stays empty until the list has loaded, so non-empty text marks the load
        // as done.
        waitFor(() -> text(home, R.id.subscribersCountText).length() > 0);
        return home;
    }

    static void grantAll() {
        // Grants all three permissions the app asks for.
        shadowOf(app()).grantPermissions(android.Manifest.permission.SEND_SMS,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Puts SIMs in the phone: subscription ids 11, 12, ... in slots 0, 1, ... */
    static void sims(String... carriers) {
        SubscriptionInfo[] infos = new SubscriptionInfo[carriers.length];
        for (int i = 0; i < carriers.length; i++) {
            // For example, sims("A", "B") gives id 11 in slot 0 and id 12 in slot 1.
            infos[i] = SubscriptionInfoBuilder.newBuilder().setId(11 + i).setSimSlotIndex(i)
                    .setCarrierName(carriers[i]).buildSubscriptionInfo();
        }
        // Replaces the whole active list, so a later call with fewer carriers removes SIMs.
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(infos);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is in wall-clock time, because the portal and the app's background threads
        // run in real time.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs pending main-thread work, including tasks posted by runOnUiThread from
            // background callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // Gives background threads a moment before the next check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void setText(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the dialog on screen. */
    static String dialog() {
        // Reads the most recently shown dialog, so a dialog still on screen from an earlier step
        // can be read here.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE) of the dialog on screen. */
    static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idles the looper after the click, so work posted by the button's handler runs before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
