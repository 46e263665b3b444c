// Stand-in for the Facebook Audience Network SDK's ad error: carries nothing.
package com.facebook.ads;

public class AdError {
}
