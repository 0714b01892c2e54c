/*
 * Robolectric tests of how GameActivity handles input: pointer capture, gamepad lookup and rumble,
 * the phone's vibrator, and the gyroscope. Each test calls Host.prepare before Engine.start. It
 * then drives the activity through Robolectric's shadowed system services and checks either what
 * the engine was told, through Engine.calls, or what those services received.
 */
package io.github.pelrovia.starling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.CombinedVibration;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import io.github.pelrovia.host.PadMotors;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class StarlingInputTest {
    @Test public void pointerCaptureLostWhileWantedIsReported() throws Exception {
        Host.prepare();
        GameActivity game = Engine.start();
        // Capture is lost twice, but only the first loss happens while capture is wanted. After
        // capturePointer(false) the second loss is expected to stay silent, so exactly one call is
        // recorded.
        game.capturePointer(true);
        game.onPointerCaptureChanged(false);
        game.capturePointer(false);
        game.onPointerCaptureChanged(false);
        assertEquals(List.of("onPointerCaptureLost"), Engine.calls("onPointerCaptureLost"));
    }

    @Test public void padsAndVibration() throws Exception {
        Host.prepare();
        // Installing PadMotors gives every pad the motors 0 and 1 and records each combined
        // vibration they are asked to play in motors.played.
        PadMotors motors = PadMotors.install();
        GameActivity game = Engine.start();
        shadowOf(game.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder.newBuilder()
            .setId(7).setName("Pad").setVendorId(0x45e).setHasVibrator(true).build());
        assertEquals(0x45e, game.padVendor(7));
        assertEquals("Pad", game.padName(7));
        // Device 8 was never added, so its vendor is expected as 0 and its name as null.
        assertEquals(0, game.padVendor(8));
        assertNull(game.padName(8));
        // Only one vibration is expected from these four calls: motor 0 for 100 ms at amplitude
        // 255, from this first call. The call for the missing pad 8 adds nothing, and neither do
        // the two calls that pass a zero as the first or second value.
        game.vibratePad(7, 100, 300, 0);
        game.vibratePad(8, 100, 300, 0);
        game.vibratePad(7, 0, 300, 300);
        game.vibratePad(7, 100, 0, 0);
        assertEquals(List.of(CombinedVibration.startParallel()
            .addVibrator(0, VibrationEffect.createOneShot(100, 255)).combine()), motors.played);

        Vibrator vibrator = game.getSystemService(VibratorManager.class).getDefaultVibrator();
        // vibrate(40) is expected to run the default vibrator for 40 ms, and vibrate(0) to cancel
        // it.
        game.vibrate(40);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
        game.vibrate(0);
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    @Test public void gyroscopeTurnIsTakenAndCleared() throws Exception {
        Host.prepare();
        GameActivity game = Engine.start();
        // With no gyroscope registered, gyroscope(true) reports false. It turns true once the
        // shadow SensorManager has one.
        assertFalse(game.gyroscope(true));
        SensorManager sensors = game.getSystemService(SensorManager.class);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        assertTrue(game.gyroscope(true));
        // Three samples 5 ms apart, at 1.000 s, 1.005 s and 1.010 s in nanoseconds, all with the
        // rates 2, -4 and 9.
        for (long at : new long[] { 1_000_000_000L, 1_005_000_000L, 1_010_000_000L })
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyroscope).setValues(new float[] { 2, -4, 9 }).setTimestamp(at).build());
        // Two 5 ms intervals at rate 2 give 2 × 0.010 = 0.02, and at rate -4 give -0.04, while the
        // third axis is expected as 0. The second takeGyro returns zeros, so taking a reading also
        // clears the sum.
        assertArrayEquals(new float[] { 0.02f, -0.04f, 0 }, game.takeGyro(), 1e-6f);
        assertArrayEquals(new float[] { 0, 0, 0 }, game.takeGyro(), 0);
    }
}
