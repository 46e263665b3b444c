// Stand-in for the Facebook Audience Network SDK's ad error (obfuscated name "c"): carries nothing.
package com.facebook.ads;

public class c {
}
