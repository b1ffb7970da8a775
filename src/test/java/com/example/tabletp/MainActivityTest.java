/*
 * Checks that each of MainActivity's seven buttons starts the expected screen, by clicking each in
 * turn and comparing the recorded Intent's class name; the two arrays are paired by index.
 */
package com.example.tabletp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void eachButtonOpensItsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.COLCARD, R.id.CYCLONE, R.id.ONESTOP, R.id.SPEEDWALL, R.id.WHEEL2,
                R.id.TEST, R.id.other};
        Class<?>[] screens = {ColCard.class, Cyclone.class, OneStop.class, SpeedWall.class,
                Wheel2.class, com.example.tabletp.Test.class, Other.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Taking the recorded intent removes it, so each pass sees only its own click's.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }
}
