/* Stand-in for the consent SDK (Google UMP), which cannot be had here: called members only. No form is shown
   and consent is not required, so ads may be requested (the ad stand-ins serve none). */
package com.google.android.ump;

public class ConsentRequestParameters {
    private final boolean tagForUnderAgeOfConsent;

    ConsentRequestParameters(boolean tag) { tagForUnderAgeOfConsent = tag; }
    public boolean isTagForUnderAgeOfConsent() { return tagForUnderAgeOfConsent; }

    public static class Builder {
        private boolean tag;
        public Builder setTagForUnderAgeOfConsent(boolean tag) { this.tag = tag; return this; }
        public ConsentRequestParameters build() { return new ConsentRequestParameters(tag); }
    }
}
