package com.garsadex.ssl;

/**
 * Challenge (radius) step: the gateway's challenge text.
 */
public class ChallengeMessage extends BaseMessage {
    public String challengeMsg;
}
