/*
 * Replaces SdkSandboxActivityAuthority.isSdkSandboxActivityIntent under Robolectric so that it
 * answers without touching the context. The class is hidden from the public SDK, hence
 * isInAndroidSdk false.
 */
package mr.ultrasound.medsightpad;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host set-up, not project code: under Robolectric at SDK 35 this check gets a null context when
 * LocalActivityManager launches an embedded page. No page of this app is a sandbox activity.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority
{
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
    {
        // False for every intent, so each page launches as a plain activity.
        return false;
    }
}
