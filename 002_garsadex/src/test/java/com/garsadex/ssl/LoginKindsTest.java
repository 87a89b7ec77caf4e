/*
 * Exercises four ways of signing in besides a plain password: a client certificate, the session of
 * an earlier login, a one-time code and a stored ticket. Each test runs against the stub gateway
 * that LoginFixture starts. A test starts a login through manager and then blocks on nextResult()
 * for "success" or "failed". On failure it compares failedCode or failedMessage. Every test shows
 * a credential being accepted and then the point where the same credential stops working.
 */
package com.garsadex.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsadex.ssl.common.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

import stubs.Gateway;

@RunWith(RobolectricTestRunner.class)
public class LoginKindsTest extends LoginFixture {

    /**
     * Adds two keys to the fixture's accounts for the stub gateway to read: one lets alice sign in
     * with a certificate, and the other makes the gateway issue tickets.
     */
    @Override
    protected Properties accounts() {
        Properties accounts = super.accounts();
        accounts.setProperty("alice.cert", "1");
        accounts.setProperty("gateway.ticket", "1");
        return accounts;
    }

    @Test
    public void certificateLoginNeedsTheCertificatesPassword() throws Exception {
        // Builds alice's certificate, protected by "certpw", in the string form that the
        // certificate login takes.
        String p12 = certificate("alice", "certpw");

        // A wrong certificate password is reported as an invalid certificate, not as a wrong
        // password. The same certificate still signs in on the next attempt.
        manager.startCertificateAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), p12, "wrong");
        assertEquals("failed", nextResult());
        assertEquals(ErrorCode.SF_ERROR_CERTIFICATE_INVALID, failedCode);

        manager.startCertificateAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), p12, "certpw");
        assertEquals("success", nextResult());
        assertEquals(IConstants.VPNStatus.VPNONLINE, manager.queryStatus());
    }

    @Test
    public void sessionLoginTakesTheSessionOfAnEarlierLoginUntilItEnds() throws Exception {
        manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), "alice", "secret");
        assertEquals("success", nextResult());
        String session = manager.getSession();

        manager.startSessionAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), session);
        assertEquals("success", nextResult());
        assertEquals(IConstants.VPNStatus.VPNONLINE, manager.queryStatus());

        // The second session login must fail only because the session has ended. So the test waits
        // until the manager is offline and the gateway has also dropped alice's session, which
        // rules out a race with the logout.
        manager.vpnLogout();
        waitUntil(() -> manager.queryStatus() == IConstants.VPNStatus.VPNOFFLINE && gateway.sessionOf("alice") == null);
        manager.startSessionAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), session);
        assertEquals("failed", nextResult());
        assertEquals(ErrorCode.SF_ERROR_SESSION_INVALID, failedCode);
    }

    @Test
    public void oneTimeCodeSignsInOnce() throws Exception {
        // The code is issued by the gateway and works only once. Reusing it is reported with the
        // same code as a wrong password.
        String code = gateway.issueCode("alice");

        manager.startDingTalkCodeAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), code);
        assertEquals("success", nextResult());

        manager.startDingTalkCodeAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), code);
        assertEquals("failed", nextResult());
        assertEquals(ErrorCode.SF_ERROR_PASSWOR_INVALID, failedCode);
    }

    @Test
    public void ticketOfAnEarlierLoginSignsInUntilTheGatewayRefusesIt() throws Exception {
        // as at the app's start: the ticket store reads this application's preferences
        TicketAuthManager.getInstance().init(app);
        manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), "alice", "secret");
        assertEquals("success", nextResult());
        // A successful password login leaves a ticket that the manager reports as available.
        assertTrue(manager.ticketAuthAvailable(app));
        TicketAuthManager tickets = TicketAuthManager.getInstance();
        // After a clear, saving with false still leaves a ticket that counts as available, as the
        // assertion message says. Saving with true follows before the ticket login.
        tickets.clearTicketInfo();
        tickets.saveTicketInfo(false);
        assertTrue("a ticket kept in memory alone", manager.ticketAuthAvailable(app));
        tickets.saveTicketInfo(true);

        manager.startTicketAuthLogin(app, activity, IConstants.VPNMode.EASYAPP);
        assertEquals("success", nextResult());
        assertEquals(IConstants.VPNStatus.VPNONLINE, manager.queryStatus());

        // The gateway is started afresh on the same port with the same accounts, so gatewayUrl()
        // stays valid. The old ticket is then expected to be refused with AUTH_TICKET_FAILED in
        // the message, and to be reported as no longer available.
        int port = gateway.port();
        gateway.close();
        gateway = Gateway.start(port, accounts());
        manager.startTicketAuthLogin(app, activity, IConstants.VPNMode.EASYAPP);
        assertEquals("failed", nextResult());
        assertTrue(failedMessage.contains(com.garsadex.ssl.common.Values.strings.AUTH_TICKET_FAILED));
        assertFalse(manager.ticketAuthAvailable(app));
    }
}
