package com.brilano.social.facebook;

/**
 * The Facebook adapter's config. The app id is not here: it comes with TortaNix.Config, which the
 * game activity builds from R.string.facebook_app_id before it creates the adapters.
 */
public class ZenSocialSDKAdapterConfigFacebook {
}
