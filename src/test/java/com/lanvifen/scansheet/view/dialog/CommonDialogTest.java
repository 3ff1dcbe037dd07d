/*
 * Robolectric tests that build a CommonDialog through its Builder inside a created plain Activity.
 * They click its buttons directly and record in a shared list which ButtonListener callback each
 * click reaches.
 */
package com.lanvifen.scansheet.view.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonDialogTest {

    /**
     * JUnit 4 makes a new test instance for each test method, so every test starts with an empty
     * list.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void eachButtonReachesTheCallbackOfItsSide() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // build(...) takes the two-button listener; the test expects the negative text on the left
        // button and the callbacks to follow that side.
        CommonDialog dialog = new CommonDialog.Builder(activity).setNegativeText("否").setPositiveText("是")
                .build(new CommonDialog.ButtonListener() {
                    @Override
                    public void onNegativeClick(View view, CommonDialog d) {
                        calls.add("negative");
                    }

                    @Override
                    public void onPositiveClick(View view, CommonDialog d) {
                        calls.add("positive");
                    }
                });
        assertEquals("否", dialog.leftButton.getText().toString());
        // Clicking left and then right means the expected order also shows that the two sides are
        // not swapped.
        dialog.leftButton.performClick();
        dialog.rightButton.performClick();
        assertEquals(Arrays.asList("negative", "positive"), calls);
    }

    @Test
    public void singleButtonDialogShowsOnlyTheRightButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // This path uses setButtonText and setListener instead of build(...), and its listener
        // overrides only onRightClick.
        CommonDialog dialog = new CommonDialog.Builder(activity).setMessage("m").setButtonText("知道了")
                .setListener(new CommonDialog.ButtonListener() {
                    @Override
                    public void onRightClick(View view, CommonDialog d) {
                        calls.add("right");
                    }
                });
        // In single-button mode, the test expects the left button to be GONE rather than merely
        // hidden, with the button text on the right.
        assertEquals(View.GONE, dialog.leftButton.getVisibility());
        assertEquals("知道了", dialog.rightButton.getText().toString());
        dialog.rightButton.performClick();
        assertEquals(Arrays.asList("right"), calls);
    }
}
