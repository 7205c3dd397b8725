/*
 * Lets the instrumented ContextImpl accept an implicit service intent unless the app's target SDK
 * is LOLLIPOP (21) or later, in which case Robolectric's own refusal still applies.
 */
package com.galnovio.gfan;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric refuses every implicit service intent; the system refuses them only to apps targeting
 * SDK 21 or later. The app targets 8 and starts DownloadService by its action, as the system lets it.
 */
@Implements(className = "android.app.ContextImpl")
public class ImplicitServiceShadow extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        // The target SDK is read from the running application on each call, so a test that changes
        // it changes the outcome.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
