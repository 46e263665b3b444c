// Stand-in for the MoPub SDK's error codes: the two a failed banner load may report here.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL, NETWORK_FAILURE
}
