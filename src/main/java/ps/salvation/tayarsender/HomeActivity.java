/*
 * Shows the signed-in user a subscriber list fetched with the session token, lets them search,
 * filter, sort and tick entries, pick a SIM, and hands the ticked unsent entries to a foreground
 * SMS service. Entries live once in allItems, and filteredItems holds the same objects in display
 * order, so ticks made in the visible list change the master list that the summary and sending
 * read. Sending goes through QueueStore plus an intent that carries only the SIM subscription id.
 * Progress comes back through the SEND_PROGRESS and SEND_FINISHED broadcasts. The sending flag is
 * set by both the send path and the receiver, and it gates the send button, a second start and the
 * back key.
 */
package ps.salvation.tayarsender;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ps.salvation.tayarsender.api.ApiClient;
import ps.salvation.tayarsender.model.SimItem;
import ps.salvation.tayarsender.model.SubscriberMessage;
import ps.salvation.tayarsender.service.SmsSendService;
import ps.salvation.tayarsender.util.QueueStore;
import ps.salvation.tayarsender.util.SessionManager;
import ps.salvation.tayarsender.util.SimUtil;

public class HomeActivity extends AppCompatActivity {
    /**
     * Holds the login token, display names and remembered SIM id; assigned first in onCreate
     * because every later step reads it.
     */
    private SessionManager session;

    private TextView accountText;
    private TextView templateNameText;
    private TextView summaryText;
    private TextView estimateText;
    private TextView progressTitle;
    private TextView progressText;
    private TextView subscribersCountText;

    private ProgressBar sendProgressBar;
    private LinearLayout progressCard;

    private Spinner simSpinner;
    private Spinner statusFilterSpinner;
    private Spinner sortSpinner;

    private EditText searchInput;
    private Button sendNowButton;
    private Button showSampleButton;

    private SubscriberAdapter adapter;

    /**
     * Master list as last returned by the server, replaced wholesale on each successful fetch.
     */
    private final List<SubscriberMessage> allItems = new ArrayList<>();
    /**
     * Holds the same objects as allItems, not copies, in the current filter and sort order;
     * rebuilt from scratch on every applyFilters call.
     */
    private final List<SubscriberMessage> filteredItems = new ArrayList<>();
    private final List<SimItem> sims = new ArrayList<>();

    /**
     * Server-supplied example text for showSampleMessage; fetchSubscribers keeps it non-null.
     */
    private String sampleMessage = "";
    /**
     * True from the confirm tap or any progress broadcast until SEND_FINISHED arrives; a new
     * instance of this screen starts false and only learns of a running service from the next
     * progress broadcast.
     */
    private boolean sending = false;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. The callback loads the SIMs in every case, so after a denial the
     * spinner still holds whatever SimUtil reports, and a toast explains what is lost.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                boolean sms = Boolean.TRUE.equals(result.get(Manifest.permission.SEND_SMS));
                boolean phone = Boolean.TRUE.equals(result.get(Manifest.permission.READ_PHONE_STATE));

                if (!sms || !phone) {
                    Toast.makeText(this, "يحتاج التطبيق صلاحية إرسال SMS وقراءة حالة الشرائح حتى يستطيع اختيار الشريحة والإرسال.", Toast.LENGTH_LONG).show();
                }

                loadSims();
            });

    /**
     * Rebuilds the progress card purely from each intent's extras, so the screen needs no other
     * link to the service and can follow a run started by an earlier instance.
     */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            String action = intent.getAction();

            // Each progress broadcast re-asserts sending and disables the button, which restores
            // the locked state on a screen recreated mid-run.
            if ("ps.salvation.tayarsender.SEND_PROGRESS".equals(action)) {
                int current = intent.getIntExtra("current", 0);
                int total = intent.getIntExtra("total", 0);
                int success = intent.getIntExtra("success", 0);
                int failed = intent.getIntExtra("failed", 0);
                String name = intent.getStringExtra("name");

                sending = true;
                progressCard.setVisibility(View.VISIBLE);
                progressTitle.setText("جاري الإرسال" + (name == null || name.isEmpty() ? "" : " — " + name));
                progressText.setText(current + " من " + total + "   |   ناجح: " + success + "   |   فشل: " + failed);
                // Max is kept at least 1 so a total of 0 never leaves the bar with a zero range.
                sendProgressBar.setMax(Math.max(total, 1));
                sendProgressBar.setProgress(current);
                sendNowButton.setEnabled(false);
            } else if ("ps.salvation.tayarsender.SEND_FINISHED".equals(action)) {
                int total = intent.getIntExtra("total", 0);
                int success = intent.getIntExtra("success", 0);
                int failed = intent.getIntExtra("failed", 0);

                sending = false;
                progressCard.setVisibility(View.VISIBLE);
                progressTitle.setText("انتهت عملية الإرسال");
                progressText.setText("الإجمالي: " + total + "   |   ناجح: " + success + "   |   فشل: " + failed);
                sendProgressBar.setMax(Math.max(total, 1));
                // Progress is set to total, filling the bar even when some sends failed; the
                // success and failure counts carry the detail.
                sendProgressBar.setProgress(total);
                sendNowButton.setEnabled(true);

                // Refetches so the list and counters show the sent flags from a fresh load after
                // the run, not the local ticks.
                fetchSubscribers();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        session = new SessionManager(this);

        // Returning before bindViews leaves every view null. Calling finish() inside onCreate
        // skips onStart and onPostCreate, so the receiver that touches these views is never
        // registered.
        if (!session.isLoggedIn()) {
            openLogin();
            return;
        }

        bindViews();
        setupRecycler();
        setupSpinners();
        setupActions();

        accountText.setText(session.getDisplayName() + "  •  " + session.getUsername());

        // SIMs load either directly or from the permission callback, independently of the network
        // fetch on the next line.
        requestRuntimePermissions();
        fetchSubscribers();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // One receiver handles both actions; these strings must match what the sending service
        // broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ps.salvation.tayarsender.SEND_PROGRESS");
        filter.addAction("ps.salvation.tayarsender.SEND_FINISHED");

        // The flag argument exists from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(progressReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(progressReceiver, filter);
        }
    }

    /**
     * The receiver is live from onPostCreate to onDestroy, so a run that ends while the screen is
     * stopped still resets it. The catch absorbs the exception unregisterReceiver throws when the
     * receiver is not registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(progressReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // During a run, back asks first; the dialog's exit button runs the default back handling,
        // which finishes this screen, and nothing here stops the service.
        if (sending) {
            new AlertDialog.Builder(this)
                    .setTitle("الإرسال ما زال جارياً")
                    .setMessage("يفضل إبقاء التطبيق مفتوحاً حتى انتهاء عملية الإرسال.\n\nإذا خرجت من الشاشة فستحاول خدمة الإرسال الاستمرار في الخلفية.")
                    .setNegativeButton("البقاء", null)
                    .setPositiveButton("خروج", (dialog, which) -> super.onBackPressed())
                    .show();
            return;
        }

        super.onBackPressed();
    }

    private void bindViews() {
        accountText = findViewById(R.id.accountText);
        templateNameText = findViewById(R.id.templateNameText);
        summaryText = findViewById(R.id.summaryText);
        estimateText = findViewById(R.id.estimateText);
        progressTitle = findViewById(R.id.progressTitle);
        progressText = findViewById(R.id.progressText);
        subscribersCountText = findViewById(R.id.subscribersCountText);

        sendProgressBar = findViewById(R.id.sendProgressBar);
        progressCard = findViewById(R.id.progressCard);

        simSpinner = findViewById(R.id.simSpinner);
        statusFilterSpinner = findViewById(R.id.statusFilterSpinner);
        sortSpinner = findViewById(R.id.sortSpinner);

        searchInput = findViewById(R.id.searchInput);
        sendNowButton = findViewById(R.id.sendNowButton);
        showSampleButton = findViewById(R.id.showSampleButton);
    }

    private void setupRecycler() {
        RecyclerView recycler = findViewById(R.id.subscribersRecycler);
        // The adapter gets updateSummary as a callback so ticks made in a row refresh the counters
        // and time estimate.
        adapter = new SubscriberAdapter(this::updateSummary);

        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
        recycler.setNestedScrollingEnabled(false);
    }

    private void setupSpinners() {
        // The position of each label is the code applyFilters tests: 0 all, 1 unsent only, 2 sent
        // only, so reordering this array changes the filtering.
        ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"الكل", "لم يتم الإرسال", "تم الإرسال"}
        );
        statusFilterSpinner.setAdapter(filterAdapter);

        // Positions map to sort modes in applyFilters: 0 name, 1 consumption descending, 2
        // consumption ascending, 3 total amount descending.
        ArrayAdapter<String> sortAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"الاسم", "الأعلى سحباً", "الأقل سحباً", "الأعلى قيمة"}
        );
        sortSpinner.setAdapter(sortAdapter);

        // Any selection in either spinner reruns the whole filter and sort.
        statusFilterSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(this::applyFilters));
        sortSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(this::applyFilters));
    }

    private void setupActions() {
        findViewById(R.id.logoutButton).setOnClickListener(v -> confirmLogout());
        findViewById(R.id.refreshButton).setOnClickListener(v -> fetchSubscribers());
        findViewById(R.id.selectAllButton).setOnClickListener(v -> selectVisible());
        findViewById(R.id.clearSelectionButton).setOnClickListener(v -> clearSelection());

        showSampleButton.setOnClickListener(v -> showSampleMessage());
        sendNowButton.setOnClickListener(v -> startSending());

        // Every keystroke refilters and resorts the full list.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyFilters();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void showSampleMessage() {
        // Null, blank or whitespace-only text is replaced by a placeholder notice so the dialog
        // never shows empty.
        String text = sampleMessage == null || sampleMessage.trim().isEmpty()
                ? "لا توجد رسالة نموذجية حالياً."
                : sampleMessage;

        new AlertDialog.Builder(this)
                .setTitle("نموذج الرسالة الافتراضية")
                .setMessage(text)
                .setPositiveButton("إغلاق", null)
                .show();
    }

    private void requestRuntimePermissions() {
        List<String> permissions = new ArrayList<>();

        // Collects only the permissions not yet granted; the notification permission is asked only
        // on API 33 and above, where it is a runtime permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.SEND_SMS);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        // With nothing to ask, SIMs load now; otherwise loading waits for the launcher callback.
        if (!permissions.isEmpty()) {
            permissionLauncher.launch(permissions.toArray(new String[0]));
        } else {
            loadSims();
        }
    }

    private void loadSims() {
        // Cleared and refilled in place because the adapter below wraps this same list and
        // startSending tests it for emptiness.
        sims.clear();
        sims.addAll(SimUtil.getActiveSims(this));

        ArrayAdapter<SimItem> simAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                sims
        );

        simSpinner.setAdapter(simAdapter);

        // -1 means no SIM remembered. If the saved id is not among the active SIMs, the spinner
        // keeps its default first entry.
        int savedId = session.getSimSubscriptionId();

        if (savedId != -1) {
            for (int i = 0; i < sims.size(); i++) {
                if (sims.get(i).subscriptionId == savedId) {
                    simSpinner.setSelection(i);
                    return;
                }
            }
        }
    }

    private void fetchSubscribers() {
        // Send stays disabled while a fetch is in flight, so a run cannot start from a list that
        // is about to be replaced.
        sendNowButton.setEnabled(false);
        Toast.makeText(this, "جاري تحديث البيانات...", Toast.LENGTH_SHORT).show();

        ApiClient.fetchSubscribers(session.getToken(), new ApiClient.Callback<ApiClient.ListResult>() {
            @Override
            public void onSuccess(ApiClient.ListResult result) {
                // Results are moved to the main thread before touching views or the lists.
                runOnUiThread(() -> {
                    allItems.clear();
                    allItems.addAll(result.items);

                    templateNameText.setText(result.templateName == null || result.templateName.trim().isEmpty()
                            ? "الافتراضي"
                            : result.templateName);

                    sampleMessage = result.sampleMessage == null ? "" : result.sampleMessage;

                    // Rebuilds filteredItems from the new master list using the current search,
                    // filter and sort.
                    applyFilters();
                    // Re-enabled only when no run is active, since a progress broadcast may have
                    // arrived meanwhile.
                    sendNowButton.setEnabled(!sending);
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    sendNowButton.setEnabled(!sending);
                    Toast.makeText(HomeActivity.this, message, Toast.LENGTH_LONG).show();

                    // An error that mentions "token" in any letter case, or the Arabic login
                    // phrase, counts as an expired session: the session is wiped and the login
                    // screen opens. Any other error only shows the toast.
                    String lower = message == null ? "" : message.toLowerCase();

                    if (lower.contains("token") || (message != null && message.contains("تسجيل الدخول"))) {
                        session.clear();
                        openLogin();
                    }
                });
            }
        });
    }

    private void applyFilters() {
        // Returns quietly until the views and adapter are bound.
        if (searchInput == null || statusFilterSpinner == null || sortSpinner == null || adapter == null) return;

        String query = searchInput.getText().toString().trim().toLowerCase();
        int filter = statusFilterSpinner.getSelectedItemPosition();
        int sort = sortSpinner.getSelectedItemPosition();

        filteredItems.clear();

        for (SubscriberMessage item : allItems) {
            boolean statusOk = true;

            if (filter == 1) {
                statusOk = !item.sent;
            } else if (filter == 2) {
                statusOk = item.sent;
            }

            // The three fields are joined with spaces and searched as one lowercased string, so a
            // query can match across the end of the name and the start of the phone; null fields
            // count as empty.
            String haystack = (safe(item.name) + " " + safe(item.phone) + " " + safe(item.meterNumber)).toLowerCase();
            boolean searchOk = query.isEmpty() || haystack.contains(query);

            if (statusOk && searchOk) {
                filteredItems.add(item);
            }
        }

        // Descending sorts swap a and b in Double.compare.
        Comparator<SubscriberMessage> comparator;

        if (sort == 1) {
            comparator = (a, b) -> Double.compare(b.consumption, a.consumption);
        } else if (sort == 2) {
            comparator = (a, b) -> Double.compare(a.consumption, b.consumption);
        } else if (sort == 3) {
            comparator = (a, b) -> Double.compare(b.totalAmount, a.totalAmount);
        } else {
            // String.compareTo orders by UTF-16 code units, so it is case-sensitive and ignores
            // locale.
            comparator = (a, b) -> safe(a.name).compareTo(safe(b.name));
        }

        // Collections.sort is stable, so items with equal keys keep the order the server returned
        // them in.
        Collections.sort(filteredItems, comparator);

        adapter.submit(filteredItems);

        // Shows the visible count against the full count, e.g. 12 of 40.
        subscribersCountText.setText("المشتركين الظاهرين: " + filteredItems.size() + " من " + allItems.size());

        updateSummary();
    }

    /**
     * Ticks only unsent entries visible under the current filter and search, and leaves ticks on
     * hidden entries as they are. The toast count covers every visible unsent entry, including
     * ones that were already ticked.
     */
    private void selectVisible() {
        int count = 0;

        for (SubscriberMessage item : filteredItems) {
            if (!item.sent) {
                item.selected = true;
                count++;
            }
        }

        adapter.notifyDataSetChanged();
        updateSummary();

        Toast.makeText(this, "تم تحديد " + count + " مشترك.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike selectVisible, this clears ticks on every entry, including those hidden by the
     * current filter.
     */
    private void clearSelection() {
        for (SubscriberMessage item : allItems) {
            item.selected = false;
        }

        adapter.notifyDataSetChanged();
        updateSummary();
    }

    /**
     * Counts over allItems, not the visible list, so ticks hidden by a filter still count as
     * selected, matching what startSending will queue; a ticked entry that is already sent never
     * counts.
     */
    private void updateSummary() {
        int selected = 0;
        int unsent = 0;
        int sent = 0;

        for (SubscriberMessage item : allItems) {
            if (item.sent) {
                sent++;
            } else {
                unsent++;
            }

            if (item.selected && !item.sent) {
                selected++;
            }
        }

        summaryText.setText("المحدد: " + selected + "   |   لم يتم الإرسال: " + unsent + "   |   تم الإرسال: " + sent);

        // Estimate assumes about four seconds per message
        long seconds = selected <= 0 ? 0 : ((selected * SmsSendService.DELAY_BETWEEN_MESSAGES_MS) / 1000L);

        // Example: 25 selected with a 3000 ms delay gives 75000 / 1000 = 75 s, shown as 1 minute
        // 15 seconds. Exactly 60 s shows as 1 minute 0 seconds, because the seconds part is always
        // appended.
        if (selected > 0) {
            long minutes = seconds / 60;
            long remain = seconds % 60;

            StringBuilder estimate = new StringBuilder("المدة التقريبية: ");

            if (minutes > 0) {
                estimate.append(minutes).append(" دقيقة ");
            }

            estimate.append(remain).append(" ثانية");
            estimateText.setText(estimate.toString());
        } else {
            estimateText.setText("المدة التقريبية: —");
        }
    }

    private void startSending() {
        // Checks run in order: active run, SMS and phone-state permissions, SIM, then a non-empty
        // selection; each failure shows a toast and stops. The notification permission is not
        // required here.
        if (sending) {
            Toast.makeText(this, "يوجد إرسال جارٍ بالفعل.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requestRuntimePermissions();
            Toast.makeText(this, "امنح الأذونات المطلوبة أولاً.", Toast.LENGTH_LONG).show();
            return;
        }

        if (sims.isEmpty() || simSpinner.getSelectedItem() == null) {
            Toast.makeText(this, "لا توجد شريحة SMS متاحة أو لم يتم اختيارها.", Toast.LENGTH_LONG).show();
            return;
        }

        // Built from allItems, so ticks hidden by the current filter or search are sent too;
        // entries whose phone is null or blank are skipped without notice.
        List<SubscriberMessage> selected = new ArrayList<>();

        for (SubscriberMessage item : allItems) {
            if (item.selected && !item.sent && item.phone != null && !item.phone.trim().isEmpty()) {
                selected.add(item);
            }
        }

        if (selected.isEmpty()) {
            Toast.makeText(this, "حدد مشتركاً واحداً على الأقل لم يتم الإرسال له.", Toast.LENGTH_SHORT).show();
            return;
        }

        SimItem sim = (SimItem) simSpinner.getSelectedItem();
        // The SIM is remembered before confirmation, so loadSims preselects it next time even if
        // the dialog is cancelled.
        session.saveSimSubscriptionId(sim.subscriptionId);

        new AlertDialog.Builder(this)
                .setTitle("تأكيد بدء الإرسال")
                .setMessage("عدد الرسائل المحددة: " + selected.size()
                        + "\n\nالشريحة: " + sim.label
                        + "\n\nسيتم إرسال الرسائل بالتتابع مع فاصل زمني بينها."
                        + "\n\nيفضل عدم إغلاق التطبيق حتى اكتمال العملية.")
                .setNegativeButton("إلغاء", null)
                .setPositiveButton("ابدأ الإرسال", (dialog, which) -> {
                    try {
                        // The queue is written before the service starts; the intent itself
                        // carries only the subscription id.
                        QueueStore.save(this, selected);

                        Intent intent = new Intent(this, SmsSendService.class);
                        intent.putExtra("subscription_id", sim.subscriptionId);

                        ContextCompat.startForegroundService(this, intent);

                        // The UI switches to the sending state at once instead of waiting for the
                        // first progress broadcast.
                        sending = true;
                        progressCard.setVisibility(View.VISIBLE);
                        progressTitle.setText("جاري تجهيز الإرسال...");
                        progressText.setText("0 من " + selected.size());
                        sendProgressBar.setMax(selected.size());
                        sendProgressBar.setProgress(0);
                        sendNowButton.setEnabled(false);

                    } catch (Exception e) {
                        // If saving or starting fails, sending stays false and the send button
                        // stays enabled.
                        Toast.makeText(this, "تعذر تجهيز قائمة الإرسال: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle("تسجيل الخروج")
                .setMessage("هل تريد تسجيل الخروج من هذا الحساب؟")
                .setNegativeButton("إلغاء", null)
                .setPositiveButton("خروج", (dialog, which) -> {
                    // The server logout is fired without waiting for its outcome; the local
                    // session is cleared either way.
                    ApiClient.logout(session.getToken());
                    session.clear();
                    openLogin();
                })
                .show();
    }

    private void openLogin() {
        // finish removes this screen from the back stack, so back from the login screen does not
        // return here.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Adapts a Runnable to the spinner callback; losing the selection does nothing.
     */
    private static class SimpleItemSelectedListener implements AdapterView.OnItemSelectedListener {
        private final Runnable runnable;

        SimpleItemSelectedListener(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            runnable.run();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
