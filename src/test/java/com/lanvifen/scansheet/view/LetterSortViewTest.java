/*
 * Robolectric test that lays a LetterSortView out at a fixed size, feeds it synthetic touches
 * along its height, and checks which letters reach the listener and the indicator TextView.
 */
package com.lanvifen.scansheet.view;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LetterSortViewTest {

    @Test
    public void touchPicksTheLetterUnderTheFingerOncePerLetter() {
        LetterSortView view = new LetterSortView(RuntimeEnvironment.getApplication());
        TextView indicator = new TextView(RuntimeEnvironment.getApplication());
        final List<String> got = new ArrayList<>();
        view.setLetters(new String[]{"A", "B", "C", "D"});
        view.setTextView(indicator);
        view.setOnTouchingLetterChangedListener(new LetterSortView.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                got.add(s);
            }
        });
        view.layout(0, 0, 20, 400); // 4 letters, 100px each

        // 250 / 100 gives index 2, so the letter is C and the indicator must show it.
        touch(view, MotionEvent.ACTION_DOWN, 250);
        assertEquals("C", indicator.getText().toString());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // 290 is still in C's band (200 to 299), so no second C is expected; 399 is the last pixel
        // of D's band.
        touch(view, MotionEvent.ACTION_MOVE, 290);
        touch(view, MotionEvent.ACTION_MOVE, 399);
        touch(view, MotionEvent.ACTION_MOVE, 450); // below the bar: no letter
        touch(view, MotionEvent.ACTION_UP, 450);

        // The expected list has no repeated C and nothing for 450, which lies past the 400px
        // height.
        assertEquals(Arrays.asList("C", "D"), got);
        assertEquals(View.INVISIBLE, indicator.getVisibility());
    }

    private static void touch(View view, int action, float y) {
        // x 10 lies inside the 20px width; the down time, event time and meta state are all 0.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
