/*
 * Checks that a policy string with an error code, mask and minimum length yields a prompt whose
 * title comes first, followed by numbered rules that each end in CRLF.
 */
package com.garsadex.ssl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GarsadexAuthTest {

    @Test
    public void passwordPolicyPromptListsTheMaskedRulesUnderTheErrorTitle() {
        // The expected text shows the minimum length of 8 carried into the first rule.
        String prompt = GarsadexAuth.getInstance().getPasswordSafePolicyPrompt(
                "psw_errorCode=2 psw_mask=\"65\" psw_minLen=8");

        assertEquals("当前密码已过期，必须修改密码:\r\n"
                + "1、密码长度不得小于 8\r\n"
                + "2、密码必须包含数字\r\n", prompt);
    }
}
