// Stand-in for the Fyber Marketplace SDK's user parameters of a request (none set by the callers).
package com.fyber.inneractive.sdk.external;

public class InneractiveUserConfig {
}
