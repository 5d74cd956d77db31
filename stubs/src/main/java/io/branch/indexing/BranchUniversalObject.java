// Stand-in for the Branch deep-link and attribution SDK: the content a link points at. Links are
// made by Branch's servers, which cannot be had, so generateShortUrl answers with an error.
package io.branch.indexing;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

public class BranchUniversalObject {

    private String canonicalIdentifier, title, description, imageUrl;
    private final Map<String, String> metadata = new HashMap<>();

    public BranchUniversalObject setCanonicalIdentifier(String id) {
        canonicalIdentifier = id;
        return this;
    }

    public BranchUniversalObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public BranchUniversalObject setContentDescription(String description) {
        this.description = description;
        return this;
    }

    public BranchUniversalObject setContentImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public BranchUniversalObject addContentMetadata(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    public void generateShortUrl(Context context, LinkProperties properties, Branch.BranchLinkCreateListener listener) {
        listener.onLinkCreate(null, new BranchError("No link service"));
    }
}
