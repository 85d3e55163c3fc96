/* Stand-in for the consent SDK (Google UMP), which cannot be had here: called members only. No form is shown
   and consent is not required, so ads may be requested (the ad stand-ins serve none). */
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        /**
         * The tag is ignored here, whereas the real builder sends it with the request.
         */
        public Builder setTagForUnderAgeOfConsent(boolean tag) { return this; }
        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
