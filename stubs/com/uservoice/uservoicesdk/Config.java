/*
 * Stand-in for UserVoice's com.uservoice.uservoicesdk.Config (the UserVoice SDK is not served here): the
 * support site the contact form belongs to, the topic of the messages and the user traits sent with them.
 */
package com.uservoice.uservoicesdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class Config {

    private final String site;
    private int topicID = -1;
    private final Map<String, String> userTraits = new LinkedHashMap<>();

    public Config(String site) {
        this.site = site;
    }

    public String getSite() {
        return site;
    }

    public void setTopicID(int topicID) {
        this.topicID = topicID;
    }

    public int getTopicID() {
        return topicID;
    }

    public void putUserTrait(String key, String value) {
        userTraits.put(key, value);
    }

    public Map<String, String> getUserTraits() {
        return userTraits;
    }
}
