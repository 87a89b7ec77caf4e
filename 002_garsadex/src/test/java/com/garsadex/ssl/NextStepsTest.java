/*
 * Covers the follow-up steps a gateway can ask for after the first credential, and changing the
 * password while online. The steps are an SMS code, a challenge reply, a token, a picture code,
 * password renewal, and a password or certificate as the second factor. Each account added in
 * accounts() lists its steps by number. nextResult() then yields "process:N" for a pending step,
 * with the details in processMessage. The test answers each step with the matching do...Auth call
 * until "success" or "failed" arrives. The class registers itself as the RandCodeListener so that
 * it can collect the picture codes it is shown.
 */
package com.garsadex.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;

import com.garsadex.ssl.common.ErrorCode;
import com.garsadex.ssl.common.Values;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class NextStepsTest extends LoginFixture implements RandCodeListener {
    /**
     * Holds each picture code in the order it was shown; tests poll its size to know a new one
     * arrived.
     */
    private final List<Drawable> randCodes = new ArrayList<>();

    /**
     * A steps value lists the steps in order. For example, carol's "6,7" gives process:6 with the
     * challenge text, and after the reply gives process:7 for the token. frank's policy string is
     * passed through unchanged to the step 18 message.
     */
    @Override
    protected Properties accounts() {
        Properties accounts = super.accounts();
        accounts.setProperty("bob.password", "pw");
        accounts.setProperty("bob.steps", "2");
        accounts.setProperty("bob.phone", "13800000000");
        accounts.setProperty("carol.password", "pw");
        accounts.setProperty("carol.steps", "6,7");
        accounts.setProperty("carol.challenge", "What is six times seven?");
        accounts.setProperty("carol.reply", "42");
        accounts.setProperty("carol.token", "654321");
        accounts.setProperty("erin.password", "pw");
        accounts.setProperty("erin.randcode", "1");
        accounts.setProperty("frank.password", "pw");
        accounts.setProperty("frank.steps", "18,20");
        accounts.setProperty("frank.policy", "psw_mask=1 psw_minLen=8");
        accounts.setProperty("ivy.cert", "1");
        accounts.setProperty("ivy.password", "pw");
        accounts.setProperty("ivy.steps", "1,0");
        return accounts;
    }

    @Override
    public void onShowRandCode(Drawable drawable) {
        randCodes.add(drawable);
    }

    private void passwordLogin(String user, String password) throws Exception {
        manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), user, password);
    }

    @Test
    public void smsStepTakesTheCodeSentToThePhone() throws Exception {
        // Step 2 reports the account's phone number and a count-down of 60.
        passwordLogin("bob", "pw");
        assertEquals("process:2", nextResult());
        SmsMessage sms = (SmsMessage) processMessage;
        assertEquals("13800000000", sms.phoneNum);
        assertEquals(60, sms.countDown);
        String first = gateway.smsCode("bob");

        // Reacquiring sends to the same phone and must change the gateway's code. The first code
        // is then refused with SF_ERROR_SMS_PASSWORD_INVALID and its Chinese message, and only the
        // latest code succeeds.
        assertEquals("13800000000", manager.reacquireSmsCode().phoneNum);
        assertNotEquals(first, gateway.smsCode("bob"));

        manager.doSMSAuth(first);
        assertEquals("failed", nextResult());
        assertEquals(ErrorCode.SF_ERROR_SMS_PASSWORD_INVALID, failedCode);
        assertEquals("短信验证码错误", failedMessage);

        manager.doSMSAuth(gateway.smsCode("bob"));
        assertEquals("success", nextResult());
    }

    @Test
    public void challengeThenTokenSteps() throws Exception {
        passwordLogin("carol", "pw");
        assertEquals("process:6", nextResult());
        assertEquals("What is six times seven?", ((ChallengeMessage) processMessage).challengeMsg);

        manager.doRadiusAuth("42");
        assertEquals("process:7", nextResult());
        manager.doTokenAuth("654321");
        assertEquals("success", nextResult());
    }

    @Test
    public void pictureCodeIsShownAndTaken() throws Exception {
        // The listener is set before the login so the first picture, sent after process:22, is
        // caught.
        manager.setRandCodeListener(this);
        passwordLogin("erin", "pw");
        assertEquals("process:22", nextResult());
        waitUntil(() -> randCodes.size() == 1);
        assertNotNull(randCodes.get(0));

        manager.reacquireRandCode();
        waitUntil(() -> randCodes.size() == 2);
        // The answer is the picture code the gateway currently holds for erin, which is the one
        // issued by the reacquire.
        manager.doRandCodeAuth(gateway.randCode("erin"));
        assertEquals("success", nextResult());
    }

    @Test
    public void expiredPasswordIsRenewedInBothForms() throws Exception {
        passwordLogin("frank", "pw");
        assertEquals("process:18", nextResult());
        assertEquals("psw_mask=1 psw_minLen=8", ((ChangePswMessage) processMessage).policyMsg);

        // A one-argument renewal that repeats the old password fails as same-as-old. A different
        // password moves on to step 20, which takes the two-argument form. The gateway then stores
        // the second argument, "renewed2", as frank's password.
        manager.doRenewPasswordAuth("pw");
        assertEquals("failed", nextResult());
        assertEquals(ErrorCode.SF_ERROR_NEW_PASSWORD_SAME_AS_OLD, failedCode);

        manager.doRenewPasswordAuth("renewed1");
        assertEquals("process:20", nextResult());
        manager.doRenewPasswordAuth("renewed1", "renewed2");
        assertEquals("success", nextResult());
        assertEquals("renewed2", gateway.password("frank"));
    }

    @Test
    public void passwordAndCertificateAsSecondFactors() throws Exception {
        // ivy's steps "1,0" make the certificate login ask for a password (step 1). The password
        // then asks for the certificate again (step 0) before success.
        String p12 = certificate("ivy", "certpw");
        manager.startCertificateAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), p12, "certpw");
        assertEquals("process:1", nextResult());

        manager.doPasswordAuth("ivy", "pw");
        assertEquals("process:0", nextResult());
        manager.doCertificateAuth(p12, "certpw");
        assertEquals("success", nextResult());
    }

    @Test
    public void changePasswordWhileOnline() throws Exception {
        // Before any login, changePassword returns CHANGE_PASSWORD_ILLEGAL.
        assertEquals(Values.strings.CHANGE_PASSWORD_ILLEGAL, manager.changePassword("secret", "next").resultStr);

        passwordLogin("alice", "secret");
        assertEquals("success", nextResult());
        // Once online, each of these fails: a null old password, a new password equal to the old
        // one, and a wrong old password. Only the correct old password with a different new one
        // succeeds and changes the gateway's copy.
        assertEquals(Values.strings.CHANGE_PASSWORD_VALUE_EMPTY, manager.changePassword(null, "next").resultStr);
        assertEquals(Values.strings.CHANGE_PASSWORD_NEW_PASSWORD_SAME_AS_OLD,
                manager.changePassword("secret", "secret").resultStr);
        assertFalse(manager.changePassword("wrong", "next").isSuccess());

        assertTrue(manager.changePassword("secret", "next").isSuccess());
        assertEquals("next", gateway.password("alice"));
    }
}
