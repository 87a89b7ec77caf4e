/*
 * Feeds resource-list XML to ResourceManager and checks what is expected to follow from it. The
 * first test covers the L3VPN routes that IPRcManager derives from a vipall resource. The second
 * checks that parsing a new list drops the all-web resource the previous list held. Both tests
 * work through the same ResourceManager and IPRcManager singletons.
 */
package com.garsadex.ssl.l3vpn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.garsadex.ssl.service.setting.ResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IPRcManagerTest {

    @Test
    public void resourceListGivesTheTunnelRoutesWithoutTheGateway() {
        // Resource 1 (type 2, svc vipall) lists an address range and one host, with a port range
        // for each. Resource 2 is a plain http resource and is not expected among the routes.
        String rcXml = "<Resource><Rcs>"
                + "<Rc id=\"1\" type=\"2\" svc=\"vipall\" host=\"10.1.0.0~10.1.255.255;192.168.5.7\""
                + " port=\"0~65535;80\" attr=\"0\" rc_grp_id=\"1\" enable_disguise=\"0\"/>"
                + "<Rc id=\"2\" type=\"0\" svc=\"http\" host=\"http://172.16.0.1\" port=\"80\" attr=\"0\""
                + " rc_grp_id=\"1\" enable_disguise=\"0\"/>"
                + "</Rcs><RcGroups><Group id=\"1\" name=\"g\"/></RcGroups></Resource>";

        assertTrue(ResourceManager.getInstance().parseRcXml(rcXml));
        assertTrue(ResourceManager.getInstance().containL3vpnRc());

        List<Pair<String, String>> routes = IPRcManager.getInstance()
                .getVpnRoutes(new ArrayList<>(Arrays.asList("10.1.0.5")));

        assertEquals(Arrays.asList(
                Pair.create("1.1.1.1", "1.1.1.1"),
                Pair.create("10.1.0.0", "10.1.0.4"),
                Pair.create("10.1.0.6", "10.1.255.255"),
                Pair.create("192.168.5.7", "192.168.5.7")), routes);
    }

    @Test
    public void aNewResourceListForgetsTheAllWebResourceOfTheOldOne() {
        String rcs = "<Rc id=\"2\" type=\"0\" svc=\"http\" host=\"http://172.16.0.1\" port=\"80\" attr=\"0\""
                + " rc_grp_id=\"1\" enable_disguise=\"0\"/>";
        // Resource id -99 with host "*" is the entry containGlobalWebRc is expected to detect.
        String allWeb = "<Rc id=\"-99\" type=\"0\" svc=\"http\" host=\"*\" port=\"80\" attr=\"0\" authorization=\"1\""
                + " rc_grp_id=\"1\" enable_disguise=\"0\"/>";
        ResourceManager resources = ResourceManager.getInstance();

        assertTrue(resources.parseRcXml(resourceXml(rcs + allWeb)));
        assertTrue(resources.containGlobalWebRc());
        // This second list holds only resource 2, so the flag set by the first parse must not
        // carry over.
        assertTrue(resources.parseRcXml(resourceXml(rcs)));
        assertFalse(resources.containGlobalWebRc());
    }

    private static String resourceXml(String rcs) {
        return "<Resource><Rcs>" + rcs + "</Rcs><RcGroups><Group id=\"1\" name=\"g\"/></RcGroups></Resource>";
    }
}
