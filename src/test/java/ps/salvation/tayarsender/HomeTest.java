/*
 * Robolectric tests of the home screen against a PortalStub loaded from the stubs data. Before
 * each test the portal is started, all permissions are granted and two SIMs are installed. Each
 * test logs in through Phone.login, then drives the search box, spinners, row taps, buttons and
 * dialogs. names and selected read SubscriberAdapter's visible items, so they follow the current
 * filter and sort order. row lays out the RecyclerView to reach the actual on-screen view of a
 * subscriber.
 */
package ps.salvation.tayarsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ps.salvation.tayarsender.Phone.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import portal.PortalStub;
import ps.salvation.tayarsender.api.ApiClient;
import ps.salvation.tayarsender.model.SubscriberMessage;
import ps.salvation.tayarsender.util.SessionManager;

/** Jobs 3 to 7, 9 and 10 on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * These must match the names in the portal data exactly, because rows are found by equal text.
     * ABED is long enough that SendTest uses it for a multipart message.
     */
    static final String SAMI = "سامي حداد";
    static final String LAILA = "ليلى عيسى";
    static final String BASSEM = "باسم يوسف";
    static final String ABED = "عبد الرحمن محمود أبو العينين الحسيني";

    private PortalStub portal;

    @Before
    public void setUp() throws Exception {
        // A fresh portal for every test keeps recorded requests and state from carrying over.
        // tearDown stops it again.
        portal = Phone.portal();
        Phone.grantAll();
        // The two SIMs get subscription ids 11 and 12 in slots 0 and 1.
        Phone.sims("Jawwal", "Ooredoo");
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    @Test
    public void listShowsReadingsBadgesAndCounts() {
        HomeActivity home = Phone.login(Phone.USER, Phone.PASSWORD);
        assertEquals("فاتورة الشهر", text(home, R.id.templateNameText));
        // The count reads 4 of 4 visible, and the summary counts 3 unsent and 1 sent with nothing
        // selected. The expected list pins the default order, with sort position 0.
        assertEquals("المشتركين الظاهرين: 4 من 4", text(home, R.id.subscribersCountText));
        assertEquals("المحدد: 0   |   لم يتم الإرسال: 3   |   تم الإرسال: 1", text(home, R.id.summaryText));
        assertEquals(Arrays.asList(BASSEM, SAMI, ABED, LAILA), names(home));

        View sami = row(home, SAMI);
        assertEquals("الهاتف: 0599111001  |  الطبلون: M-101", text(sami, R.id.itemMeta));
        // Each row shows phone and meter on one line and the reading, amount and date on another.
        // A second row is checked below with different values.
        assertEquals("السحب: 120.5  |  القيمة: 72.3ش  |  2026-12-01", text(sami, R.id.itemReading));
        assertEquals("لم يتم الإرسال", text(sami, R.id.itemStatus));
        assertEquals("تم الإرسال", text(row(home, BASSEM), R.id.itemStatus));
        assertEquals("السحب: 310  |  القيمة: 186ش  |  2026-12-01", text(row(home, LAILA), R.id.itemReading));
    }

    @Test
    public void searchStatusFilterAndSortChangeTheRows() {
        HomeActivity home = Phone.login(Phone.USER, Phone.PASSWORD);
        // The search trims surrounding spaces and matches on the phone number. The lower-case
        // "m-104" then matches a meter number written with an upper-case M, and a name search
        // leaves 1 of 4 visible.
        Phone.setText(home, R.id.searchInput, " 0599111002 ");
        assertEquals(Arrays.asList(LAILA), names(home));
        Phone.setText(home, R.id.searchInput, "m-104");
        assertEquals(Arrays.asList(ABED), names(home));
        Phone.setText(home, R.id.searchInput, "سامي");
        assertEquals("المشتركين الظاهرين: 1 من 4", text(home, R.id.subscribersCountText));
        Phone.setText(home, R.id.searchInput, "");

        // On the status filter, position 2 keeps only sent rows, 1 keeps only unsent rows and 0
        // shows all. The spinner is reset to 0 so the sort checks that follow see all four rows.
        select(home, R.id.statusFilterSpinner, 2);
        assertEquals(Arrays.asList(BASSEM), names(home));
        select(home, R.id.statusFilterSpinner, 1);
        assertEquals(Arrays.asList(SAMI, ABED, LAILA), names(home));
        select(home, R.id.statusFilterSpinner, 0);

        // Sort positions 1 to 3 each give a different order of the four rows, and every order is
        // pinned in full.
        select(home, R.id.sortSpinner, 1);
        assertEquals(Arrays.asList(LAILA, SAMI, ABED, BASSEM), names(home));
        select(home, R.id.sortSpinner, 2);
        assertEquals(Arrays.asList(BASSEM, ABED, SAMI, LAILA), names(home));
        select(home, R.id.sortSpinner, 3);
        assertEquals(Arrays.asList(ABED, LAILA, SAMI, BASSEM), names(home));
    }

    @Test
    public void tapsSelectAllAndClearChangeTheSelection() {
        HomeActivity home = Phone.login(Phone.USER, Phone.PASSWORD);
        // A tap anywhere on the row toggles its checkbox and updates the selected count in the
        // summary.
        row(home, SAMI).performClick();
        assertTrue(((CheckBox) row(home, SAMI).findViewById(R.id.itemCheck)).isChecked());
        assertEquals("المحدد: 1   |   لم يتم الإرسال: 3   |   تم الإرسال: 1", text(home, R.id.summaryText));
        // One selected message is estimated at 4 seconds, and three selected at 12 seconds (see
        // below). With nothing selected the estimate shows a dash.
        assertEquals("المدة التقريبية: 4 ثانية", text(home, R.id.estimateText));

        // A sent row can't be selected, by the row or by its box.
        row(home, BASSEM).performClick();
        assertFalse(row(home, BASSEM).findViewById(R.id.itemCheck).isEnabled());
        assertEquals("المحدد: 1   |   لم يتم الإرسال: 3   |   تم الإرسال: 1", text(home, R.id.summaryText));

        // Tapping the checkbox of an already checked row unchecks it, which leaves the selection
        // empty.
        row(home, SAMI).findViewById(R.id.itemCheck).performClick();
        assertEquals("المدة التقريبية: —", text(home, R.id.estimateText));

        // Select all takes the visible unsent rows only.
        Phone.setText(home, R.id.searchInput, "ليلى");
        home.findViewById(R.id.selectAllButton).performClick();
        Phone.setText(home, R.id.searchInput, "");
        assertEquals(Arrays.asList(LAILA), selected(home));
        home.findViewById(R.id.selectAllButton).performClick();
        assertEquals(Arrays.asList(SAMI, ABED, LAILA), selected(home));
        assertEquals("المدة التقريبية: 12 ثانية", text(home, R.id.estimateText));

        home.findViewById(R.id.clearSelectionButton).performClick();
        assertEquals(Arrays.asList(), selected(home));
        assertEquals("المحدد: 0   |   لم يتم الإرسال: 3   |   تم الإرسال: 1", text(home, R.id.summaryText));
    }

    @Test
    public void sampleButtonShowsPortalSampleOrNone() {
        HomeActivity home = Phone.login(Phone.USER, Phone.PASSWORD);
        home.findViewById(R.id.showSampleButton).performClick();
        // The dialog shows the portal's sample message, which matches the text SendTest later sees
        // sent to Sami.
        assertEquals("سامي حداد: سحب 120.5 ك.و.س، المبلغ 72.3ش، 2026-12-01", Phone.dialog());

        // Clearing the session lets Phone.login pass through the login screen again, this time as
        // the nour account. That account's template shows the default name, and its sample dialog
        // says there is no sample.
        new SessionManager(home).clear();
        HomeActivity empty = Phone.login("nour", "nour-pass");
        assertEquals("الافتراضي", text(empty, R.id.templateNameText));
        empty.findViewById(R.id.showSampleButton).performClick();
        assertEquals("لا توجد رسالة نموذجية حالياً.", Phone.dialog());
    }

    @Test
    public void simSpinnerListsActiveSimsAndKeepsTheLastOne() {
        HomeActivity home = Phone.login(Phone.USER, Phone.PASSWORD);
        Spinner sims = home.findViewById(R.id.simSpinner);
        // There is one spinner entry per active SIM, labelled by SimUtil.
        assertEquals(2, sims.getCount());
        assertEquals("الشريحة 1 — Jawwal", sims.getItemAtPosition(0).toString());
        select(home, R.id.simSpinner, 1);
        row(home, SAMI).performClick();
        // Pressing send after choosing the second SIM must name that SIM in the confirmation. The
        // negative answer cancels, so no run starts.
        home.findViewById(R.id.sendNowButton).performClick();
        assertTrue(Phone.dialog().contains("الشريحة 2 — Ooredoo"));
        Phone.answer(AlertDialog.BUTTON_NEGATIVE);

        // The relaunch goes straight to home on the saved session, and the spinner comes back on
        // the second SIM, so the choice is kept across launches.
        Activity again = Phone.launch();
        assertEquals(1, ((Spinner) again.findViewById(R.id.simSpinner)).getSelectedItemPosition());
    }

    @Test
    public void refreshReloadsTheList() {
        HomeActivity home = Phone.login(Phone.USER, Phone.PASSWORD);
        // Another phone of the account sends to Laila meanwhile.
        assertTrue(ApiClient.reportStatusBlocking(new SessionManager(home).getToken(), 2, 502, "sent", ""));
        home.findViewById(R.id.refreshButton).performClick();
        // The reload finishes off the main thread, so the test pumps the looper until the summary
        // shows two sent.
        Phone.waitFor(() -> text(home, R.id.summaryText).endsWith("تم الإرسال: 2"));
        assertEquals("تم الإرسال", text(row(home, LAILA), R.id.itemStatus));
    }

    @Test
    public void logoutTellsPortalClearsSessionAndShowsLogin() {
        HomeActivity home = Phone.login(Phone.USER, Phone.PASSWORD);
        String token = new SessionManager(home).getToken();
        home.findViewById(R.id.logoutButton).performClick();
        // Confirms the logout dialog; the negative button would keep the user on the home screen.
        Phone.answer(AlertDialog.BUTTON_POSITIVE);

        // The screen closes and the session is gone immediately, while the logout request to the
        // portal arrives later and has to be waited for.
        assertTrue(home.isFinishing());
        assertTrue(Phone.next() instanceof LoginActivity);
        assertFalse(new SessionManager(home).isLoggedIn());
        Phone.waitFor(() -> portal.requests.stream().anyMatch(r -> "logout".equals(r.optString("action"))));
        // After logout the portal refuses the old token, so the same kind of report that succeeds
        // in refreshReloadsTheList now returns false.
        assertFalse(ApiClient.reportStatusBlocking(token, 1, 501, "sent", ""));
    }

    /**
     * setSelection delivers the change through the main looper. waitFor with a condition that is
     * always true idles the looper once, so the listener and any re-filtering run before the test
     * reads the screen.
     */
    static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        Phone.waitFor(() -> true);
    }

    static List<String> names(HomeActivity home) {
        return items(home).stream().map(item -> item.name).collect(Collectors.toList());
    }

    static List<String> selected(HomeActivity home) {
        return items(home).stream().filter(item -> item.selected).map(item -> item.name).collect(Collectors.toList());
    }

    private static List<SubscriberMessage> items(HomeActivity home) {
        RecyclerView recycler = home.findViewById(R.id.subscribersRecycler);
        // getVisibleItems is the filtered and sorted list, and its selected flags track the
        // checkboxes.
        return ((SubscriberAdapter) recycler.getAdapter()).getVisibleItems();
    }

    /** The row on screen that shows the subscriber. */
    static View row(HomeActivity home, String name) {
        RecyclerView recycler = home.findViewById(R.id.subscribersRecycler);
        // The list is measured at 1080 pixels wide with unbounded height and then laid out, so
        // every row is bound as a child and can be searched.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        recycler.layout(0, 0, 1080, recycler.getMeasuredHeight());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            if (name.equals(text(child, R.id.itemName))) return child;
        }
        // Fails when no laid-out row shows that name, for example when a search or filter has
        // hidden it.
        throw new AssertionError("no row for " + name);
    }
}
