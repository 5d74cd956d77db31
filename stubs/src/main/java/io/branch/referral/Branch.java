// Stand-in for the Branch deep-link and attribution SDK, whose served builds need Firebase and
// Crashlytics artifacts that are not served and whose links come from Branch's servers: it keeps
// the user's identity and creates no links.
package io.branch.referral;

public class Branch {

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    private static final Branch instance = new Branch();
    private String identity;

    public static Branch getInstance() {
        return instance;
    }

    public void setIdentity(String userId) {
        identity = userId;
    }

    public void logout() {
        identity = null;
    }
}
