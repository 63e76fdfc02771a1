/*
 * Sends a stored queue of subscriber messages from a foreground service, one at a time, through
 * the SIM subscription passed in the start intent. onStartCommand posts the progress notification,
 * takes a partial wake lock and starts a worker thread running runQueue. runQueue loads the queue
 * from QueueStore, sends each message through sendSingle, reports each outcome to the server, and
 * broadcasts progress and a final summary to this app's package. Each exit from runQueue ends in
 * cleanup, which clears the running flag, releases the wake lock and stops the service.
 */
package ps.salvation.tayarsender.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.SmsManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import ps.salvation.tayarsender.HomeActivity;
import ps.salvation.tayarsender.R;
import ps.salvation.tayarsender.api.ApiClient;
import ps.salvation.tayarsender.model.SubscriberMessage;
import ps.salvation.tayarsender.util.QueueStore;
import ps.salvation.tayarsender.util.SessionManager;

/**
 * Sends SMS messages one by one through a FOREGROUND SERVICE with a progress
 * notification.
 *
 * Progress is broadcast to the UI (ACTION_PROGRESS / ACTION_FINISHED) so the screen
 * can show live status.
 */
public class SmsSendService extends Service {

    /**
     * Both actions are sent with setPackage, so only this app gets them; progress carries current,
     * total, success, failed and name extras, finished carries total, success and failed.
     */
    public static final String ACTION_PROGRESS = "ps.salvation.tayarsender.SEND_PROGRESS";
    public static final String ACTION_FINISHED = "ps.salvation.tayarsender.SEND_FINISHED";

    private static final String CHANNEL_ID = "tayar_sms_send";
    /**
     * startForeground and updateForeground share this id, so each update replaces the one
     * foreground notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 2501;

    /** Delay between individual messages. */
    public static final long DELAY_BETWEEN_MESSAGES_MS = 4000L;

    private SessionManager session;
    private PowerManager.WakeLock wakeLock;
    /**
     * volatile because onStartCommand sets it on the main thread and cleanup clears it on the
     * worker thread.
     */
    private volatile boolean running = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once here; reportToServer reads the auth token from it on the worker thread.
        session = new SessionManager(this);
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start request during a run is ignored, so a repeated start cannot send the queue twice
        // in parallel.
        if (running) return START_NOT_STICKY;

        // A null intent or a missing extra yields -1, which runQueue treats as no SIM and finishes
        // with every queued item counted as failed.
        int subscriptionId = intent != null ? intent.getIntExtra("subscription_id", -1) : -1;

        // Posted before the worker starts; total 0 makes buildNotification show an indeterminate
        // bar.
        startForeground(NOTIFICATION_ID,
                buildNotification("جاري تجهيز قائمة الإرسال...", 0, 0));
        running = true;
        acquireWakeLock();

        // Each message can block for up to 60 seconds plus the pause, so the loop runs off the
        // main thread.
        new Thread(() -> runQueue(subscriptionId)).start();

        return START_NOT_STICKY;
    }

    private void runQueue(int subscriptionId) {
        List<SubscriberMessage> list;
        try {
            list = QueueStore.load(this);
        } catch (Exception e) {
            // A load failure reports total 0, success 0, failed 1 so the UI still sees a failure.
            finishBroadcast(0, 0, 1);
            cleanup();
            return;
        }

        int total = list.size();
        // Nothing is sent here and every item counts as failed, e.g. 5 queued with id -1 finishes
        // as total 5, success 0, failed 5; the stored queue is not cleared on this or the other
        // early exits.
        if (subscriptionId < 0 || total == 0) {
            finishBroadcast(total, 0, total);
            cleanup();
            return;
        }

        // The permission is checked again on the worker thread, just before the first send.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            finishBroadcast(total, 0, total);
            cleanup();
            return;
        }

        SmsManager smsManager;
        try {
            // From Android 12 the SmsManager system service is bound to the chosen subscription;
            // older releases use the static per-subscription factory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                smsManager = getSystemService(SmsManager.class)
                        .createForSubscriptionId(subscriptionId);
            } else {
                //noinspection deprecation
                smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
            }
        } catch (Exception e) {
            finishBroadcast(total, 0, total);
            cleanup();
            return;
        }

        int success = 0;
        int failed = 0;

        for (int index = 0; index < list.size(); index++) {
            SubscriberMessage item = list.get(index);
            // done is the 1-based position; before sending, progress shows done-1 finished, so at
            // index 2 of 10 the bar reads 2 of 10 while the text names message 3.
            int done = index + 1;

            updateForeground("إرسال " + done + " من " + total + " — " + item.name,
                    done - 1, total);
            sendProgressBroadcast(done - 1, total, success, failed, item.name);

            // sendSingle blocks until every part reports its result or the wait times out, so the
            // counters reflect the radio result, not just the call.
            SendResult result = sendSingle(smsManager, item.phone, item.message);
            if (result.success) {
                success++;
                // reportToServer makes a blocking network call on this thread, so its time adds to
                // the gap between messages.
                reportToServer(item, "sent", "");
            } else {
                failed++;
                reportToServer(item, "failed", result.error);
            }

            sendProgressBroadcast(done, total, success, failed, item.name);
            updateForeground("تم " + done + " من " + total + " — ناجح " + success + " / فشل " + failed,
                    done, total);

            // Wait between messages (skip after last item).
            if (index < list.size() - 1) {
                try {
                    // Fixed 4-second pause between sends and none after the last, so 10 messages
                    // spend at least 36 seconds sleeping.
                    Thread.sleep(DELAY_BETWEEN_MESSAGES_MS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops the loop; unsent items are not
                    // counted, so success plus failed can be below the total reported next.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        finishBroadcast(total, success, failed);
        // Reached after a full or interrupted pass; the stored queue is cleared only on this path.
        QueueStore.clear(this);
        cleanup();
    }

    /** Sends one message and waits up to 60 seconds for the sent result of every part. */
    private SendResult sendSingle(SmsManager smsManager, String phone, String message) {
        // Blank phone or text fails without touching the radio, and the Arabic text becomes the
        // error reported to the server.
        if (phone == null || phone.trim().isEmpty()) {
            return new SendResult(false, "رقم الهاتف فارغ");
        }
        if (message == null || message.trim().isEmpty()) {
            return new SendResult(false, "نص الرسالة فارغ");
        }

        // A fresh random token per message makes every part's action unique, so a late result from
        // an earlier message cannot count down this message's latch.
        final String token = UUID.randomUUID().toString();
        final String sentAction = getPackageName() + ".SMS_SENT." + token + ".";
        ArrayList<String> parts;
        try {
            parts = smsManager.divideMessage(message);
        } catch (Exception e) {
            return new SendResult(false, "تعذر تقسيم الرسالة: " + safe(e.getMessage()));
        }
        // If divideMessage returns nothing, the whole text goes as one part so the latch still has
        // at least one count.
        if (parts == null || parts.isEmpty()) {
            parts = new ArrayList<>();
            parts.add(message);
        }

        // One count per part; each part's sent PendingIntent fires one broadcast whose receiver
        // counts down, so the wait ends only when every part has reported.
        final CountDownLatch latch = new CountDownLatch(parts.size());
        final AtomicBoolean anyFailure = new AtomicBoolean(false);
        // Starts at Activity.RESULT_OK (-1) and holds the code of whichever failing part reports
        // last.
        final AtomicInteger worstCode = new AtomicInteger(-1);

        final List<BroadcastReceiver> receivers = new ArrayList<>();
        ArrayList<PendingIntent> sentIntents = new ArrayList<>();

        for (int i = 0; i < parts.size(); i++) {
            final String action = sentAction + i;
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any code other than RESULT_OK marks the whole message as failed, even if
                    // other parts succeeded.
                    int code = getResultCode();
                    if (code != Activity.RESULT_OK) {
                        anyFailure.set(true);
                        worstCode.set(code);
                    }
                    latch.countDown();
                }
            };
            IntentFilter filter = new IntentFilter(action);
            // From Android 13 the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps
            // cannot send it these actions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
            receivers.add(receiver);

            Intent sentIntent = new Intent(action).setPackage(getPackageName());
            // The request code comes from token plus index, giving each part its own PendingIntent
            // alongside its own action.
            PendingIntent pi = PendingIntent.getBroadcast(
                    this, (token + i).hashCode(), sentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            sentIntents.add(pi);
        }

        try {
            // One part uses sendTextMessage; the multipart call takes one sent intent per part, in
            // the same order as parts.
            if (parts.size() == 1) {
                smsManager.sendTextMessage(phone, null, parts.get(0),
                        sentIntents.get(0), null);
            } else {
                smsManager.sendMultipartTextMessage(phone, null, parts, sentIntents, null);
            }

            // Waits at most 60 seconds; a timeout is reported as failure even though the radio may
            // still send the message later.
            boolean completed = latch.await(60, TimeUnit.SECONDS);
            if (!completed) {
                return new SendResult(false, "انتهت مهلة انتظار نتيجة الإرسال");
            }
            if (anyFailure.get()) {
                return new SendResult(false, explainSmsResult(worstCode.get()));
            }
            return new SendResult(true, "");
        } catch (Exception e) {
            return new SendResult(false, safe(e.getMessage()));
        } finally {
            // Receivers are unregistered on every path, including timeout and exceptions, so they
            // do not pile up across messages.
            for (BroadcastReceiver receiver : receivers) {
                try { unregisterReceiver(receiver); } catch (Exception ignored) {}
            }
        }
    }

    private void reportToServer(SubscriberMessage item, String status, String error) {
        String token = session.getToken();
        // An empty token skips reporting, leaving the result known only to the UI broadcasts.
        if (token.isEmpty()) return;
        ApiClient.reportStatusBlocking(token, item.subscriberId, item.readingId, status, error);
    }

    /**
     * Called only after a failure, so the RESULT_OK case is not reached from sendSingle; unknown
     * codes put the number into the text.
     */
    private String explainSmsResult(int code) {
        switch (code) {
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                return "فشل عام في إرسال SMS";
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                return "الراديو/الشبكة مغلقة";
            case SmsManager.RESULT_ERROR_NULL_PDU:
                return "خطأ في بيانات الرسالة";
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                return "لا توجد خدمة شبكة";
            case Activity.RESULT_OK:
                return "تم الإرسال";
            default:
                return "فشل الإرسال، الرمز: " + code;
        }
    }

    // ---------------------------------------------------------------------
    // Broadcasts to UI
    // ---------------------------------------------------------------------

    private void sendProgressBroadcast(int current, int total, int success, int failed, String name) {
        Intent intent = new Intent(ACTION_PROGRESS);
        intent.setPackage(getPackageName());
        intent.putExtra("current", current);
        intent.putExtra("total", total);
        intent.putExtra("success", success);
        intent.putExtra("failed", failed);
        intent.putExtra("name", name);
        sendBroadcast(intent);
    }

    private void finishBroadcast(int total, int success, int failed) {
        Intent intent = new Intent(ACTION_FINISHED);
        intent.setPackage(getPackageName());
        intent.putExtra("total", total);
        intent.putExtra("success", success);
        intent.putExtra("failed", failed);
        sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------
    // Foreground notification
    // ---------------------------------------------------------------------

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "إرسال رسائل تيار", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("إظهار تقدم إرسال رسائل SMS عبر الشريحة");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Each call builds a fresh notification that opens HomeActivity when tapped; a positive total
     * gives a determinate bar of done out of total.
     */
    private Notification buildNotification(String text, int done, int total) {
        Intent openIntent = new Intent(this, HomeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 10, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("مرسل تيار سالفيشن")
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        if (total > 0) {
            builder.setProgress(total, done, false);
        } else {
            builder.setProgress(0, 0, true);
        }
        return builder.build();
    }

    private void updateForeground(String text, int done, int total) {
        try {
            // notify with the foreground id replaces the current notification in place.
            NotificationManagerCompat.from(this)
                    .notify(NOTIFICATION_ID, buildNotification(text, done, total));
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS not granted — foreground service still runs.
        }
    }

    private void acquireWakeLock() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "TayarSender:SmsQueue");
            // Held at most 30 × 60 × 1000 = 1,800,000 ms unless cleanup releases it first; the
            // 4-second pauses alone fill that after about 450 messages.
            wakeLock.acquire(30 * 60 * 1000L);
        } catch (Exception ignored) {
            // Non-fatal.
        }
    }

    private void cleanup() {
        // Cleared first so a new start is accepted once this run has ended.
        running = false;
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (Exception ignored) {}
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private static String safe(String value) {
        // Gives a fixed fallback text when an exception has no usable message, so the reported
        // error is never blank.
        return value == null || value.trim().isEmpty() ? "خطأ غير محدد" : value;
    }

    /**
     * Outcome of one sendSingle call; error is empty on success and holds the reported text on
     * failure.
     */
    private static class SendResult {
        final boolean success;
        final String error;
        SendResult(boolean success, String error) {
            this.success = success;
            this.error = error;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding gets null.
        return null;
    }
}
