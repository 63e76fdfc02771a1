/*
 * Tests of the launch path and the login screen. A launch without a session goes through
 * HomeActivity to LoginActivity, and a successful login records the device details the portal
 * receives. A wrong password keeps the user on the form with the portal's message. A saved token
 * that the portal refuses sends the user back to login with the session cleared.
 */
package ps.salvation.tayarsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ps.salvation.tayarsender.Phone.text;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.PortalStub;
import ps.salvation.tayarsender.util.SessionManager;

/** Jobs 1, 2 and 11: start, log in, expired session. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private PortalStub portal;

    @Before
    public void setUp() throws Exception {
        portal = Phone.portal();
        Phone.grantAll();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    @Test
    public void startShowsLoginThenHomeOnceLoggedIn() throws Exception {
        // A fixed ANDROID_ID makes the device_key that the portal records predictable.
        Settings.Secure.putString(Phone.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Activity first = Phone.launch();
        // The launcher activity is HomeActivity. Without a session it finishes during onCreate and
        // starts LoginActivity, which Phone.next then creates.
        assertTrue(first instanceof HomeActivity);
        assertTrue(first.isFinishing());
        assertTrue(Phone.next() instanceof LoginActivity);

        HomeActivity home = Phone.login(Phone.USER, Phone.PASSWORD);
        // The account line joins the display name and the username.
        assertEquals("شركة كهرباء النور  •  ahmad", text(home, R.id.accountText));
        // The login is the first request this test's portal records.
        JSONObject sent = portal.requests.get(0);
        assertEquals("login", sent.getString("action"));
        assertEquals("a1b2c3d4", sent.getString("device_key"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, sent.getString("device_model"));
        assertEquals(Build.VERSION.RELEASE, sent.getString("android_version"));

        // A saved session opens home straight away.
        Activity again = Phone.launch();
        assertFalse(again.isFinishing());
        assertEquals("شركة كهرباء النور  •  ahmad", text(again, R.id.accountText));
    }

    @Test
    public void wrongPasswordShowsPortalMessageAndStays() {
        Phone.launch();
        Activity login = Phone.next();
        Phone.setText(login, R.id.usernameInput, Phone.USER);
        Phone.setText(login, R.id.passwordInput, "wrong");
        login.findViewById(R.id.loginButton).performClick();
        // The button is disabled at once, because setBusy(true) runs before the request is even
        // sent.
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());

        // Waiting for the button to come back on means onError has run. The message shown is the
        // portal's own text.
        Phone.waitFor(() -> login.findViewById(R.id.loginButton).isEnabled());
        assertEquals("اسم المستخدم أو كلمة المرور غير صحيحة.", text(login, R.id.loginMessage));
        assertEquals(View.GONE, login.findViewById(R.id.loginProgress).getVisibility());
        assertFalse(login.isFinishing());
        // A failed login stores nothing.
        assertFalse(new SessionManager(login).isLoggedIn());
    }

    @Test
    public void refusedTokenClearsSessionAndShowsLogin() {
        // The portal does not know this token. Home's first request is refused, which must finish
        // home, open login and clear the session.
        new SessionManager(Phone.app()).saveSession("expired-token", "شركة كهرباء النور", Phone.USER);
        Activity home = Phone.launch();
        Phone.waitFor(home::isFinishing);
        assertTrue(Phone.next() instanceof LoginActivity);
        assertFalse(new SessionManager(home).isLoggedIn());
    }
}
