// Stand-in for the Facebook Audience Network SDK's ad interface (obfuscated name "a"): any ad.
package com.facebook.ads;

public interface a {
}
