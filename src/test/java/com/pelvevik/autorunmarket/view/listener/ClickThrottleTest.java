package com.pelvevik.autorunmarket.view.listener;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ClickThrottle.createWithInterval as the plugin rows (1000 ms) and the proxy row (500 ms) use
 * it: a tap within the interval of the last accepted one (real time) is dropped; createRepeat
 * tells the dropped ones to its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ClickThrottleTest {

    @Test
    public void dropsTapsWithinTheIntervalPerButton() throws Exception {
        // The counters sit in an array because the anonymous listeners cannot change a local int.
        final int[] clicks = {0, 0};
        Button row = new Button(RuntimeEnvironment.getApplication());
        Button toggle = new Button(RuntimeEnvironment.getApplication());
        row.setOnClickListener(ClickThrottle.createWithInterval(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        }, 1000));
        toggle.setOnClickListener(ClickThrottle.createWithInterval(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[1]++;
            }
        }, 500));

        // These three taps come well inside 1000 ms, so only the first is counted.
        row.performClick();
        row.performClick();
        row.performClick();
        assertEquals(1, clicks[0]);
        // each wrapper keeps its own time: the proxy toggle is not held back
        toggle.performClick();
        assertEquals(1, clicks[1]);

        // once the interval has passed the next tap goes through, and the window starts again
        Thread.sleep(1100);
        row.performClick();
        // This tap falls in the new window opened by the tap just before it, so it is dropped.
        row.performClick();
        assertEquals(2, clicks[0]);
    }

    @Test
    public void repeatListenerHearsTheTapsDroppedWithinTheInterval() {
        final List<String> heard = new ArrayList<String>();
        Button button = new Button(RuntimeEnvironment.getApplication());
        button.setOnClickListener(ClickThrottle.createRepeat(new ClickThrottle.RepeatClickListener() {
            @Override
            public void onClick(View v) {
                heard.add("click");
            }

            @Override
            public void onRepeatClick(View v, boolean firstClick) {
                heard.add("repeat " + firstClick);
            }
        }));

        // createRepeat takes no interval here, and three immediate taps fall within its own.
        button.performClick();
        button.performClick();
        button.performClick();
        // Only the first dropped tap reports firstClick as true.
        assertEquals(Arrays.asList("click", "repeat true", "repeat false"), heard);
    }
}
