/*
 * Stand-in for UserVoice's com.uservoice.uservoicesdk.Config (the UserVoice SDK is not served here): the
 * support site the contact form belongs to.
 */
package com.uservoice.uservoicesdk;

public class Config {

    private final String site;

    public Config(String site) {
        this.site = site;
    }

    public String getSite() {
        return site;
    }
}
