// Stand-in for the Facebook Audience Network SDK's ad interface: any ad.
package com.facebook.ads;

public interface Ad {
}
