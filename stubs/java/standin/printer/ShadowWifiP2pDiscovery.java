// Stand-in for Wi-Fi Direct peer discovery, which Robolectric's WifiP2pManager shadow lacks: a shadow that adds it as a no-op (peers arrive by broadcast).
package standin.printer;

import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pDiscovery extends ShadowWifiP2pManager {
    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
    }
}
