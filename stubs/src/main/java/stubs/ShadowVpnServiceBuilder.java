package stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the tun device behind VpnService.Builder: it keeps the configuration it is given
 * and establishes a pipe. The VPN app gets the read end (the packets other apps send); the system
 * side, the write end, is what {@link #tun()} gives.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** The last tun established: its configuration and the system side of its pipe. */
    public static final class Tun {
        public final String address;
        public final List<String> routes;
        public final List<String> dnsServers;
        public final List<String> allowedApplications;
        public final ParcelFileDescriptor systemSide;
        final ParcelFileDescriptor appSide;

        Tun(ShadowVpnServiceBuilder builder, ParcelFileDescriptor appSide, ParcelFileDescriptor systemSide) {
            this.address = builder.mAddress;
            this.routes = Collections.unmodifiableList(new ArrayList<>(builder.mRoutes));
            this.dnsServers = Collections.unmodifiableList(new ArrayList<>(builder.mDnsServers));
            this.allowedApplications = Collections.unmodifiableList(new ArrayList<>(builder.mAllowed));
            this.appSide = appSide;
            this.systemSide = systemSide;
        }
    }

    private static volatile Tun sTun;

    @RealObject
    private VpnService.Builder realObject;

    private String mAddress;
    private final List<String> mRoutes = new ArrayList<>();
    private final List<String> mDnsServers = new ArrayList<>();
    private final List<String> mAllowed = new ArrayList<>();

    /** The tun last established, or null. */
    public static Tun tun() {
        return sTun;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        mAddress = address + "/" + prefixLength;
        return realObject;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        mRoutes.add(address + "/" + prefixLength);
        return realObject;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        mDnsServers.add(address);
        return realObject;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return realObject;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return realObject;
    }

    /** As on a device, a package that isn't installed is refused. */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        mAllowed.add(packageName);
        return realObject;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return realObject;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            sTun = new Tun(this, pipe[0], pipe[1]);
            return pipe[0];
        } catch (IOException e) {
            return null;
        }
    }
}
