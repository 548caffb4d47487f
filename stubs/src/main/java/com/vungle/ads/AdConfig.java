// Stand-in for the Vungle SDK's ad settings (defaults only).
package com.vungle.ads;

public class AdConfig {
}
