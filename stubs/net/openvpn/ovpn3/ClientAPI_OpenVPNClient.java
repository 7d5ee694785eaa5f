// Stand-in for the OpenVPN 3 core (see README). It parses, evaluates and merges profiles for real;
// the engine itself is a plain stand-in: connect opens no tunnel and carries no traffic, it reports
// what it would contact and then holds the connected state until stop is called.
package net.openvpn.ovpn3;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ClientAPI_OpenVPNClient {
    // the directives whose argument names a file that a merge inlines
    private static final List<String> REFERENCES =
            Arrays.asList("ca", "cert", "key", "tls-auth", "tls-crypt", "extra-certs", "pkcs12");
    private static final String[] STATS = {"BYTES_IN", "BYTES_OUT"};

    private final CountDownLatch stopped = new CountDownLatch(1);
    public ClientAPI_EvalConfig evaluated;
    public ClientAPI_Config config;
    public ClientAPI_ProvideCreds creds;

    /**
     * Gives an empty string in this stub, whereas the core runs its crypto self-tests and returns
     * their report as text.
     */
    public static String crypto_self_test() {
        return "";
    }

    /**
     * Only two counters exist in this stub, whereas the core names a longer list of session
     * statistics.
     */
    public static int stats_n() {
        return STATS.length;
    }

    public static String stats_name(int index) {
        return STATS[index];
    }

    public static ClientAPI_EvalConfig eval_config_static(ClientAPI_Config config) {
        final ClientAPI_EvalConfig ec = new ClientAPI_EvalConfig();
        final String[] lines = config.content == null ? new String[0] : config.content.split("\r?\n");
        String remoteProto = null;
        boolean authUserPass = false, cert = false, key = false;
        for (int i = 0; i < lines.length; i++) {
            final String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            if (line.startsWith("<") && line.endsWith(">")) {
                final String name = line.substring(1, line.length() - 1);
                int end = i + 1;
                while (end < lines.length && !lines[end].trim().equals("</" + name + ">"))
                    end++;
                if (end == lines.length) {
                    ec.error = true;
                    ec.message = "inline block <" + name + "> is not closed";
                    return ec;
                }
                cert |= name.equals("cert");
                key |= name.equals("key");
                i = end;
                continue;
            }
            final String[] f = line.split("\\s+");
            if (f[0].equals("remote") && f.length > 1 && ec.host == null) {
                ec.host = f[1];
                ec.port = f.length > 2 ? f[2] : "1194";
                remoteProto = f.length > 3 ? f[3] : null;
            } else if (f[0].equals("proto") && f.length > 1) {
                ec.proto = f[1];
            } else if (f[0].equals("http-proxy") && f.length > 2) {
                ec.proxyHost = f[1];
                ec.proxyPort = f[2];
            }
            authUserPass |= f[0].equals("auth-user-pass");
            cert |= f[0].equals("cert");
            key |= f[0].equals("key");
        }
        if (ec.host == null) {
            ec.error = true;
            ec.message = "the profile has no remote line";
            return ec;
        }
        if (remoteProto != null)
            ec.proto = remoteProto;
        else if (ec.proto == null)
            ec.proto = "udp";
        ec.autologin = !authUserPass;
        ec.externalPki = !cert && !key;
        return ec;
    }

    public ClientAPI_EvalConfig eval_config(ClientAPI_Config config) {
        this.config = config;
        evaluated = eval_config_static(config);
        return evaluated;
    }

    public ClientAPI_Status provide_creds(ClientAPI_ProvideCreds creds) {
        this.creds = creds;
        return new ClientAPI_Status();
    }

    public static ClientAPI_MergeConfig merge_config_static(String path, boolean followReferences) {
        final ClientAPI_MergeConfig mc = new ClientAPI_MergeConfig();
        final File file = new File(path);
        mc.basename = file.getName();
        if (!mc.basename.toLowerCase().endsWith(".ovpn")) {
            mc.status = "MERGE_OVPN_EXT_FAIL";
            return mc;
        }
        final String content;
        try {
            content = Files.readString(file.toPath());
        } catch (IOException e) {
            mc.status = "MERGE_OVPN_FILE_FAIL";
            mc.errorText = path;
            return mc;
        }
        // references are always followed, as the service asks
        return merge(mc, content, file.getAbsoluteFile().getParentFile());
    }

    public static ClientAPI_MergeConfig merge_config_string_static(String content) {
        return merge(new ClientAPI_MergeConfig(), content, null);
    }

    // Inlines each file that a reference directive names, relative to dir; with no dir, a
    // reference is a failure.
    private static ClientAPI_MergeConfig merge(ClientAPI_MergeConfig mc, String content, File dir) {
        final StringBuilder out = new StringBuilder();
        String block = null;
        try {
            for (String line : content.split("\r?\n")) {
                final String[] f = line.trim().split("\\s+");
                if (block == null && f.length > 1 && REFERENCES.contains(f[0]) && !f[1].equals("[inline]")) {
                    final File ref = new File(f[1]).isAbsolute() ? new File(f[1]) : new File(dir, f[1]);
                    byte[] data = null;
                    try {
                        if (dir != null)
                            data = Files.readAllBytes(ref.toPath());
                    } catch (IOException e) {
                    }
                    if (data == null) {
                        mc.status = "MERGE_REF_FAIL";
                        mc.errorText = "cannot read " + f[1];
                        return mc;
                    }
                    final String text = f[0].equals("pkcs12")
                            ? Base64.getMimeEncoder().encodeToString(data)
                            : new String(data, StandardCharsets.UTF_8).trim();
                    out.append('<').append(f[0]).append(">\n").append(text).append("\n</").append(f[0]).append(">\n");
                    if (f[0].equals("tls-auth") && f.length > 2)
                        out.append("key-direction ").append(f[2]).append('\n');
                    continue;
                }
                if (block == null && line.trim().matches("<[^/].*>"))
                    block = "</" + line.trim().substring(1);
                else if (block != null && line.trim().equals(block))
                    block = null;
                out.append(line).append('\n');
            }
        } catch (RuntimeException e) {
            mc.status = "MERGE_EXCEPTION";
            mc.errorText = String.valueOf(e.getMessage());
            return mc;
        }
        mc.status = "MERGE_SUCCESS";
        mc.profileContent = out.toString();
        return mc;
    }

    // CRV1:<flags>:<state id>:<base64 username>:<challenge text>
    public static boolean parse_dynamic_challenge(String cookie, ClientAPI_DynamicChallenge dc) {
        final String[] parts = cookie == null ? new String[0] : cookie.split(":", 5);
        if (parts.length != 5 || !parts[0].equals("CRV1"))
            return false;
        final List<String> flags = Arrays.asList(parts[1].split(","));
        dc.challenge = parts[4];
        dc.echo = flags.contains("E");
        dc.responseRequired = flags.contains("R");
        return true;
    }

    public ClientAPI_Status connect() {
        final ClientAPI_Status status = new ClientAPI_Status();
        if (evaluated == null || evaluated.error) {
            status.error = true;
            status.message = "no evaluated profile";
            return status;
        }
        final String host = config.serverOverride != null ? config.serverOverride : evaluated.host;
        final String proto = config.protoOverride != null ? config.protoOverride : evaluated.proto;
        final String proxyHost = config.proxyHost != null ? config.proxyHost : evaluated.proxyHost;
        final String proxyPort = config.proxyHost != null ? config.proxyPort : evaluated.proxyPort;
        log(logInfo("Contacting " + host + ":" + evaluated.port + " via " + proto.toUpperCase()));
        if (proxyHost != null)
            log(logInfo("Through HTTP proxy " + (config.proxyUsername != null ? config.proxyUsername + "@" : "")
                    + proxyHost + ":" + proxyPort));
        event(event("CONNECTING", ""));
        final String user = creds != null && creds.username != null ? creds.username + "@" : "";
        event(event("CONNECTED", user + host + ":" + evaluated.port));
        try {
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        event(event("DISCONNECTED", ""));
        return status;
    }

    public void stop() {
        stopped.countDown();
    }

    // this stand-in carries no traffic
    public ClientAPI_TransportStats transport_stats() {
        return new ClientAPI_TransportStats();
    }

    public void event(ClientAPI_Event event) {
    }

    public void log(ClientAPI_LogInfo logInfo) {
    }

    private static ClientAPI_Event event(String name, String info) {
        final ClientAPI_Event ev = new ClientAPI_Event();
        ev.name = name;
        ev.info = info;
        return ev;
    }

    private static ClientAPI_LogInfo logInfo(String text) {
        final ClientAPI_LogInfo li = new ClientAPI_LogInfo();
        li.text = text;
        return li;
    }
}
