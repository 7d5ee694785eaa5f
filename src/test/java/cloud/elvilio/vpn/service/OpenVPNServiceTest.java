/*
 * Robolectric tests that drive OpenVPNService through onStartCommand intents. They check what a
 * bound listener receives, what the files dir and default preferences hold, and what the core
 * thread was given. Each test gets a fresh service with a Recorder added to its listeners. send
 * runs the main looper after each intent, so handler work is done before the asserts run. waitFor
 * instead polls for states the core thread reports from its own thread.
 */
package cloud.elvilio.vpn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.openvpn.ovpn3.ClientAPI_Config;
import net.openvpn.ovpn3.ClientAPI_Event;
import net.openvpn.ovpn3.ClientAPI_LogInfo;
import net.openvpn.ovpn3.ClientAPI_OpenVPNClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stealth.codevpn.R;

import unnamed.AppSettings;
import unnamed.LogEntry;
import unnamed.Profile;
import unnamed.ServiceBinder;
import unnamed.ServiceListener;
import unnamed.StateEvent;

@RunWith(RobolectricTestRunner.class)
public class OpenVPNServiceTest {
    /**
     * Prefix of every action and extra name the service reads, e.g. "net.openvpn.openvpn.CONNECT".
     */
    private static final String TAG = "net.openvpn.openvpn";
    /**
     * Minimal client profile with one UDP remote on port 1194; tests rewrite or extend it.
     */
    private static final String PROFILE = "client\nremote vpn.example.org 1194 udp\nauth-user-pass\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SharedPreferences prefs;
    private OpenVPNService service;
    private Recorder recorder;

    // a bound client
    static class Recorder implements ServiceListener {
        /**
         * Events in the order they arrived, so last can find the newest of a given name.
         */
        final List<StateEvent> events = new ArrayList<>();
        final List<String> logs = new ArrayList<>();

        public PendingIntent getContentIntent(int requestCode) {
            return null;
        }

        public void onStateEvent(StateEvent event) {
            events.add(event);
        }

        public void onLogEntry(LogEntry entry) {
            logs.add(entry.text);
        }

        List<String> names() {
            final List<String> names = new ArrayList<>();
            for (StateEvent e : events)
                names.add(e.name);
            return names;
        }

        /**
         * Returns the newest event with that name, or null if none came.
         */
        StateEvent last(String name) {
            StateEvent found = null;
            for (StateEvent e : events)
                if (e.name.equals(name))
                    found = e;
            return found;
        }
    }

    @Before
    public void setUp() {
        // Clears the cached settings singleton so the new service reads this test's preferences
        // instead of an instance left over from an earlier test.
        AppSettings.instance = null;
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        start();
    }

    // ends a tunnel that a test left up, with its thread and stats timer
    @After
    public void tearDown() {
        send("DISCONNECT");
    }

    private void start() {
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        recorder = new Recorder();
        ((ServiceBinder) service.onBind(new Intent(TAG + ".BIND"))).service.listeners.add(recorder);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent intent(String action, String... extras) {
        // DELETE_PROFILES is the one action sent without the prefix; every other action and each
        // extra name gets it.
        final Intent intent = new Intent(action.equals("DELETE_PROFILES") ? action : TAG + "." + action);
        // Extras come as name/value pairs, so their count must be even; ("CONTENT", c, "FILENAME",
        // f) adds two extras.
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(TAG + "." + extras[i], extras[i + 1]);
        return intent;
    }

    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        // Runs the handler messages queued during the command, so state reports have reached the
        // recorder before the caller asserts.
        idle();
    }

    private void send(String action, String... extras) {
        send(intent(action, extras));
    }

    private void importProfile(String filename, String content) {
        send("IMPORT_PROFILE", "CONTENT", content, "FILENAME", filename);
    }

    // runs the main looper until the state has come count times
    private void waitFor(String state, int count) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, for about 5 seconds in all. The limit is reached and
        // the assert fails, naming the state, if the core thread never reports enough.
        for (int i = 0; i < 500 && count(state) < count; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(state, count, count(state));
    }

    private int count(String state) {
        int n = 0;
        for (String name : recorder.names())
            n += name.equals(state) ? 1 : 0;
        return n;
    }

    private void connect(String profile, String... extras) throws InterruptedException {
        // Counts first, so a second connect in the same test waits for a new CONNECTED rather than
        // matching an earlier one.
        final int connected = count("CONNECTED");
        send(intent("CONNECT", extras).putExtra(TAG + ".PROFILE", profile));
        waitFor("CONNECTED", connected + 1);
    }

    private String coreContent() {
        // The profile text the service gave the core for the current connect.
        return service.clientThread.config.content;
    }

    // a profile as one in the app's assets would load
    private void addBundledProfile() {
        // Lives only in the in-memory list, with no file; the "bundled" location and the true flag
        // make it non-deletable.
        final ClientAPI_Config cc = new ClientAPI_Config();
        cc.setContent(PROFILE);
        service.getProfiles().add(new Profile(service, "bundled", "bundled.ovpn", true,
                ClientAPI_OpenVPNClient.eval_config_static(cc)));
    }

    private File file(String name) {
        return new File(service.getFilesDir(), name);
    }

    // --- one test a job ---

    @Test
    public void bindGivesTheServiceBinderOnlyToTheBindAction() {
        assertSame(service, ((ServiceBinder) service.onBind(new Intent(TAG + ".BIND"))).service);
        // The VpnService interface action still gets a binder, just not the ServiceBinder.
        final Object other = service.onBind(new Intent(VpnService.SERVICE_INTERFACE));
        assertNotNull(other);
        assertFalse(other instanceof ServiceBinder);
    }

    @Test
    public void importFromContentWritesAndListsTheProfile() {
        importProfile("one.ovpn", PROFILE);
        importProfile("two.ovpn", PROFILE);
        // MERGE is a boolean extra, so it is put apart from the string pairs.
        send(intent("IMPORT_PROFILE", "CONTENT", PROFILE, "FILENAME", "merged.ovpn").putExtra(TAG + ".MERGE", true));
        assertTrue(file("one.ovpn").exists());
        for (String name : new String[] {"one", "two", "merged"})
            assertNotNull(name, service.getProfiles().getProfileByName(name));
        assertEquals(3, count("PROFILE_IMPORT_SUCCESS"));
        // The success message names the profile without its .ovpn suffix.
        assertEquals("merged", recorder.last("PROFILE_IMPORT_SUCCESS").message);

        // A wrong extension and a path with a directory part are both filename errors. A profile
        // the core cannot evaluate is a parse error, and neither case is written to the files dir.
        importProfile("three.txt", PROFILE);
        importProfile("sub/four.ovpn", PROFILE);
        assertEquals(2, count("PROFILE_FILENAME_ERROR"));
        importProfile("five.ovpn", "client\n");
        assertEquals(1, count("PROFILE_PARSE_ERROR"));
        assertFalse(file("four.ovpn").exists() || file("five.ovpn").exists());
    }

    @Test
    public void importFromPathInlinesReferencedFiles() throws Exception {
        final File dir = tmp.newFolder();
        // ca.crt sits beside the profile so its relative reference resolves; broken.ovpn refers to
        // a file that does not exist.
        Files.writeString(new File(dir, "ca.crt").toPath(), "CA-DATA\n");
        Files.writeString(new File(dir, "site.ovpn").toPath(), PROFILE + "ca ca.crt\n");
        Files.writeString(new File(dir, "broken.ovpn").toPath(), PROFILE + "cert missing.crt\n");
        send("ACTION_IMPORT_PROFILE_VIA_PATH", "PATH", new File(dir, "site.ovpn").getPath());
        send("ACTION_IMPORT_PROFILE_VIA_PATH", "PATH", new File(dir, "broken.ovpn").getPath());

        // The referenced file's content is inlined into the stored copy as a ca block.
        assertTrue(Files.readString(file("site.ovpn").toPath()).contains("<ca>\nCA-DATA\n</ca>"));
        assertNotNull(service.getProfiles().getProfileByName("site"));
        // A missing reference fails the whole import, naming the file, and nothing is stored.
        assertTrue(recorder.last("PROFILE_MERGE_REF_FAIL").message.contains("missing.crt"));
        assertFalse(file("broken.ovpn").exists());
    }

    @Test
    public void connectHandsTheRewrittenProfileToTheCore() throws Exception {
        importProfile("one.ovpn", PROFILE);
        connect("one", "USERNAME", "alice", "PASSWORD", "secret");

        // With no tunnel settings stored, the remote's port is rewritten from 1194 to 443 before
        // the core gets the profile.
        assertTrue(coreContent().contains("remote vpn.example.org 443 udp\n"));
        assertEquals("alice", service.clientThread.creds.username);
        assertTrue(recorder.names().containsAll(List.of("CORE_THREAD_ACTIVE", "CONNECTING", "CONNECTED")));
        // The CONNECTED message is user@host:port, taken from the rewritten remote.
        assertEquals("alice@vpn.example.org:443", recorder.last("CONNECTED").message);
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // 1642 is the id ForegroundCompat starts the foreground with, and the notification is also
        // posted under it.
        assertNotNull(shadowOf(service.notificationManager).getNotification(1642));
        // A successful connect stores the profile as the one to start automatically.
        assertEquals("one", prefs.getString("autostart_profile_name", null));
    }

    @Test
    public void connectRefusesAnUnknownProfileAndAnEmptyUsername() {
        send("CONNECT", "PROFILE", "nothing");
        assertEquals("nothing", recorder.last("PROFILE_NOT_FOUND").message);
        importProfile("one.ovpn", PROFILE);
        // An empty USERNAME counts as missing credentials and stops the connect before the core
        // runs.
        send("CONNECT", "PROFILE", "one", "USERNAME", "");
        assertEquals(1, count("NEED_CREDS_ERROR"));
        assertFalse(service.connected);
    }

    @Test
    public void connectWhileConnectedReconnectsTwoSecondsLater() throws Exception {
        importProfile("one.ovpn", PROFILE);
        connect("one");
        final Thread first = service.clientThread.thread;
        // A connect while connected stops the running thread at once and queues the new connect
        // two seconds later. Advancing the looper clock by two seconds lets that new connect
        // start.
        send("CONNECT", "PROFILE", "one");
        assertFalse(first.isAlive());
        assertTrue(recorder.names().contains("CORE_THREAD_INACTIVE"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("CONNECTED", 2);
        assertNotSame(first, service.clientThread.thread);
        assertTrue(service.connected);
    }

    @Test
    public void proxyCredentialsResumeTheConnectThroughTheNamedProxy() throws Exception {
        // Written before start() so that the new service loads this proxy list.
        Files.writeString(file("proxies.json").toPath(),
                "{\"current\":\"None\",\"proxies\":[{\"host\":\"proxy.example.org\",\"port\":\"8080\"}]}");
        start();
        importProfile("one.ovpn", PROFILE);
        // The connect is cut short before it has come through, as when the proxy asks for
        // credentials: the looper is not run, so the proxy context stays.
        service.onStartCommand(intent("CONNECT", "PROFILE", "one", "PROXY_NAME", "proxy.example.org:8080"), 0, 1);
        assertEquals("proxy.example.org", service.clientThread.config.proxyHost);
        assertNull(service.clientThread.config.proxyUsername);
        service.onStartCommand(intent("DISCONNECT"), 0, 1);
        assertFalse(service.connected);

        final String proxy = "proxy.example.org:8080";
        // Of the three submits, only the last has the matching proxy name and a password, and only
        // it resumes the connect. The count below expects two PROXY_CONTEXT_EXPIRED reports.
        service.onStartCommand(intent("ACTION_SUBMIT_PROXY_CREDS", "PROFILE", "one", "PROXY_NAME", proxy,
                "PROXY_USERNAME", "bob"), 0, 1);
        service.onStartCommand(intent("ACTION_SUBMIT_PROXY_CREDS", "PROFILE", "one", "PROXY_NAME", "other:3128",
                "PROXY_USERNAME", "bob", "PROXY_PASSWORD", "pw"), 0, 1);
        assertFalse(service.connected);
        // PROXY_REMEMBER_CREDS is a boolean extra; with it, the username and password are saved
        // into proxies.json.
        service.onStartCommand(intent("ACTION_SUBMIT_PROXY_CREDS", "PROFILE", "one", "PROXY_NAME", proxy,
                "PROXY_USERNAME", "bob", "PROXY_PASSWORD", "pw").putExtra(TAG + ".PROXY_REMEMBER_CREDS", true), 0, 1);
        idle();
        assertEquals(2, count("PROXY_CONTEXT_EXPIRED"));
        assertEquals("proxy.example.org", service.clientThread.config.proxyHost);
        assertEquals("bob", service.clientThread.config.proxyUsername);
        assertEquals("pw", service.clientThread.config.proxyPassword);
        final String saved = Files.readString(file("proxies.json").toPath());
        assertTrue(saved, saved.contains("\"username\":\"bob\"") && saved.contains("\"password\":\"pw\""));
        waitFor("CONNECTED", 2);
    }

    @Test
    public void dynamicChallengeIsAnsweredOnceByTheNextConnect() throws Exception {
        importProfile("one.ovpn", PROFILE);
        connect("one");
        // A CRV1 cookie whose flags include R, which the assert below reads back as
        // responseRequired; its last field is the challenge text.
        final String cookie = "CRV1:R,E:state42:YWxpY2U=:Enter the PIN";
        final ClientAPI_Event challenge = new ClientAPI_Event();
        challenge.name = "DYNAMIC_CHALLENGE";
        challenge.info = cookie;
        // Delivered through the client thread's event method, as the core would deliver it.
        service.clientThread.event(challenge);
        waitFor("DYNAMIC_CHALLENGE", 1);
        // Listeners get an empty message, while the challenge itself is kept on the connected
        // profile.
        assertEquals("", recorder.last("DYNAMIC_CHALLENGE").message);
        assertEquals("Enter the PIN", service.connectedProfile.dynamicChallenge.info.challenge);
        assertTrue(service.connectedProfile.dynamicChallenge.info.responseRequired);

        send("DISCONNECT");
        // The next connect with a RESPONSE sends the saved cookie along with the answer. The
        // connect after that finds no cookie, because it is used only once.
        connect("one", "RESPONSE", "1234");
        assertEquals(cookie, service.clientThread.creds.dynamicChallengeCookie);
        assertEquals("1234", service.clientThread.creds.response);
        send("DISCONNECT");
        connect("one", "RESPONSE", "1234");
        assertNull(service.clientThread.creds.dynamicChallengeCookie);
    }

    @Test
    public void disconnectStopsTheTunnelAndTheForeground() throws Exception {
        importProfile("one.ovpn", PROFILE);
        connect("one");
        final Thread thread = service.clientThread.thread;
        // STOP makes the disconnect also leave the foreground, drop the notification, clear
        // autostart and stop the service.
        send(intent("DISCONNECT").putExtra(TAG + ".STOP", true));
        assertFalse(thread.isAlive());
        final List<String> names = recorder.names();
        // DISCONNECTED and then CORE_THREAD_INACTIVE are the last two events.
        assertEquals(List.of("DISCONNECTED", "CORE_THREAD_INACTIVE"), names.subList(names.size() - 2, names.size()));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(service.notificationBuilder);
        assertNull(shadowOf(service.notificationManager).getNotification(1642));
        assertNull(prefs.getString("autostart_profile_name", null));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A service that stopped itself still accepts a new connect.
        connect("one");
        assertTrue(service.connected);
    }

    @Test
    public void deleteRemovesTheFileAndSavedCredentials() {
        importProfile("one.ovpn", PROFILE);
        prefs.edit().putString("cred/auth/one", "x").putString("cred/pk/one", "y").commit();
        addBundledProfile();
        // Deleting a bundled profile fails and reports its name. Deleting an imported one removes
        // its file, its list entry and both kinds of saved credentials.
        send("DELETE_PROFILE", "PROFILE", "bundled");
        send("DELETE_PROFILE", "PROFILE", "one");

        assertFalse(file("one.ovpn").exists());
        assertNull(service.getProfiles().getProfileByName("one"));
        assertFalse(prefs.contains("cred/auth/one") || prefs.contains("cred/pk/one"));
        assertEquals("one", recorder.last("PROFILE_DELETE_SUCCESS").message);
        assertEquals("bundled", recorder.last("PROFILE_DELETE_FAILED").message);
    }

    @Test
    public void renameMovesTheProfileInsideTheFilesDirOnly() {
        importProfile("one.ovpn", PROFILE);
        prefs.edit().putString("cred/auth/one", "x").commit();
        send("RENAME_PROFILE", "PROFILE", "one", "NEW_PROFILE", "two");
        assertFalse(file("one.ovpn").exists());
        assertTrue(file("two.ovpn").exists());
        assertNotNull(service.getProfiles().getProfileByName("two"));
        // Saved credentials under the old name are dropped by the rename.
        assertFalse(prefs.contains("cred/auth/one"));
        assertEquals("two", recorder.last("PROFILE_RENAME_SUCCESS").message);

        // An empty name, a name with a path part, and a bundled source are each refused, and the
        // imported file stays where it was.
        send("RENAME_PROFILE", "PROFILE", "two", "NEW_PROFILE", "");
        send("RENAME_PROFILE", "PROFILE", "two", "NEW_PROFILE", "../two");
        addBundledProfile();
        send("RENAME_PROFILE", "PROFILE", "bundled", "NEW_PROFILE", "three");
        assertEquals(3, count("PROFILE_RENAME_FAILED"));
        assertTrue(file("two.ovpn").exists());
    }

    @Test
    public void deleteAllRemovesEveryImportedProfile() {
        importProfile("one.ovpn", PROFILE);
        importProfile("two.ovpn", PROFILE);
        prefs.edit().putString("cred/auth/two", "x").commit();
        // Removes every imported file, empties the list and drops the credentials of the deleted
        // profiles.
        send("DELETE_PROFILES");
        assertFalse(file("one.ovpn").exists() || file("two.ovpn").exists());
        assertTrue(service.getProfiles().isEmpty());
        assertFalse(prefs.contains("cred/auth/two"));
    }

    @Test
    public void statsGoIntoTheNotificationWhileConnected() throws Exception {
        importProfile("one.ovpn", PROFILE);
        connect("one");
        service.handler.sendEmptyMessage(99);
        idle();
        final Notification notification = shadowOf(service.notificationManager).getNotification(1642);
        // With no traffic, both totals show as 0 beside up and down arrows.
        assertEquals("\u2191 0 - \u2193 0", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Connected to one", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // a second CONNECTED, as after a reconnect, stops the first timer
        final Timer first = service.statsTimer;
        final ClientAPI_Event connected = new ClientAPI_Event();
        connected.name = "CONNECTED";
        service.clientThread.event(connected);
        waitFor("CONNECTED", 2);
        assertNotSame(first, service.statsTimer);
        // A cancelled Timer throws IllegalStateException on schedule, which shows the first timer
        // was stopped.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));

        // 999 prints as is, but 1000 already shows in KB. Each step up divides by 1024 and shows
        // two decimals: 1000/1024 gives 0.98 KB and 1000000/1048576 gives 0.95 MB.
        assertEquals("999", OpenVPNService.formatBytes(999));
        assertEquals("0.98 KB", OpenVPNService.formatBytes(1000));
        assertEquals("0.95 MB", OpenVPNService.formatBytes(1000000));
        assertEquals("0.93 GB", OpenVPNService.formatBytes(1000000000L));
        assertEquals("0.91 TB", OpenVPNService.formatBytes(1000000000000L));
    }

    @Test
    public void logKeepsCoreAndStateLinesButNoProxyTraffic() throws Exception {
        importProfile("one.ovpn", PROFILE);
        connect("one");
        final ClientAPI_LogInfo line = new ClientAPI_LogInfo();
        line.text = "TO PROXY: CONNECT vpn.example.org:443";
        service.clientThread.log(line);
        idle();
        final String history = service.logHistory.toString();
        // Core lines and state reports ending in "]: CONNECTED" reach listeners, while a line
        // containing "PROXY:" is dropped.
        assertTrue(recorder.logs.stream().anyMatch(l -> l.endsWith("Contacting vpn.example.org:443 via UDP")));
        assertTrue(recorder.logs.stream().anyMatch(l -> l.contains("]: CONNECTED")));
        assertFalse(recorder.logs.stream().anyMatch(l -> l.contains("PROXY:")));
        // The history holds exactly the lines that listeners were sent.
        assertEquals(recorder.logs.size(), service.logHistory.size());

        for (int i = 0; i < 300; i++)
            service.logLine("line " + i);
        assertEquals(250, service.logHistory.size());
        assertTrue(service.logHistory.getLast().text.endsWith("line 299"));
    }

    @Test
    public void epkiAliasIsSavedUsedAndForgotten() throws Exception {
        importProfile("epki.ovpn", "client\nremote vpn.example.org 1194\n");
        // An alias given on connect is saved for the profile, and the next connect without the
        // extra reuses it.
        connect("epki", "EPKI_ALIAS", "my-key");
        assertEquals("my-key", service.clientThread.config.externalPkiAlias);
        send("DISCONNECT");
        connect("epki");
        assertEquals("my-key", service.clientThread.config.externalPkiAlias);

        // Reporting EPKI_INVALID_ALIAS for the alias clears it from both the profile and the
        // settings.
        service.reportState("EPKI_INVALID_ALIAS", 0, "my-key");
        idle();
        assertNull(service.getProfiles().getProfileByName("epki").epkiAlias);
        assertNull(service.settings.getProfileString("epki", "epki_alias"));
        send("DISCONNECT");
        // The DISABLE_CLIENT_CERT alias turns off the client certificate instead of naming a key.
        connect("epki", "EPKI_ALIAS", "DISABLE_CLIENT_CERT");
        assertTrue(service.clientThread.config.disableClientCert);
    }

    @Test
    public void revokeStopsTheTunnelAndDestroyUnregistersTheCallback() throws Exception {
        final ConnectivityManager cm =
                (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Creating the service registers exactly one network callback, and onDestroy removes it.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        importProfile("one.ovpn", PROFILE);
        connect("one");
        service.onRevoke();
        assertFalse(service.connected);
        service.onDestroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    // --- the rules the jobs rest on ---

    @Test
    public void tunnelSettingsRewriteThePortAndHost() throws Exception {
        // The key block contains 1194 and 444, so the asserts show that only the remote line's
        // port is rewritten.
        final String key = "<key>\nMIIE1194+444\n</key>\n";
        importProfile("one.ovpn", "client\nremote vpn.example.org 1194 tcp\n" + key);
        prefs.edit().putString("SSH_PORT", "8080").commit();
        connect("one");
        assertTrue(coreContent().startsWith("client\nremote vpn.example.org 8080 tcp\n" + key));
        assertTrue(coreContent().endsWith("http-retry-max 9\nhttp-proxy 127.0.0.1 9191"));

        // a remote line without a port keeps the default port
        send("DISCONNECT");
        importProfile("two.ovpn", "client\nremote vpn.example.org\n");
        connect("two");
        assertTrue(coreContent().startsWith("client\nremote vpn.example.org\n"));
        assertEquals("vpn.example.org:1194", recorder.last("CONNECTED").message);

        send("DISCONNECT");
        // TUNNEL_TYPE 4 takes the port from SSL_PORT instead.
        prefs.edit().putInt("TUNNEL_TYPE", 4).putString("SSL_PORT", "444").commit();
        connect("one");
        assertTrue(coreContent().contains("remote vpn.example.org 444 tcp\n"));

        send("DISCONNECT");
        // Query mode replaces the host with FrontQuery and the port with 80.
        prefs.edit().putBoolean("isQueryMode", true).putString("FrontQuery", "front.example.org").commit();
        connect("one");
        assertTrue(coreContent().contains("remote front.example.org 80 tcp\n" + key));

        send("DISCONNECT");
        // UDP mode comments out the original remote and appends proto udp and a remote built from
        // SSH_HOST and udpport1; CONNECTED then names that host and port.
        prefs.edit().putBoolean("isQueryMode", false).putBoolean("isUDPProto", true)
                .putString("SSH_HOST", "ssh.example.org").putString("udpport1", "5300").commit();
        connect("one");
        assertTrue(coreContent().contains("#remote vpn.example.org 444 tcp\n"));
        assertTrue(coreContent().endsWith("\nproto udp\nremote ssh.example.org 5300"));
        assertEquals("ssh.example.org:5300", recorder.last("CONNECTED").message);
    }

    @Test
    public void stateFlagsPinSkipTheOriginatorAndSilenceTheToast() {
        final long now = SystemClock.elapsedRealtime();
        service.reportState("PROFILE_DELETE_FAILED", 0, "x");
        idle();
        // This failure state is pinned rather than made the last state. It expires
        // STATE_EXPIRY_TIME after the report, and the asserts rely on the clock not moving while
        // the looper idles.
        assertEquals("PROFILE_DELETE_FAILED", service.pinnedState.name);
        assertNull(service.lastState);
        assertEquals(now + OpenVPNService.STATE_EXPIRY_TIME, service.pinnedState.expiresAt);

        final Recorder other = new Recorder();
        service.listeners.add(other);
        // Flag 0x10 with recorder as originator sends the event to every listener except the
        // originator.
        service.updateState(0x10, "INFO", "hello", null, recorder);
        idle();
        assertNull(recorder.last("INFO"));
        assertNotNull(other.last("INFO"));

        service.reportState("RECONNECTING", 0, null);
        service.reportState("DISCONNECTED", 0, null);
        service.reportState("AUTH_FAILED", 1, null);
        service.reportState("DISCONNECTED", 0, null);
        idle();
        // One event per report means the DISCONNECTED after RECONNECTING is third from the end and
        // is expected as a short toast, level 2. The DISCONNECTED after AUTH_FAILED is expected as
        // log only.
        assertEquals(2, other.events.get(other.events.size() - 3).notifyLevel);
        assertEquals(0, other.last("DISCONNECTED").notifyLevel);

        service.reportState("NO_SUCH_STATE", 0, null);
        idle();
        // An unknown state name still reaches listeners, shown with the unknown string.
        assertEquals(R.string.unknown, other.last("NO_SUCH_STATE").resId);
    }
}
