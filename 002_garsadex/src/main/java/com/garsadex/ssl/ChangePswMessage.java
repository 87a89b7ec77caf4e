package com.garsadex.ssl;

/**
 * Renew-password step: the gateway's password policy.
 */
public class ChangePswMessage extends BaseMessage {
    public String policyMsg;
}
