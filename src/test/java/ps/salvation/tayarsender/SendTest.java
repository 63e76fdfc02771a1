/*
 * Tests the send run. Messages must go out on the chosen SIM, one at a time, with long ones split
 * into parts. Each message's result comes from the sent PendingIntent of its parts and is reported
 * to the portal. Home must show the final state after being left and reopened. Also covers refusal
 * to send without permissions, SIM or selection, and Back during a run. startRun builds
 * SmsSendService from the intent home started, and radio plays the radio's result broadcast for
 * one part.
 */
package ps.salvation.tayarsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ps.salvation.tayarsender.HomeTest.ABED;
import static ps.salvation.tayarsender.HomeTest.SAMI;
import static ps.salvation.tayarsender.HomeTest.row;
import static ps.salvation.tayarsender.Phone.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SmsManager;

import androidx.core.app.NotificationCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import portal.PortalStub;
import ps.salvation.tayarsender.service.SmsSendService;

/** Job 8, the send run, and job 12, back during a run. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
    private PortalStub portal;

    @Before
    public void setUp() throws Exception {
        // Permissions and SIMs are set per test, because the refusal test needs to start without
        // them.
        portal = Phone.portal();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    @Test
    public void runSendsEachMessageThroughChosenSimAndReportsIt() throws Exception {
        Phone.grantAll();
        Phone.sims("Jawwal", "Ooredoo");
        HomeActivity home = Phone.login(Phone.USER, Phone.PASSWORD);
        HomeTest.select(home, R.id.simSpinner, 1);
        row(home, SAMI).performClick();
        row(home, ABED).performClick();
        startRun(home, "عدد الرسائل المحددة: 2");
        // Send stays disabled while a run is in progress.
        assertFalse(home.findViewById(R.id.sendNowButton).isEnabled());

        // Subscription 12 is the second SIM, chosen at spinner position 1, and the messages must
        // appear on that SmsManager.
        ShadowSmsManager sms = shadowOf(Phone.app().getSystemService(SmsManager.class).createForSubscriptionId(12));
        Phone.waitFor(() -> sms.getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams first = sms.getLastSentTextMessageParams();
        assertEquals("0599111001", first.getDestinationAddress());
        assertEquals("سامي حداد: سحب 120.5 ك.و.س، المبلغ 72.3ش، 2026-12-01", first.getText());
        assertEquals("جاري الإرسال — سامي حداد", text(home, R.id.progressTitle));
        // Reporting success for the first message lets the run move on to the next.
        radio(first.getSentIntent(), Activity.RESULT_OK);

        // The long message goes in parts after the pause; one part fails.
        Phone.waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams second = sms.getLastSentMultipartTextMessageParams();
        assertEquals("0599111004", second.getDestinationAddress());
        // The long text of the ABED message is split into two parts, and joining them gives back
        // the full message.
        assertEquals(2, second.getParts().size());
        assertEquals(ABED + ": سحب 88.25 ك.و.س، المبلغ 200ش، 2026-12-02", String.join("", second.getParts()));
        // The counters update after each message: one of two done, one success and no failures
        // yet.
        assertEquals("1 من 2   |   ناجح: 1   |   فشل: 0", text(home, R.id.progressText));
        // Notification 2501 shows the run's progress with the number and name of the message being
        // sent.
        assertEquals("إرسال 2 من 2 — " + ABED, shadowOf(Phone.app().getSystemService(NotificationManager.class))
                .getNotification(2501).extras.getString(NotificationCompat.EXTRA_TEXT));
        // Only the first part succeeds at this point. The message's outcome waits for its second
        // part.
        radio(second.getSentIntents().get(0), Activity.RESULT_OK);

        // The user leaves the screen before the last result and comes back after the run.
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        // Stopping home simulates the user leaving the screen while the run goes on.
        phone.callActivityOnStop(home);
        // With one part failing on no service, the whole message counts as failed, and the portal
        // gets the error text.
        radio(second.getSentIntents().get(1), SmsManager.RESULT_ERROR_NO_SERVICE);
        // The list reloads even while home is stopped, so the summary reaches two sent: Bassem
        // from before plus Sami.
        Phone.waitFor(() -> text(home, R.id.summaryText).endsWith("تم الإرسال: 2"));
        phone.callActivityOnRestart(home);
        phone.callActivityOnStart(home);
        // After coming back the button is enabled again and the progress area shows the finished
        // run's totals.
        assertTrue(home.findViewById(R.id.sendNowButton).isEnabled());
        assertEquals("انتهت عملية الإرسال", text(home, R.id.progressTitle));
        assertEquals("الإجمالي: 2   |   ناجح: 1   |   فشل: 1", text(home, R.id.progressText));
        assertEquals("تم الإرسال", text(row(home, SAMI), R.id.itemStatus));
        assertEquals("لم يتم الإرسال", text(row(home, ABED), R.id.itemStatus));
        // Each entry reads reading id, status and error. Sami's success is reported with an empty
        // error and Abed's failure with the no-service text.
        assertEquals(Arrays.asList("501 sent ", "504 failed لا توجد خدمة شبكة"), reports());
    }

    @Test
    public void sendRefusesWithoutPermissionsSimOrSelection() {
        // Nothing was granted, so home has asked for permissions. Denying them must give an
        // explanatory toast.
        HomeActivity home = Phone.login(Phone.USER, Phone.PASSWORD);
        answerPermissions(home, PackageManager.PERMISSION_DENIED);
        assertTrue(Phone.toast().startsWith("يحتاج التطبيق صلاحية إرسال SMS"));
        // Pressing send without permissions only shows a toast and asks again.
        home.findViewById(R.id.sendNowButton).performClick();
        assertEquals("امنح الأذونات المطلوبة أولاً.", Phone.toast());

        // Granted in the dialog that the press opened again, but the phone has no SIM.
        Phone.grantAll();
        answerPermissions(home, PackageManager.PERMISSION_GRANTED);
        // With permissions but no SIM, send must refuse with a toast.
        home.findViewById(R.id.sendNowButton).performClick();
        assertEquals("لا توجد شريحة SMS متاحة أو لم يتم اختيارها.", Phone.toast());

        Phone.sims("Jawwal");
        // The relaunch goes straight to home because the session was saved.
        HomeActivity again = Phone.loaded((HomeActivity) Phone.launch());
        again.findViewById(R.id.sendNowButton).performClick();
        // With a SIM but no selection, send still refuses. None of the three refusals started the
        // service.
        assertEquals("حدد مشتركاً واحداً على الأقل لم يتم الإرسال له.", Phone.toast());
        assertEquals(null, shadowOf(Phone.app()).getNextStartedService());
    }

    @Test
    public void backDuringRunAsksAndTheRunGoesOn() {
        Phone.grantAll();
        Phone.sims("Jawwal");
        HomeActivity home = Phone.login(Phone.USER, Phone.PASSWORD);
        row(home, SAMI).performClick();
        startRun(home, "عدد الرسائل المحددة: 1");

        // Back during a run asks first, and home stays open until the positive answer.
        home.onBackPressed();
        assertTrue(Phone.dialog().startsWith("يفضل إبقاء التطبيق مفتوحاً"));
        assertFalse(home.isFinishing());
        Phone.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());

        // The service keeps working after home finishes: the message still goes out on
        // subscription 11, the only SIM, and its report reaches the portal.
        ShadowSmsManager sms = shadowOf(Phone.app().getSystemService(SmsManager.class).createForSubscriptionId(11));
        Phone.waitFor(() -> sms.getLastSentTextMessageParams() != null);
        radio(sms.getLastSentTextMessageParams().getSentIntent(), Activity.RESULT_OK);
        Phone.waitFor(() -> reports().equals(Arrays.asList("501 sent ")));
    }

    /** Presses send, confirms, and starts the service that the app asked for, as Android would. */
    private static void startRun(HomeActivity home, String confirmation) {
        home.findViewById(R.id.sendNowButton).performClick();
        assertTrue(Phone.dialog().startsWith(confirmation));
        Phone.answer(AlertDialog.BUTTON_POSITIVE);
        Intent service = shadowOf(Phone.app()).getNextStartedService();
        Robolectric.buildService(SmsSendService.class, service).create().startCommand(0, 1);
    }

    /** The user's answer in the system's permission dialog. */
    private static void answerPermissions(HomeActivity home, int answer) {
        // Uses home's last request and gives the same answer to every permission in it.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, answer);
        // Robolectric shows no system permission dialog, so the result is passed to the activity
        // directly.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The radio's "sent" result for one part. */
    private static void radio(PendingIntent sent, int code) {
        // Sends the PendingIntent's saved intent as an ordered broadcast carrying the result code,
        // the way the radio reports one part. Idling then lets the receiver run.
        Phone.app().sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, code, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> reports() {
        // Turns each report request into "reading_id status error", in the order the portal
        // received them.
        return portal.requests.stream().filter(r -> "report".equals(r.optString("action")))
                .map(r -> r.optInt("reading_id") + " " + r.optString("status") + " " + r.optString("error"))
                .collect(Collectors.toList());
    }
}
