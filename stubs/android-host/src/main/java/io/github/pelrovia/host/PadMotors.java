/* Stand-in for the device's input service as far as a gamepad's motors go, which Robolectric's
   does not answer: every pad has two motors, 0 and 1, and each vibration they are asked to play
   is kept in order. */
package io.github.pelrovia.host;

import android.hardware.input.IInputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.CombinedVibration;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

public final class PadMotors {
    public final List<CombinedVibration> played = new ArrayList<>();

    /** Puts new motors in the input service the app's InputDevices reach. */
    public static PadMotors install() {
        PadMotors motors = new PadMotors();
        InputManagerGlobal.createTestSession(ReflectionHelpers.createDelegatingProxy(IInputManager.class, motors));
        return motors;
    }

    public int[] getVibratorIds(int device) { return new int[] { 0, 1 }; }

    public void vibrateCombined(int device, CombinedVibration vibration, IBinder token) {
        played.add(vibration);
    }
}
