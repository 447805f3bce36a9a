/*
 * Checks the app's Dialog wrapper on a plain Activity. show with a message and two callbacks
 * builds an alert titled with the app name, and each button runs only its own callback. show with
 * one callback leaves the negative button hidden. Clicks go through MainActivityTest.click, which
 * also drains the main looper so that callbacks run before the assertions.
 */
package com.rendatro.sqs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    private Activity activity;
    private Dialog dialog;
    /**
     * Each callback appends a tag here, so one list asserts both which callbacks ran and in what
     * order.
     */
    private final List<String> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new Dialog(activity);
    }

    @Test
    public void showAsksWithYesAndNo() {
        dialog.show("Pay now?", () -> clicks.add("ok"), () -> clicks.add("cancel"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(alert).getTitle());
        assertEquals("Pay now?", shadowOf(alert).getMessage());
        MainActivityTest.click(AlertDialog.BUTTON_POSITIVE);
        // click always targets the latest alert, so a second alert is shown before the negative
        // button is pressed.
        dialog.show("Pay now?", () -> clicks.add("ok"), () -> clicks.add("cancel"));
        MainActivityTest.click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("ok", "cancel"), clicks);
    }

    @Test
    public void showWithoutCancelHasNoNoButton() {
        dialog.show("Saved", () -> clicks.add("ok"));
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        MainActivityTest.click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("ok"), clicks);
    }
}
