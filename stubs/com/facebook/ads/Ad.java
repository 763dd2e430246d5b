// Stand-in for the Facebook Audience Network SDK (not served by any registry here): an ad.
package com.facebook.ads;

public interface Ad {
}
