/*
 * List of profiles, filled from the app's assets or from the files dir. load lists one location
 * and skips names that are not .ovpn files. It has the core evaluate each remaining file and adds
 * only those that evaluate without error. It marks a profile bundled when the location is
 * "bundled". getProfileByName matches the name exactly, case included.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;

import cloud.elvilio.vpn.service.OpenVPNService;

import net.openvpn.ovpn3.ClientAPI_Config;
import net.openvpn.ovpn3.ClientAPI_EvalConfig;
import net.openvpn.ovpn3.ClientAPI_OpenVPNClient;

public class ProfileList extends ArrayList<Profile> {
    public final OpenVPNService service;

    public ProfileList(OpenVPNService service) {
        this.service = service;
    }

    // adds each .ovpn file of the location that evaluates without error
    public static void load(ProfileList list, String location) throws IOException {
        final OpenVPNService service = list.service;
        final boolean bundled = location.equals("bundled");
        // Any location other than "bundled" lists the files dir.
        final String[] files = bundled ? service.getResources().getAssets().list("") : service.getFilesDir().list();
        for (String fn : files) {
            if (!ProfileUtil.isValidFilename(fn))
                continue;
            final ClientAPI_Config cc = new ClientAPI_Config();
            cc.setContent(service.readProfile(location, fn));
            final ClientAPI_EvalConfig ec = ClientAPI_OpenVPNClient.eval_config_static(cc);
            // Files the core rejects are skipped silently rather than failing the whole load.
            if (!ec.getError())
                list.add(new Profile(service, location, fn, bundled, ec));
        }
    }

    public Profile getProfileByName(String name) {
        for (Profile profile : this)
            if (profile.name.equals(name))
                return profile;
        // Returns the first profile with that name, or null when none matches.
        return null;
    }
}
