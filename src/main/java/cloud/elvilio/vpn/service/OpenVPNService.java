/*
 * Runs an Android VPN service that drives the OpenVPN 3 core: start intents carry commands to
 * connect, disconnect, replay proxy credentials, and import, rename or delete profiles, and a
 * connect reads a stored profile, rewrites its remote host and port from app preferences, and
 * starts a ClientThread with the result. Events are turned into StateEvent objects by updateState
 * and posted to a Handler, and handleMessage then updates lastState or pinnedState, the foreground
 * notification, toasts, the log history and each registered ServiceListener. The connected flag,
 * clientThread, connectedProfile, the lazily loaded profile list and proxyList are shared across
 * these paths. onCreate must run before any command because it builds the state table, handler and
 * stores, and appSettings is set only by the CONNECT action, which connectFromIntent then reads.
 */
package cloud.elvilio.vpn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;

import net.openvpn.ovpn3.ClientAPI_Config;
import net.openvpn.ovpn3.ClientAPI_DynamicChallenge;
import net.openvpn.ovpn3.ClientAPI_EvalConfig;
import net.openvpn.ovpn3.ClientAPI_MergeConfig;
import net.openvpn.ovpn3.ClientAPI_OpenVPNClient;
import net.openvpn.ovpn3.ClientAPI_ProvideCreds;
import net.openvpn.ovpn3.ClientAPI_Status;
import net.openvpn.ovpn3.ClientAPI_TransportStats;

import org.json.JSONObject;
import org.json.JSONTokener;

import stealth.codevpn.R;

import unnamed.AppSettings;
import unnamed.ChallengeInfo;
import unnamed.ChannelCompat;
import unnamed.ClientThread;
import unnamed.ClientThreadListener;
import unnamed.ConnectionStats;
import unnamed.ConnectivityCallback;
import unnamed.CredentialStore;
import unnamed.DynamicChallenge;
import unnamed.FileUtil;
import unnamed.ForegroundCompat;
import unnamed.LogEntry;
import unnamed.NetworkMonitor;
import unnamed.NetworkStateListener;
import unnamed.PrefsStore;
import unnamed.Profile;
import unnamed.ProfileComparator;
import unnamed.ProfileList;
import unnamed.ProfileUtil;
import unnamed.ProxyContext;
import unnamed.ProxyEntry;
import unnamed.ProxyList;
import unnamed.ReconnectTask;
import unnamed.ServiceBinder;
import unnamed.ServiceException;
import unnamed.ServiceListener;
import unnamed.ServiceRegistry;
import unnamed.SettingsStore;
import unnamed.StateEvent;
import unnamed.StateInfo;
import unnamed.StatsTask;

/**
 * The service is handed to NetworkMonitor as its listener and to each ClientThread as its parent.
 * As a Handler.Callback it receives every posted message in handleMessage.
 */
public class OpenVPNService extends VpnService implements NetworkStateListener, Handler.Callback, ClientThreadListener {

    /**
     * Flag value meaning "no extra flags"; it is also used as the zero progress argument
     * throughout.
     */
    public static final int NO_FLAGS = 0;

    // lifetime (in ms) of expiring states and dynamic challenges
    public static final long STATE_EXPIRY_TIME = 60000;

    // lifetime (in ms) of a proxy context
    public static final long PROXY_CONTEXT_EXPIRY_TIME = 120000;

    public static final String TAG = "OpenVPNService";

    static {
        // The static initializer loads the native core when the class is initialized, which comes
        // before any ClientAPI_ call such as the crypto self test in onCreate.
        System.loadLibrary("ovpn3");
    }

    public SharedPreferences prefs;

    /**
     * Created in onCreate. Its networkCallback field keeps the registered callback so onDestroy
     * can unregister that same object.
     */
    public NetworkMonitor networkMonitor;

    /**
     * Stored credentials are keyed by a kind ("auth" or "pk") and a profile name. Import, rename
     * and delete each remove both kinds for the profile involved, so stale secrets do not carry
     * over to a new profile of the same name.
     */
    public CredentialStore credentialStore;
    // binder handed to clients that bind with the BIND action
    public final ServiceBinder binder = new ServiceBinder(this);

    public SettingsStore settings;
    public ProxyList proxyList;
    /**
     * Loaded lazily by getProfiles and replaced as a whole by refreshProfiles. handleMessage reads
     * this field directly, so it does nothing with it while the list is still null.
     */
    public ProfileList profiles;
    /**
     * Maps a core state name, such as "CONNECTED", to its display string, icon, step value, notify
     * level and flags. updateState looks up each event here, and a name that is not in the map
     * gets R.string.unknown.
     */
    public HashMap<String, StateInfo> stateInfo;

    /**
     * Set only when a CONNECT intent arrives. connectFromIntent reads its prefs, so a connect that
     * arrives by another path depends on an earlier CONNECT having set it.
     */
    public AppSettings appSettings;

    /**
     * Built in onCreate with the service as its callback, so every posted state, log and stats
     * message is handled in handleMessage on the thread that created the handler.
     */
    public Handler handler;
    public boolean destroyed = false; // set once onDestroy runs
    /**
     * Set true in connectClient once the client thread is started. While it is true, connectClient
     * refuses a second connection, and stopClient, startConnection and DELETE_PROFILE act on the
     * running tunnel.
     */
    public boolean connected = false;
    /**
     * elapsedRealtime at thread start. getStats subtracts it from the current time to report the
     * connection duration.
     */
    public long connectedSince = 0;
    public boolean paused = false;
    public ClientThread clientThread;
    public Profile connectedProfile;
    public final boolean enabled = true;
    /**
     * pinnedState holds the latest event whose flags carry bit 4. lastState holds the latest other
     * event with a notify level of 2 or more. handleMessage treats lastState as absent once its
     * expiresAt has passed.
     */
    public StateEvent pinnedState, lastState;
    /**
     * Iterated for each state event, each log entry and when choosing the notification's content
     * intent.
     */
    public final ArrayDeque<ServiceListener> listeners = new ArrayDeque<>();
    /**
     * appendLog keeps at most 250 entries here, dropping the oldest first.
     */
    public final ArrayDeque<LogEntry> logHistory = new ArrayDeque<>();
    /**
     * Reloaded from the "enable_notifications" setting on each connectClient call. handleMessage
     * shows toasts only while it is true.
     */
    public boolean notificationsEnabled;

    // used by notifications
    public Notification.Builder notificationBuilder;
    public NotificationManager notificationManager;
    /**
     * Replaced on each CONNECTED event and cancelled when the core thread reports that it is
     * inactive.
     */
    public Timer statsTimer;

    public OpenVPNService() {
        new SimpleDateFormat("HH:mm:ss.SSS");
    }

    /**
     * Only an intent with the BIND action receives the in-process ServiceBinder. Any other intent
     * goes to VpnService.onBind, which serves the system's VPN interface.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        if (intent != null && intent.getAction().equals("net.openvpn.openvpn.BIND")) {
            Log.d(TAG, String.format("SERV: onBind intent=%s", intent));
            return binder;
        } else {
            Log.d(TAG, String.format("SERV: onBind SUPER intent=%s", intent));
            return super.onBind(intent);
        }
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        Log.d(TAG, "SERV: onUnbind called intent=" + intent.toString());
        return super.onUnbind(intent);
    }

    /**
     * Sets up everything the command handlers rely on: the native self test, the handler, the
     * state table, network watching, the settings and credential stores, and the saved proxy list.
     */
    @Override
    public final void onCreate() {
        // parent
        super.onCreate();

        Log.d(TAG, "SERV: Service onCreate called");
        // The self test returns a text report, which is logged only when it is non-empty.
        String ct = ClientAPI_OpenVPNClient.crypto_self_test();
        if (ct.length() > 0)
            Log.d(TAG, "SERV: crypto_self_test\n" + ct);

        handler = new Handler(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Each `i += 10` adds before the value is used, so the third argument steps through 20 for
        // RECONNECTING, 30 for RESOLVE and so on up to 100 for CONNECTED. CORE_THREAD_ACTIVE uses
        // a fixed 10, and every other entry passes 0.
        int i = 10;
        stateInfo = new HashMap<>();
        stateInfo.put("RECONNECTING", new StateInfo(R.string.reconnecting, R.drawable.connecting, i += 10, 2, NO_FLAGS));
        stateInfo.put("RESOLVE", new StateInfo(R.string.resolve, R.drawable.connecting, i += 10, 1, NO_FLAGS));
        stateInfo.put("WAIT_PROXY", new StateInfo(R.string.wait_proxy, R.drawable.connecting, i += 10, 1, NO_FLAGS));
        stateInfo.put("WAIT", new StateInfo(R.string.wait, R.drawable.connecting, i += 10, 1, NO_FLAGS));
        stateInfo.put("CONNECTING", new StateInfo(R.string.connecting, R.drawable.connecting, i += 10, 1, NO_FLAGS));
        stateInfo.put("GET_CONFIG", new StateInfo(R.string.get_config, R.drawable.connecting, i += 10, 1, NO_FLAGS));
        stateInfo.put("ASSIGN_IP", new StateInfo(R.string.assign_ip, R.drawable.connecting, i += 10, 1, NO_FLAGS));
        stateInfo.put("ADD_ROUTES", new StateInfo(R.string.add_routes, R.drawable.connecting, i += 10, 1, NO_FLAGS));
        stateInfo.put("CONNECTED", new StateInfo(R.string.connected, R.drawable.connected, i += 10, 3, NO_FLAGS));
        // Terminal and error states pass 0 in the third position. Their fourth argument, from 0 to
        // 3, sits on the same scale as the notify levels that handleMessage tests.
        stateInfo.put("DISCONNECTED", new StateInfo(R.string.disconnected, R.drawable.disconnected, NO_FLAGS, 2, NO_FLAGS));
        stateInfo.put("AUTH_FAILED", new StateInfo(R.string.auth_failed, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("PEM_PASSWORD_FAIL", new StateInfo(R.string.pem_password_fail, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("CERT_VERIFY_FAIL", new StateInfo(R.string.cert_verify_fail, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("TLS_VERSION_MIN", new StateInfo(R.string.tls_version_min, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("DYNAMIC_CHALLENGE", new StateInfo(R.string.dynamic_challenge, R.drawable.error, NO_FLAGS, 2, NO_FLAGS));
        stateInfo.put("TUN_SETUP_FAILED", new StateInfo(R.string.tun_setup_failed, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("TUN_IFACE_CREATE", new StateInfo(R.string.tun_iface_create, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("TAP_NOT_SUPPORTED", new StateInfo(R.string.tap_not_supported, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("PROFILE_NOT_FOUND", new StateInfo(R.string.profile_not_found, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("CONFIG_FILE_PARSE_ERROR", new StateInfo(R.string.config_file_parse_error, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("NEED_CREDS_ERROR", new StateInfo(R.string.need_creds_error, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("CREDS_ERROR", new StateInfo(R.string.creds_error, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("CONNECTION_TIMEOUT", new StateInfo(R.string.connection_timeout, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("INACTIVE_TIMEOUT", new StateInfo(R.string.inactive_timeout, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("INFO", new StateInfo(R.string.info_msg, R.drawable.rightarrow, NO_FLAGS, 0, NO_FLAGS));
        stateInfo.put("WARN", new StateInfo(R.string.warn_msg, R.drawable.rightarrow, NO_FLAGS, 0, NO_FLAGS));
        stateInfo.put("PROXY_NEED_CREDS", new StateInfo(R.string.proxy_need_creds, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("PROXY_ERROR", new StateInfo(R.string.proxy_error, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("PROXY_CONTEXT_EXPIRED", new StateInfo(R.string.proxy_context_expired, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("EPKI_ERROR", new StateInfo(R.string.epki_error, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("EPKI_INVALID_ALIAS", new StateInfo(R.string.epki_invalid_alias, R.drawable.error, NO_FLAGS, 0, NO_FLAGS));
        stateInfo.put("PAUSE", new StateInfo(R.string.pause, R.drawable.pause, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("RESUME", new StateInfo(R.string.resume, R.drawable.connecting, NO_FLAGS, 2, NO_FLAGS));
        stateInfo.put("CORE_THREAD_ACTIVE", new StateInfo(R.string.core_thread_active, R.drawable.connecting, 10, 1, NO_FLAGS));
        stateInfo.put("CORE_THREAD_INACTIVE", new StateInfo(R.string.core_thread_inactive, -1, NO_FLAGS, 0, NO_FLAGS));
        stateInfo.put("CORE_THREAD_ERROR", new StateInfo(R.string.core_thread_error, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("CORE_THREAD_ABANDONED", new StateInfo(R.string.core_thread_abandoned, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("CLIENT_HALT", new StateInfo(R.string.client_halt, R.drawable.error, NO_FLAGS, 3, NO_FLAGS));
        stateInfo.put("CLIENT_RESTART", new StateInfo(R.string.client_restart, R.drawable.connecting, NO_FLAGS, 2, NO_FLAGS));
        // The last argument holds bit flags, which updateState ORs into each event's flags. Bit 4
        // makes an event expire after STATE_EXPIRY_TIME and go to pinnedState rather than
        // lastState, so every PROFILE_ result of import, delete and rename is pinned.
        stateInfo.put("PROFILE_IMPORT_SUCCESS", new StateInfo(R.string.profile_import_success, R.drawable.rightarrow, NO_FLAGS, 2, 4 | 8 | 32));
        stateInfo.put("PROFILE_DELETE_SUCCESS", new StateInfo(R.string.profile_delete_success, R.drawable.delete, NO_FLAGS, 2, 4 | 8));
        stateInfo.put("PROFILE_DELETE_FAILED", new StateInfo(R.string.profile_delete_failed, R.drawable.error, NO_FLAGS, 2, 4));
        stateInfo.put("PROFILE_PARSE_ERROR", new StateInfo(R.string.profile_parse_error, R.drawable.error, NO_FLAGS, 3, 4));
        stateInfo.put("PROFILE_CONFLICT", new StateInfo(R.string.profile_conflict, R.drawable.error, NO_FLAGS, 3, 4));
        stateInfo.put("PROFILE_WRITE_ERROR", new StateInfo(R.string.profile_write_error, R.drawable.error, NO_FLAGS, 3, 4));
        stateInfo.put("PROFILE_FILENAME_ERROR", new StateInfo(R.string.profile_filename_error, R.drawable.error, NO_FLAGS, 3, 4));
        stateInfo.put("PROFILE_RENAME_SUCCESS", new StateInfo(R.string.profile_rename_success, R.drawable.rightarrow, NO_FLAGS, 2, 4 | 8));
        stateInfo.put("PROFILE_RENAME_FAILED", new StateInfo(R.string.profile_rename_failed, R.drawable.error, NO_FLAGS, 2, 4));
        stateInfo.put("PROFILE_MERGE_EXCEPTION", new StateInfo(R.string.profile_merge_exception, R.drawable.error, NO_FLAGS, 2, 4));
        stateInfo.put("PROFILE_MERGE_OVPN_EXT_FAIL", new StateInfo(R.string.profile_merge_ovpn_ext_fail, R.drawable.error, NO_FLAGS, 2, 4));
        stateInfo.put("PROFILE_MERGE_OVPN_FILE_FAIL", new StateInfo(R.string.profile_merge_ovpn_file_fail, R.drawable.error, NO_FLAGS, 2, 4));
        stateInfo.put("PROFILE_MERGE_REF_FAIL", new StateInfo(R.string.profile_merge_ref_fail, R.drawable.error, NO_FLAGS, 2, 4));
        stateInfo.put("PROFILE_MERGE_MULTIPLE_REF_FAIL", new StateInfo(R.string.profile_merge_multiple_ref_fail, R.drawable.error, NO_FLAGS, 2, 4));
        stateInfo.put("UI_RESET", new StateInfo(R.string.ui_reset, R.drawable.rightarrow, NO_FLAGS, 0, 8));

        // watch for network changes
        networkMonitor = new NetworkMonitor(this, this);
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ifilter.addAction(Intent.ACTION_SCREEN_ON);
        ifilter.addAction(Intent.ACTION_SCREEN_OFF);
        final NetworkMonitor monitor = networkMonitor;
        ConnectivityManager manager = monitor.getConnectivityManager();
        // Only networks with NET_CAPABILITY_NOT_VPN match the request, so the callback follows the
        // underlying networks and not a VPN network such as the tunnel this service sets up.
        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
        ConnectivityCallback callback = new ConnectivityCallback(monitor);
        // Storing the callback on the monitor lets onDestroy pass the same object to
        // unregisterNetworkCallback.
        monitor.networkCallback = callback;
        manager.registerNetworkCallback(request, callback);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        settings = new SettingsStore(new PrefsStore(this));
        credentialStore = new CredentialStore(new PrefsStore(this));
        Log.i("JellyBeanHack", String.format("Build.VERSION.SDK_INT=%d", Build.VERSION.SDK_INT));

        // load saved proxies
        final ProxyList pl = new ProxyList(getResources().getString(R.string.proxy_none));
        proxyList = pl;
        pl.context = this;
        pl.filename = "proxies.json";
        try {
            if (pl.filename != null) {
                // The file text is read, JSONTokener.nextValue parses it, and the result is cast
                // to JSONObject. fromJson builds a temporary list whose proxies and current entry
                // are copied in. modified is cleared because the list now matches the file.
                ProxyList loaded = ProxyList.fromJson((JSONObject) new JSONTokener(
                        FileUtil.readStream(pl.context.openFileInput(pl.filename), pl.filename))
                        .nextValue(), pl.noneName);
                pl.proxies = loaded.proxies;
                pl.current = loaded.current;
                pl.modified = false;
            }
        } catch (IOException e) {
            Log.d("ProxyList", "ProxyList.load: no proxy file present");
        } catch (Exception e) {
            Log.e("ProxyList", "ProxyList.load", e);
        }
    }

    /**
     * Dispatches on the intent action and returns START_STICKY on every path, so the system
     * restarts the service after it is killed. An action that matches no branch does nothing.
     */
    @Override
    public final int onStartCommand(final Intent intent, int flags, int startId) {
        // After a sticky restart the system passes a null intent, so there is no action to run.
        if (intent == null)
            return START_STICKY;

        final String action = intent.getAction();
        Log.d(TAG, "SERV: onStartCommand action=" + action);

        // CONNECT records this instance in ServiceRegistry's static fields and loads AppSettings
        // before connecting, because connectFromIntent reads appSettings.prefs.
        if (action.equals("net.openvpn.openvpn.CONNECT")) {
            ServiceRegistry.vpnService = this;
            ServiceRegistry.service = this;
            appSettings = AppSettings.getInstance(this);
            startConnection(intent, false);
        } else if (action.equals("net.openvpn.openvpn.ACTION_SUBMIT_PROXY_CREDS")) {
            final String profileName = intent.getStringExtra("net.openvpn.openvpn.PROFILE");
            final Profile profile = getProfiles().getProfileByName(profileName);
            // An unknown profile reports PROFILE_NOT_FOUND and then also reaches the
            // PROXY_CONTEXT_EXPIRED report at the end of this branch.
            if (profile == null) {
                reportState("PROFILE_NOT_FOUND", 1, profileName);
            }
            if (profile != null) {
                // Passing false here, unlike connectFromIntent's true, means a profile whose
                // lookup returns null gets no resume and falls through to PROXY_CONTEXT_EXPIRED.
                final ProxyContext proxyContext = profile.getProxyContext(false);
                if (proxyContext != null) {
                    final String proxyName = intent.getStringExtra("net.openvpn.openvpn.PROXY_NAME");
                    final String proxyUsername = intent.getStringExtra("net.openvpn.openvpn.PROXY_USERNAME");
                    final String proxyPassword = intent.getStringExtra("net.openvpn.openvpn.PROXY_PASSWORD");
                    final boolean proxyRememberCreds = intent.getBooleanExtra("net.openvpn.openvpn.PROXY_REMEMBER_CREDS", false);

                    // resume connection using passed credentials
                    Intent resumeIntent = null;
                    final ProxyList pl = proxyList;
                    final ProxyEntry current = proxyContext.proxy;

                    // The submitted credentials are used only when the proxy name matches the
                    // proxy stored in the context and both the username and the password are
                    // present. Otherwise resumeIntent stays null.
                    if (current != null
                            && current.getName().equals(proxyName)
                            && proxyUsername != null
                            && proxyPassword != null) {
                        proxyContext.username = proxyUsername;
                        proxyContext.password = proxyPassword;
                        proxyContext.hasCreds = true;

                        // optionally save creds in the proxy list
                        if (proxyRememberCreds) {
                            final ProxyEntry e = proxyContext.proxy;
                            e.username = proxyUsername;
                            e.password = proxyPassword;
                            e.rememberCreds = proxyRememberCreds;
                            final String name = e.getName();
                            if (!pl.contains(name)) {
                                pl.proxies.put(name, e);
                                pl.modified = true;
                            }
                            pl.save();
                        }

                        // resume connection
                        resumeIntent = proxyContext.intent;
                    }
                    if (resumeIntent != null) {
                        startConnection(resumeIntent, true);
                        return START_STICKY;
                    }
                }
            }
            // could not resume connection
            reportState("PROXY_CONTEXT_EXPIRED", 1, null);
        } else if (action.equals("net.openvpn.openvpn.DISCONNECT")) {
            final boolean stop = intent.getBooleanExtra("net.openvpn.openvpn.STOP", false);
            // paused is set before the tunnel is stopped. The STOP extra additionally ends the
            // service itself.
            paused = true;
            stopClient();
            if (stop)
                stopSelf();
        } else if (action.equals("net.openvpn.openvpn.IMPORT_PROFILE")) {
            importProfileContent(intent.getStringExtra("net.openvpn.openvpn.CONTENT"),
                    intent.getStringExtra("net.openvpn.openvpn.FILENAME"),
                    intent.getBooleanExtra("net.openvpn.openvpn.MERGE", false));
        } else if (action.equals("net.openvpn.openvpn.ACTION_IMPORT_PROFILE_VIA_PATH")) {
            // The core reads and merges the file at PATH. Its status is prefixed with "PROFILE_",
            // so a status of MERGE_SUCCESS becomes PROFILE_MERGE_SUCCESS, and failure statuses
            // become keys such as PROFILE_MERGE_OVPN_FILE_FAIL in the state table.
            final ClientAPI_MergeConfig mc = ClientAPI_OpenVPNClient.merge_config_static(intent.getStringExtra("net.openvpn.openvpn.PATH"), true);
            final String status = "PROFILE_" + mc.getStatus();
            if (status.equals("PROFILE_MERGE_SUCCESS")) {
                importProfileContent(mc.getProfileContent(), mc.getBasename(), false);
            } else {
                reportState(status, 1, mc.getErrorText());
            }
        } else if (action.equals("net.openvpn.openvpn.DELETE_PROFILE")) {
            final String profileName = intent.getStringExtra("net.openvpn.openvpn.PROFILE");
            // A name that matches no profile is ignored here without any report.
            final Profile profile = getProfiles().getProfileByName(profileName);
            if (profile != null) {
                if (profile.isDeletable()) {
                    // stop tunnel if it's this configuration
                    if (connected && profile == connectedProfile) {
                        stopClient();
                    }

                    // try to delete profile
                    boolean deleted = deleteFile(profile.getFilename());
                    final String pn = profile.name;
                    if (deleted) {
                        // delete any dependent data
                        credentialStore.remove("auth", profileName);
                        credentialStore.remove("pk", profileName);
                        refreshProfiles();
                        reportState("PROFILE_DELETE_SUCCESS", NO_FLAGS, pn);
                    } else
                        reportState("PROFILE_DELETE_FAILED", 1, pn);
                } else
                    reportState("PROFILE_DELETE_FAILED", 1, profileName);
            }
        } else if (action.equals("net.openvpn.openvpn.RENAME_PROFILE")) {
            final String profileName = intent.getStringExtra("net.openvpn.openvpn.PROFILE");
            final String newProfileName = intent.getStringExtra("net.openvpn.openvpn.NEW_PROFILE");
            final Profile profile = getProfiles().getProfileByName(profileName);
            if (profile != null) {
                // Profiles that cannot be deleted cannot be renamed either, and a null or empty
                // new name is refused before any file is touched.
                if (!profile.isDeletable() || newProfileName == null || newProfileName.length() == 0) {
                    Log.d(TAG, "PROFILE_RENAME_FAILED: rename preliminary checks");
                    reportState("PROFILE_RENAME_FAILED", 1, profileName);
                } else {
                    // build from/to filenames
                    File filesDir = getFilesDir();
                    // The source path uses the profile's stored file name, and the target path is
                    // built from the new display name by ProfileUtil.toFilename. Both sit in the
                    // app's files directory.
                    final String fromName = filesDir.getPath() + "/" + profile.storedFilename;
                    final String toName = filesDir.getPath() + "/" + ProfileUtil.toFilename(newProfileName);

                    // try to rename
                    final File toFile = new File(toName);
                    // The && stops before renameTo when the target does not resolve to a direct
                    // child of the files directory, so the file is never moved elsewhere.
                    boolean renamed = isInsideDir(filesDir, toFile) && new File(fromName).renameTo(toFile);
                    if (renamed) {
                        refreshProfiles();
                        // check if renamed profile is in profile list
                        final Profile newProfile = getProfiles().getProfileByName(newProfileName);
                        if (newProfile == null) {
                            Log.d(TAG, "PROFILE_RENAME_FAILED: post-rename profile get");
                            reportState("PROFILE_RENAME_FAILED", 1, profileName);
                        } else {
                            // delete any dependent data
                            credentialStore.remove("auth", profileName);
                            credentialStore.remove("pk", profileName);
                            // success -- also send success reply back to client
                            updateState(NO_FLAGS, "PROFILE_RENAME_SUCCESS", newProfile.name, newProfile.name, null);
                        }
                    } else {
                        Log.d(TAG, "PROFILE_RENAME_FAILED: rename operation from='" + fromName + "' to='" + toName + "'");
                        reportState("PROFILE_RENAME_FAILED", 1, profileName);
                    }
                }
            }
        } else if (action.equals("DELETE_PROFILES")) {
            ProfileList profiles = getProfiles();
            if (profiles == null) return START_STICKY;
            for (int i = 0; i < profiles.size(); i++) {
                final Profile profile = profiles.get(i);
                if (profile != null) {
                    final String profileName = profile.name;
                    deleteFile(profile.getFilename());
                    credentialStore.remove("auth", profileName);
                    credentialStore.remove("pk", profileName);
                }
            }
            refreshProfiles();
        }

        return START_STICKY;
    }

    @Override
    public final void onRevoke() {
        Log.d(TAG, "SERV: onRevoke called");
        stopClient();
    }

    @Override
    public final void onDestroy() {
        Log.d(TAG, "SERV: onDestroy called");
        // destroyed is set before stopping, so a CORE_THREAD_INACTIVE event handled afterwards
        // skips settings.clearAutostart and the autostart profile name is kept.
        destroyed = true;
        stopClient();
        // This unregisters the callback that onCreate registered, so the monitor is no longer
        // called after the service is gone.
        networkMonitor.getConnectivityManager().unregisterNetworkCallback(networkMonitor.networkCallback);
        super.onDestroy();
    }

    // true if file resolves to a direct child of dir
    private static boolean isInsideDir(File dir, File file) {
        try {
            return dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    // returns the third field of the first "remote" line, or "None" if it has none
    public static String getRemotePort(String config) {
        // Lines are tested case-insensitively for "remote ", so a commented "#remote" line also
        // matches. Fields are split on single spaces. For "remote vpn.host 1194 udp" the fields
        // are [remote, vpn.host, 1194, udp] and "1194" is returned. A first match with only two
        // fields returns "None" and ends the search.
        String[] configArray = config.split("\n");
        String currentRemote = "None";

        for (String str : configArray) {
            if (str.toLowerCase().contains("remote ")) {
                String[] fields = str.split(" ");
                if (fields.length > 2)
                    currentRemote = fields[2];
                break;
            }
        }
        return currentRemote;
    }

    // replaces the third field of each "remote" line where it equals that of the first one
    private static String replaceRemotePort(String config, String newPort) {
        String port = getRemotePort(config);
        // The -1 limit keeps trailing empty strings in both splits, so joining restores the
        // original line breaks and spacing. For example, with newPort "443", "remote a
        // 1194\nremote b 1194\nremote c 53\n" becomes "remote a 443\nremote b 443\nremote c 53\n".
        // When the first remote has no port, only a third field that reads "None" is replaced.
        String[] lines = config.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String[] fields = lines[i].split(" ", -1);
            if (lines[i].toLowerCase().contains("remote ") && fields.length > 2 && fields[2].equals(port)) {
                fields[2] = newPort;
                lines[i] = TextUtils.join(" ", fields);
            }
        }
        return TextUtils.join("\n", lines);
    }

    /**
     * The thresholds are powers of 1000 but the divisors are powers of 1024. For example, 1500
     * gives "1.46 KB", 1000 gives "0.98 KB", 999 gives "999" with no unit, and 2000000 gives "1.91
     * MB". String.format uses the default locale, so the decimal separator can vary.
     */
    public static String formatBytes(long bytes) {
        if (bytes >= 1000000000000f)
            return String.format("%.2f TB", bytes / 1099511627776f);
        else if (bytes >= 1000000000)
            return String.format("%.2f GB", bytes / 1073741824f);
        else if (bytes >= 1000000)
            return String.format("%.2f MB", bytes / 1048576f);
        else if (bytes >= 1000)
            return String.format("%.2f KB", bytes / 1024f);
        return String.format("%.0f", (float) bytes);
    }

    /**
     * Runs the same evaluate, write, clear-credentials, refresh and report steps as the tail of
     * importProfileContent. The content is used as given, with no merge step and no filename
     * check.
     */
    public final void importProfile(String name, String content) {
        final ClientAPI_Config cc = new ClientAPI_Config();
        cc.setContent(content);
        final ClientAPI_EvalConfig ec = ClientAPI_OpenVPNClient.eval_config_static(cc);
        if (ec.getError()) {
            reportState("PROFILE_PARSE_ERROR", 1, name + " : " + ec.getMessage());
        } else {
            // The Profile is built from the core's evaluation result with location "imported". Its
            // getFilename gives the private file that the content is written to.
            final Profile profile = new Profile(this, "imported", name, false, ec);
            // write out profile
            try {
                FileUtil.writeFile(this, profile.getFilename(), content);
                // delete stored credentials
                final String pn = profile.name;
                credentialStore.remove("auth", pn);
                credentialStore.remove("pk", pn);
                // update profiles
                refreshProfiles();
                // success
                updateState(NO_FLAGS, "PROFILE_IMPORT_SUCCESS", pn, pn, null);
            } catch (IOException e) {
                reportState("PROFILE_WRITE_ERROR", 1, name);
            }
        }
    }

    /**
     * When a tunnel is up, paused is cleared, the tunnel is stopped, and a ReconnectTask is posted
     * to run 2000 ms later on the calling thread's looper. Otherwise the connect starts at once
     * with the package prefix as the extras tag.
     */
    public final void startConnection(final Intent intent, boolean proxyCredsReplay) {
        if (connected) {
            paused = false;
            stopClient();
            new Handler().postDelayed(new ReconnectTask(this, intent, proxyCredsReplay), 2000L);
        } else connectFromIntent("net.openvpn.openvpn", intent, proxyCredsReplay);
    }

    /**
     * Every extra is read under the key tag + suffix. The result is connectClient's return value,
     * or false when the profile is missing or its file cannot be read.
     */
    public final boolean connectFromIntent(final String tag, final Intent intent, final boolean proxyCredsReplay) {
        final String profileName = intent.getStringExtra(tag + ".PROFILE");
        final String guiVersion = intent.getStringExtra(tag + ".GUI_VERSION");

        final String proxyName = intent.getStringExtra(tag + ".PROXY_NAME");
        final String proxyUsername = intent.getStringExtra(tag + ".PROXY_USERNAME");
        final String proxyPassword = intent.getStringExtra(tag + ".PROXY_PASSWORD");
        intent.getBooleanExtra(tag + ".PROXY_ALLOW_CREDS_DIALOG", false);
        final String server = intent.getStringExtra(tag + ".SERVER");
        final String proto = intent.getStringExtra(tag + ".PROTO");
        final String ipv6 = intent.getStringExtra(tag + ".IPv6");
        final String timeout = intent.getStringExtra(tag + ".CONN_TIMEOUT");
        final String username = intent.getStringExtra(tag + ".USERNAME");
        final String password = intent.getStringExtra(tag + ".PASSWORD");
        final boolean cachePassword = intent.getBooleanExtra(tag + ".CACHE_PASSWORD", false);
        final String privateKeyPassword = intent.getStringExtra(tag + ".PK_PASSWORD");
        final String response = intent.getStringExtra(tag + ".RESPONSE");
        final String epkiAlias = intent.getStringExtra(tag + ".EPKI_ALIAS");
        final String compressionMode = intent.getStringExtra(tag + ".COMPRESSION_MODE");
        final ProfileList profiles = getProfiles();
        final Profile profile = profiles.getProfileByName(profileName);

        if (profile == null)
            reportState("PROFILE_NOT_FOUND", 1, profileName);

        if (profile != null) {
            ProxyContext proxyContext = null;

            // get or create the proxy context of this profile
            if (proxyName != null) {
                proxyContext = profile.getProxyContext(true);
                final ProxyList pl = proxyList;
                if (!proxyCredsReplay) {
                    final ProxyEntry proxy = pl.get(proxyName);
                    // A known proxy stores both the entry and this intent, so a later credential
                    // submission can replay the intent within PROXY_CONTEXT_EXPIRY_TIME (120 s).
                    if (proxy != null) {
                        proxyContext.proxy = proxy;
                        proxyContext.intent = intent;

                        // set timeout
                        proxyContext.expiresAt = SystemClock.elapsedRealtime() + PROXY_CONTEXT_EXPIRY_TIME;

                        // Credentials already marked as submitted are kept. Otherwise the intent's
                        // username and password are used when both are present, else the values
                        // saved on the proxy entry.
                        if (!proxyContext.hasCreds) {
                            //fill in proxy creds
                            if (proxyUsername != null && proxyPassword != null) {
                                proxyContext.username = proxyUsername;
                                proxyContext.password = proxyPassword;
                            } else {
                                proxyContext.username = proxy.username;
                                proxyContext.password = proxy.password;
                            }
                        }
                    } else {
                        // A proxy name that the list does not know resets every field of the
                        // context rather than leaving stale values.
                        proxyContext.proxy = null;
                        proxyContext.intent = null;
                        proxyContext.expiresAt = 0;
                        proxyContext.hasCreds = false;
                        proxyContext.username = null;
                        proxyContext.password = null;
                    }
                }
            } else {
                // With no proxy name, any earlier context on the profile is dropped.
                profile.proxyContext = null;
            }
            // get profile file content
            final String location = profile.location;
            final String fn = profile.getFilename();

            // The port defaults to SSH_PORT, or "443" when unset. Tunnel types 3, 4 and 5 use
            // SSL_PORT instead. Its round trip through parseInt turns "0443" into "443", while a
            // non-numeric value throws NumberFormatException, which the IOException handler below
            // does not catch.
            String sPort = appSettings.prefs.getString("SSH_PORT", "443");
            try {
                final String pc = readProfile(location, fn);
                int customTunnelMode = appSettings.prefs.getInt("TUNNEL_TYPE", 0);
                if (customTunnelMode == 3 || customTunnelMode == 4 || customTunnelMode == 5) {
                    sPort = String.valueOf(Integer.parseInt(appSettings.prefs.getString("SSL_PORT", "443")));
                }
                // The port of the first remote line is replaced on each remote line that gives
                // it, and nowhere else. For example, "remote h 1194" becomes "remote h 443".
                String tunnelProfile = replaceRemotePort(pc, sPort);
                String currentRemote = "None";

                // The host is taken from the first line containing "remote ", as the second
                // space-separated field. For "remote vpn.host 443" it is "vpn.host".
                String[] configArray = tunnelProfile.split("\n");

                for (String str : configArray) {
                    if (str.toLowerCase().contains("remote ")) {
                        currentRemote = str.split(" ")[1];
                        break;
                    }
                }

                if (appSettings.prefs.getBoolean("isQueryMode", false)) {
                    // In query mode the host becomes FrontQuery and the port becomes 80.
                    // String.replace changes every matching substring of the host.
                    tunnelProfile = tunnelProfile.replace(currentRemote, appSettings.prefs.getString("FrontQuery", ""));
                    tunnelProfile = replaceRemotePort(tunnelProfile, "80");
                }
                // custom SSL host and port
                if (customTunnelMode == 5 && appSettings.prefs.getBoolean("CustomSSLPortEnable", false) && getPackageName().contains("yoyo")) {
                    tunnelProfile = tunnelProfile.replace(currentRemote, appSettings.prefs.getString("PROXY_HOST", ""));
                    tunnelProfile = replaceRemotePort(tunnelProfile, sPort);
                }

                Log.d(TAG, String.format("SERV: profile file len=%d", tunnelProfile.length()));
                // The rewritten text, not the stored file, goes to the core. The stored profile
                // file itself is never changed here.
                return connectClient(profile, tunnelProfile, guiVersion, proxyContext, server, proto, ipv6, timeout,
                        username, password, cachePassword, privateKeyPassword,
                        response, epkiAlias, compressionMode);
            } catch (IOException e) {
                // Any IOException while reading the profile is reported with the location and file
                // name joined by "/", for example "imported/name.ovpn".
                reportState("PROFILE_NOT_FOUND", 1, location + "/" + fn);
            }
        }
        return false;
    }

    /**
     * Builds the event and posts it as message 1. Handler.sendMessage may be called from any
     * thread, so all the work of handling the event, including lastState, toasts and listeners,
     * runs on the handler's thread.
     */
    public final void updateState(int flags, final String state, final String message, final String localizedMessage, ServiceListener originator) {
        final StateInfo si = stateInfo.get(state);
        final StateEvent newState = new StateEvent();
        // Every event carries bit 2, plus the caller's flags, plus the table's flags. For example,
        // reportState("PROFILE_NOT_FOUND", 1, ...) gives 1|2 = 3, and PROFILE_IMPORT_SUCCESS with
        // NO_FLAGS gives 2|4|8|32 = 46.
        newState.flags = flags | 2;
        // Only a known state copies the notify level, icon, step value and originator. An unknown
        // name keeps the StateEvent defaults for these and gets the generic unknown string.
        if (si != null) {
            newState.notifyLevel = si.notifyLevel;
            newState.resId = si.resId;
            newState.progress = si.progress;
            newState.originator = originator;
            newState.flags |= si.flags;
        } else {
            newState.resId = R.string.unknown;
        }
        newState.name = state;
        if (message != null)
            newState.message = message;
        else
            newState.message = "";
        // Bit 4 states expire STATE_EXPIRY_TIME (60 s) after being created, so a stale one is
        // ignored as lastState.
        if ((newState.flags & 4) != 0)
            newState.expiresAt = SystemClock.elapsedRealtime() + STATE_EXPIRY_TIME;
        newState.localizedMessage = localizedMessage;
        handler.sendMessage(handler.obtainMessage(1, newState));
    }

    /**
     * A shorthand with no localized message and no originator, so the 0x10 skip in handleMessage
     * never excludes any listener.
     */
    public final void reportState(final String state, int flags, final String message) {
        updateState(flags, state, message, null, null);
    }

    // Handler for messages to our service thread.
    @Override
    public final boolean handleMessage(final Message msg) {
        StateEvent current_lastState = lastState;

        // lastState counts only while it is unexpired, where an expiresAt of 0 means it never
        // expires. An expired state is treated as null for the disconnect, transition and toast
        // logic below.
        if (!(current_lastState != null &&
                (current_lastState.expiresAt == 0 || SystemClock.elapsedRealtime() <= current_lastState.expiresAt)))
            current_lastState = null;
        switch (msg.what) {
            case 1:
                final StateEvent ns = (StateEvent) msg.obj;
                switch (ns.resId) {
                    case R.string.pem_password_fail:
                        // The message of a PEM password failure is blanked before it is logged or
                        // shown.
                        ns.message = "";
                        break;
                    case R.string.connected:
                        // Once connected, the proxy context is dropped, so its stored intent and
                        // credentials cannot be replayed later.
                        if (connectedProfile != null)
                            connectedProfile.proxyContext = null;
                        break;
                    case R.string.disconnected:
                        if (current_lastState != null) {
                            // If the previous event carried flag bit 1, as reportState's error
                            // reports do, this disconnect gets notify level 0, so it makes no
                            // toast and leaves the notification text alone.
                            if ((current_lastState.flags & 1) != 0)
                                ns.notifyLevel = 0;
                            // The proxy context is kept when the disconnect follows
                            // PROXY_NEED_CREDS or a dynamic challenge. This lets
                            // ACTION_SUBMIT_PROXY_CREDS, or the next connect with a challenge
                            // response, continue from it.
                            if (connectedProfile == null
                                    || current_lastState.resId == R.string.proxy_need_creds
                                    || current_lastState.resId == R.string.dynamic_challenge) {
                                // do nothing
                            } else
                                connectedProfile.proxyContext = null;
                        }
                        break;
                    case R.string.pause:
                        paused = true;
                        break;
                    case R.string.dynamic_challenge: {
                        if (connectedProfile == null)
                            break;
                        final ClientAPI_DynamicChallenge dc = new ClientAPI_DynamicChallenge();
                        // A parsed challenge is stored on the profile for STATE_EXPIRY_TIME (60 s),
                        // and the message, which holds the cookie, is blanked before it is shown
                        // or logged.
                        if (ClientAPI_OpenVPNClient.parse_dynamic_challenge(ns.message, dc)) {
                            // store dynamic challenge
                            final DynamicChallenge dynamicChallenge = new DynamicChallenge();
                            final ChallengeInfo challenge = new ChallengeInfo();
                            dynamicChallenge.info = challenge;
                            dynamicChallenge.expiresAt = SystemClock.elapsedRealtime() + STATE_EXPIRY_TIME;
                            dynamicChallenge.cookie = ns.message;
                            challenge.challenge = dc.getChallenge();
                            challenge.echo = dc.getEcho();
                            challenge.responseRequired = dc.getResponseRequired();
                            // connectClient consumes this on the next connect: it purges an
                            // expired challenge, then sends the cookie once and clears it.
                            connectedProfile.dynamicChallenge = dynamicChallenge;
                            ns.message = "";
                        }
                        break;
                    }
                    case R.string.core_thread_inactive:
                        // When the core thread stops, the foreground notification and the stats
                        // timer are torn down, but only when a notification was built. The builder
                        // is then nulled, so connectClient builds a fresh one next time.
                        if (notificationBuilder != null) {
                            notificationBuilder = null;
                            if (statsTimer != null)
                                statsTimer.cancel();
                            stopForeground(true);
                        }
                        // The autostart profile is cleared when the tunnel ends by itself or on
                        // request, but not during onDestroy.
                        if (!destroyed)
                            settings.clearAutostart();
                        break;
                }
                // forget an EPKI alias the core reported as invalid
                if (ns.resId == R.string.epki_invalid_alias) {
                    // Each profile whose remembered external-PKI alias equals the alias in the
                    // message forgets it, both in memory and in its stored settings, so the next
                    // connect does not offer it again.
                    final ProfileList p = profiles;
                    if (p != null) {
                        final String alias = ns.message;
                        for (Profile profile : p) {
                            final String profileAlias = profile.epkiAlias;
                            if (profileAlias != null && profileAlias.equals(alias)) {
                                profile.epkiAlias = null;
                                profile.service.settings.clearProfile(profile.name);
                            }
                        }
                    }
                }
                // optionally show toasts in UI
                if (notificationsEnabled) {
                    final int notifyLevel = ns.notifyLevel;
                    // Notify level 2 shows a short toast and level 3 a long one. Levels 0 and 1
                    // show none.
                    if (notifyLevel == 2)
                        Toast.makeText(this, ns.resId, Toast.LENGTH_SHORT).show();
                    else if (notifyLevel == 3)
                        Toast.makeText(this, ns.resId, Toast.LENGTH_LONG).show();
                }
                // mark transitions into and out of the connected state
                if (ns.resId == R.string.connected
                        && (current_lastState == null || current_lastState.resId != R.string.connected))
                    ns.transition = 2;
                else if (ns.resId != R.string.connected && current_lastState != null && current_lastState.resId == R.string.connected)
                    ns.transition = 3;
                // update lastState
                if ((ns.flags & 4) != 0)
                    pinnedState = ns;
                else if (ns.notifyLevel >= 2)
                    lastState = ns;

                // log state
                final String stateText = ns.resId == R.string.ui_reset ? null : ns.toString();
                if (stateText != null)
                    Log.i(TAG, stateText);

                // log core thread active string
                if (ns.resId == R.string.core_thread_active)
                    logLine("<b>----- " + getString(R.string.app) + " Start -----</b>");

                // log state string
                if (stateText != null)
                    logLine(stateText);

                // log core thread inactive with some additional statistics
                if (ns.resId == R.string.core_thread_inactive) {
                    logLine(String.format("Tunnel bytes per CPU second: %d", 0L));
                    logLine("<b>----- " + getString(R.string.app) + " Stop -----</b>");
                }

                // The notification changes only after connectClient has built the builder, and
                // only for events at notify level 1 or higher.
                if (notificationBuilder != null && ns.notifyLevel >= 1) {
                    notificationBuilder.setContentText(getResources().getString(ns.resId));
                    // Each CONNECTED event replaces the Timer with a new one that ticks once a
                    // second, starting at once.
                    if (ns.resId == R.string.connected) {
                        // This title reads connectedProfile.name, so a CONNECTED event needs a
                        // connected profile to have been set by connectClient.
                        notificationBuilder.setContentTitle("Connected to " + connectedProfile.name);
                        if (statsTimer != null)
                            statsTimer.cancel();
                        statsTimer = new Timer();
                        // Each CONNECTED event replaces the Timer with a new one that runs a
                        // StatsTask at once and then every 1000 ms.
                        statsTimer.scheduleAtFixedRate(new StatsTask(this, ns), 0L, 1000L);
                    } else {
                        notificationBuilder.setContentTitle(getString(R.string.app));
                        notificationBuilder.setContentText(getString(ns.resId));
                    }
                    Notification notification = notificationBuilder.getNotification();
                    // Every notify and startForeground call in this class uses id 1642, so each
                    // update replaces the same notification. From Q on, ForegroundCompat starts
                    // the foreground state instead of startForeground.
                    notificationManager.notify(1642, notification);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        ForegroundCompat.start(this, notification);
                    else
                        startForeground(1642, notification);
                }

                // notify clients on state change
                for (final Iterator<ServiceListener> s = listeners.iterator(); s.hasNext(); ) {
                    final ServiceListener listener = s.next();
                    // A listener that raised the event is skipped only when the event carries flag
                    // 0x10. All other listeners receive every event, in registration order.
                    if ((ns.flags & 0x10) != 0
                            && listener == ns.originator) // don't notify originator
                        continue;
                    listener.onStateEvent(ns);
                }
                break;
            case 2:
                final LogEntry log = (LogEntry) msg.obj;
                Log.i(TAG, "LOG: " + log.text);

                // appendLog may blank the entry, and a blank entry is neither stored nor sent to
                // listeners. The system log above still records the original text.
                appendLog(log);

                break;
            case 99:
                // getStats reads clientThread, so this message needs a client thread to have been
                // created.
                ConnectionStats perVpnStats = getStats();

                if (notificationBuilder != null) {
                    // The text shows upload then download. For example, bytesOut 1500 and bytesIn
                    // 999 show "↑ 1.46 KB - ↓ 999".
                    String stats = "\u2191 " + formatBytes(perVpnStats.bytesOut)
                            + " - "
                            + "\u2193 " + formatBytes(perVpnStats.bytesIn);
                    notificationBuilder.setContentText(stats);
                    Notification notification = notificationBuilder.getNotification();
                    notificationManager.notify(1642, notification);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        ForegroundCompat.start(this, notification);
                    else
                        startForeground(1642, notification);
                }
                break;
            default:
                Log.d(TAG, "SERV: unhandled message");
                break;
        }
        return true;
    }

    /**
     * The filename must pass ProfileUtil's check and have no directory part. For example,
     * "a/b.ovpn" has parent "a" and is refused before any content is parsed. The result is true
     * only after the file is written and the list refreshed.
     */
    public final boolean importProfileContent(final String content, final String filename, boolean merge) {
        if (!ProfileUtil.isValidFilename(filename) || (filename != null ? new File(filename).getParent() : null) != null) {
            reportState("PROFILE_FILENAME_ERROR", 1, filename);
            return false;
        }
        String profileContent = content;

        // With merge, the core first inlines the files that the text refers to. A failure status
        // is reported under its "PROFILE_" key and nothing is written.
        if (merge) {
            // merge simple text format if necessary
            ClientAPI_MergeConfig mc = ClientAPI_OpenVPNClient.merge_config_string_static(content);
            final String status = "PROFILE_" + mc.getStatus();
            if (!status.equals("PROFILE_MERGE_SUCCESS")) {
                reportState(status, 1, mc.getErrorText());
                return false;
            }
            profileContent = mc.getProfileContent();
        }
        ClientAPI_Config cc = new ClientAPI_Config();
        cc.setContent(profileContent);
        ClientAPI_EvalConfig ec = ClientAPI_OpenVPNClient.eval_config_static(cc);

        // check for errors
        if (ec.getError()) {
            reportState("PROFILE_PARSE_ERROR", 1, filename + " : " + ec.getMessage());
            return false;
        }

        // populate profile object
        final Profile profile = new Profile(this, "imported", filename, false, ec);

        // write out profile
        try {
            // The evaluated Profile decides the target file name. An existing file with that name
            // is overwritten and its stored credentials are removed.
            FileUtil.writeFile(this, profile.getFilename(), profileContent);

            // delete stored credentials
            final String pn = profile.name;
            credentialStore.remove("auth", pn);
            credentialStore.remove("pk", pn);

            // update profiles
            refreshProfiles();

            // success
            updateState(NO_FLAGS,
                    "PROFILE_IMPORT_SUCCESS",
                    pn,
                    pn,
                    null);
            return true;
        } catch (IOException e) {
            reportState("PROFILE_WRITE_ERROR", 1, filename);
            return false;
        }
    }

    /**
     * Needs a clientThread, since transport_stats is called even while disconnected. While not
     * connected, every counter is zero and lastPacketReceived stays -1.
     */
    public final ConnectionStats getStats() {
        final ConnectionStats vpnStats = new ConnectionStats();
        final ClientAPI_TransportStats ts = clientThread.transport_stats();
        vpnStats.lastPacketReceived = -1;
        if (connected) {
            // The cast applies to the millisecond difference before dividing by 1000. For example,
            // 90500 ms gives 90 s. A difference above Integer.MAX_VALUE ms, about 24.8 days,
            // wraps, and a negative result is clamped to 0.
            vpnStats.duration = (int) (SystemClock.elapsedRealtime() - connectedSince) / 1000;
            if (vpnStats.duration < 0)
                vpnStats.duration = 0;
            vpnStats.bytesIn = ts.getBytesIn();
            vpnStats.bytesOut = ts.getBytesOut();
            final int ls = ts.getLastPacketReceived();
            if (ls >= 0) {
                // A non-negative value is shifted right by 10 bits, which divides it by 1024. For
                // example, 5120 becomes 5 and 1023 becomes 0.
                vpnStats.lastPacketReceived = ls >> 10;
            }
        } else {
            vpnStats.duration = 0;
            vpnStats.bytesIn = 0;
            vpnStats.bytesOut = 0;
        }
        return vpnStats;
    }

    public final void appendLog(LogEntry log) {
        // Lines containing "TO PROXY" or "FROM PROXY" are blanked, so the empty-text check below
        // drops them from the history and from listeners.
        if (log.text.contains("TO PROXY")) {
            log.text = "";
        } else if (log.text.contains("FROM PROXY")) {
            log.text = "";
        }

        DateFormat dateFormat = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
        if (!log.text.isEmpty()) {
            // The stored text gets a 12-hour timestamp in the default locale, such as "[03:04:05
            // PM]: text". Entries are added at the tail and trimmed from the head, so the oldest
            // are lost past 250.
            log.text = "[" + dateFormat.format(new Date()) + "]: " + log.text;
            ArrayDeque<LogEntry> hist = logHistory;
            hist.addLast(log);
            while (hist.size() > 250)
                hist.removeFirst();
            for (Iterator<ServiceListener> i = listeners.iterator(); i.hasNext(); )
                i.next().onLogEntry(log);
        }
    }

    /**
     * Wraps a line in a LogEntry so that service-made lines go through the same filtering,
     * timestamping and fan-out as core log entries.
     */
    public final void logLine(String line) {
        final LogEntry log = new LogEntry();
        log.text = line;
        appendLog(log);
    }

    /**
     * "bundled" profiles are read from the APK's assets and "imported" ones from the app's private
     * files. Any other location throws ServiceException rather than returning null.
     */
    public final String readProfile(final String location, final String fn)
            throws IOException {
        String pc;
        if (location.equals("bundled")) {
            pc = FileUtil.readStream(getResources().getAssets().open(fn), fn);
        } else if (location.equals("imported")) {
            pc = FileUtil.readStream(openFileInput(fn), fn);
        } else {
            throw new ServiceException();
        }
        return pc;
    }

    /**
     * The first call loads the list, and later calls return the cached list until refreshProfiles
     * replaces it.
     */
    public final ProfileList getProfiles() {
        if (profiles == null)
            refreshProfiles();
        return profiles;
    }

    /**
     * Builds a new list and assigns it only at the end, so readers of profiles never see a
     * half-built list. An IOException in the bundled load skips the imported load and the sort,
     * and the partly filled list is still installed.
     */
    public final void refreshProfiles() {
        final ProfileList list = new ProfileList(this);
        try {
            ProfileList.load(list, "bundled");
            ProfileList.load(list, "imported");
            Collections.sort(list, new ProfileComparator());
        } catch (IOException e) {
        }
        Log.d(TAG, "SERV: refresh profiles:");
        for (Iterator<Profile> i = list.iterator(); i.hasNext(); ) {
            Log.d(TAG, "SERV: " + i.next().toString());
        }
        profiles = list;
    }

    /**
     * Builds the core configuration and credentials, evaluates them, sets up the notification and
     * starts the client thread. It returns false without side effects on the tunnel when already
     * connected or when evaluation or credentials fail, and true once the thread is running.
     */
    public final boolean connectClient(final Profile profile,
                                  final String profileContent,
                                  final String guiVersion,
                                  final ProxyContext proxyContext,
                                  final String server,
                                  final String proto,
                                  final String ipv6,
                                  final String timeout,
                                  final String username,
                                  final String password,
                                  final boolean cachePassword,
                                  final String privateKeyPassword,
                                  final String response,
                                  String epkiAlias,
                                  final String compressionMode) {
        if (connected)
            return false;

        // load notifications flag
        notificationsEnabled = settings.getBoolean("enable_notifications");

        // ovpn client thread
        final ClientThread ct = new ClientThread();
        ct.started = false;

        // enumerate transport stats
        final int n_stats = ClientAPI_OpenVPNClient.stats_n();
        for (int i = 0; i < n_stats; ++i) {
            final String name = ClientAPI_OpenVPNClient.stats_name(i);
            name.equals("BYTES_IN");
            name.equals("BYTES_OUT");
        }

        final ClientAPI_Config config = new ClientAPI_Config();

        AppSettings appConfig = AppSettings.getInstance(this);
        boolean isUDPProto = appConfig.prefs.getBoolean("isUDPProto", false);
        if (!isUDPProto) {
            String mProfile = profileContent;
            mProfile = mProfile + "connect-retry 1\n";
            mProfile = mProfile + "connect-retry-max 9\n";
            mProfile = mProfile + "http-proxy-retry 9\n";
            mProfile = mProfile + "http-retry-max 9\n";
            mProfile = mProfile + "http-proxy 127.0.0.1 9191";
            config.setContent(mProfile);
        } else {
            // For UDP, each "remote ", "proto " and "http-" substring is commented out. For
            // example, "http-proxy h 80" becomes "#http proxy h 80". Then "proto udp" and a remote
            // built from SSH_HOST and udpport1 (default "5151") are appended.
            String mProfile = profileContent.replace("remote ", "#remote ");
            mProfile = mProfile.replace("proto ", "#proto ");
            mProfile = mProfile.replace("http-", "#http ");
            mProfile = mProfile + "\nproto udp\n";
            mProfile = mProfile + "remote " + appConfig.prefs.getString("SSH_HOST", "") + " " + appConfig.prefs.getString("udpport1", "5151");
            config.setContent(mProfile);
        }


        config.setInfo(true);

        if (server != null)
            config.setServerOverride(server);
        if (proto != null)
            config.setProtoOverride(proto);
        if (ipv6 != null)
            config.setIpv6(ipv6);
        // A connection timeout that is not a number becomes 0 rather than failing the connect.
        if (timeout != null) {
            int toint;
            try {
                toint = Integer.parseInt(timeout);
            } catch (NumberFormatException e) {
                toint = 0;
            }
            config.setConnTimeout(toint);
        }
        if (compressionMode != null)
            config.setCompressionMode(compressionMode);
        if (privateKeyPassword != null)
            config.setPrivateKeyPassword(privateKeyPassword);

        // These booleans go straight from the settings store to the core, so a setting that has
        // never been stored is passed as whatever the store returns for it.
        config.setTunPersist(settings.getBoolean("tun_persist"));
        config.setGoogleDnsFallback(settings.getBoolean("google_dns_fallback"));
        config.setForceAesCbcCiphersuites(settings.getBoolean("force_aes_cbc_ciphersuites_v2"));
        config.setAltProxy(settings.getBoolean("alt_proxy"));

        settings.getBoolean("cert_profile_insecure");

        final String tlsVersionMinOverride = settings.getString("tls_version_min_override");
        if (tlsVersionMinOverride != null)
            config.setTlsVersionMinOverride(tlsVersionMinOverride);

        if (guiVersion != null)
            config.setGuiVersion(guiVersion);

        final boolean isExternalPkiProfile = profile.externalPki;
        final String pn = profile.name;

        // handle epki stuff here
        if (isExternalPkiProfile) {
            if (epkiAlias != null) {
                profile.epkiAlias = epkiAlias;
                profile.service.settings.putProfileString(pn, "epki_alias", epkiAlias);
            } else
                epkiAlias = profile.epkiAlias;

            if (epkiAlias != null) {
                if (epkiAlias.equals("DISABLE_CLIENT_CERT"))
                    config.setDisableClientCert(true);
                else
                    config.setExternalPkiAlias(epkiAlias);
            }
        }

        // proxy settings
        if (proxyContext != null && proxyContext.proxy != null) {
            final ProxyEntry p = proxyContext.proxy;
            config.setProxyHost(p.host);
            config.setProxyPort(p.port);
            if (proxyContext.username != null
                    && proxyContext.password != null) {
                config.setProxyUsername(proxyContext.username);
                config.setProxyPassword(proxyContext.password);
            }
            config.setProxyAllowCleartextAuth(p.allowCleartextAuth);
        }

        // perform config file parse and option evaluation in the calling thread
        final ClientAPI_EvalConfig eval = ct.eval_config(config);
        if (eval.getError()) {
            reportState("CONFIG_FILE_PARSE_ERROR", 1, eval.getMessage());
            return false;
        }

        // handle input of username, password, and response
        final ClientAPI_ProvideCreds creds = new ClientAPI_ProvideCreds();
        // An expired challenge is discarded first. A live one is answered with its cookie and the
        // response, then cleared so it is used only once.
        profile.purgeExpiredChallenge();
        if (profile.dynamicChallenge != null) {
            // answer a pending dynamic challenge
            if (response != null)
                creds.setResponse(response);
            creds.setDynamicChallengeCookie(profile.dynamicChallenge.cookie);
            profile.dynamicChallenge = null;
        } else {
            // A username that is present but empty fails unless the profile logs in automatically.
            // A null username passes, and the core receives no username.
            if (!eval.getAutologin() && (username != null && username.length() == 0)) {
                // no username supplied from client
                reportState("NEED_CREDS_ERROR", 1, null);
                return false;
            }
            // username, if supplied, comes from client
            if (username != null)
                creds.setUsername(username);
            if (password != null)
                creds.setPassword(password);
            if (response != null)
                creds.setResponse(response);
        }
        creds.setCachePassword(cachePassword);
        // Asks the core to replace the password with a session ID after authentication.
        creds.setReplacePasswordWithSessionID(true);
        final ClientAPI_Status creds_status = ct.provide_creds(creds);
        if (creds_status.getError()) {
            reportState("CREDS_ERROR", 1, creds_status.getMessage());
            return false;
        }

        // The logged proxy name is "undef" with no context, null when the context holds no proxy,
        // and the entry's name otherwise.
        final String proxy;
        if (proxyContext != null)
            proxy = proxyContext.proxy != null ? proxyContext.proxy.getName() : null;
        else
            proxy = "undef";

        Log.i(TAG, "SERV: CONNECT prof=" + pn
                + " user=" + username
                + " proxy=" + proxy
                + " serv=" + server
                + " proto=" + proto
                + " ipv6=" + ipv6
                + " to=" + timeout
                + " resp=" + response
                + " epki_alias=" + epkiAlias
                + " comp=" + compressionMode);

        // remember the connected profile
        connectedProfile = profile;
        // The connected profile becomes the autostart profile, which handleMessage clears again
        // when the core thread stops while the service is not being destroyed.
        if (pn != null)
            settings.putString("autostart_profile_name", pn);
        else
            settings.clearAutostart();
        paused = false;

        // The notification is built once per tunnel. From O on, a channel is created, and the
        // content intent comes from the first listener that returns one for argument 1, or stays
        // null.
        if (notificationBuilder == null && connectedProfile != null) {
            notificationBuilder = new Notification.Builder(OpenVPNService.this);
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.O) {
                ChannelCompat.setChannel(notificationBuilder);
                String name = getString(R.string.channel_name);
                String description = getString(R.string.channel_description);
                NotificationChannel mChannel = ChannelCompat.createChannel(name);
                ChannelCompat.configureChannel(mChannel);
                mChannel.setDescription(description);
                notificationManager.createNotificationChannel(mChannel);
            }
            PendingIntent launchIntent = null;
            for (Iterator<ServiceListener> s = listeners.iterator(); s.hasNext(); ) {
                launchIntent = s.next().getContentIntent(1);
                if (launchIntent != null)
                    break;
            }
            // Other notification values, such as content text, are
            // set in state messages
            notificationBuilder.setContentIntent(launchIntent)
                    .setSmallIcon(R.drawable.appicon)
                    .setContentTitle(getString(R.string.app))
                    .setContentText(getResources().getString(R.string.notification_initial_content))
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setWhen(new Date().getTime());

            Notification notification = notificationBuilder.getNotification();
            notificationManager.notify(1642, notification);
            if (sdk >= Build.VERSION_CODES.Q)
                ForegroundCompat.start(this, notification);
            else
                startForeground(1642, notification);
        }

        // CORE_THREAD_ACTIVE is posted before the thread starts, but it is handled later on the
        // handler's thread, where it adds the start banner to the log.
        reportState("CORE_THREAD_ACTIVE", NO_FLAGS, null);

        // start the thread
        if (ct.started)
            throw new ServiceException();
        // The thread gets the service as its parent and starts with no pending state. connected
        // becomes true only after start, so a failed start leaves the service disconnected.
        ct.started = true;
        ct.parent = this;
        ct.pendingState = null;
        ct.thread = new Thread(ct, "OpenVPNClientThread");
        ct.thread.start();
        clientThread = ct;
        connectedSince = SystemClock.elapsedRealtime();
        connected = true;
        return true;
    }

    /**
     * Asks the client thread to stop, then waits up to 5000 ms for it, ignoring interruption. If
     * the thread is still alive, a CORE_THREAD_ABANDONED error status is passed to threadDone so
     * the stop is still reported.
     */
    public final void stopClient() {
        if (connected) {
            clientThread.stop();

            final ClientThread client = clientThread;
            final Thread thread = client.thread;
            if (thread != null) {
                try {
                    thread.join(5000L);
                } catch (InterruptedException e) {
                }
                if (thread.isAlive()) {
                    final ClientAPI_Status status = new ClientAPI_Status();
                    status.setError(true);
                    status.setMessage("CORE_THREAD_ABANDONED");
                    client.threadDone(status);
                }
            }
            Log.d(TAG, "SERV: stop_thread succeeded");
        }
    }
}
