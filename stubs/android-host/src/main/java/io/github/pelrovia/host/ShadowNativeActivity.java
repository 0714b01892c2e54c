/* Stand-in for the device's NativeActivity, as a Robolectric shadow: its onCreate, which needs
   Android's own class loader and starts the engine's thread, runs only Activity's onCreate here. */
package io.github.pelrovia.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity real;

    @Implementation protected void onCreate(Bundle state) {
        reflector(Base.class, real).onCreate(state);
    }

    @ForType(Activity.class)
    interface Base {
        @Direct void onCreate(Bundle state);
    }
}
