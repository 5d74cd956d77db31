// Stand-in for the Branch deep-link and attribution SDK: how a shared link is labelled.
package io.branch.referral.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinkProperties {

    private String feature, channel;
    private final Map<String, String> controlParameters = new HashMap<>();
    private final List<String> tags = new ArrayList<>();

    public LinkProperties setFeature(String feature) {
        this.feature = feature;
        return this;
    }

    public LinkProperties setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public LinkProperties addControlParameter(String key, String value) {
        controlParameters.put(key, value);
        return this;
    }

    public LinkProperties addTag(String tag) {
        tags.add(tag);
        return this;
    }
}
