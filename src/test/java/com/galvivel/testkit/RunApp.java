package com.galvivel.testkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvivel.stubs.QuoteApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app of this module as a person would (the README's start command, not part of the test run):
 * the quote API stand-in, then the app's launcher in Robolectric, its host here; waits for the quote and
 * prints the title, the menu and the texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void start() throws Exception {
        QuoteApiServer api = QuoteApiServer.start();
        try {
            Activity activity = QuoteAppTest.waitForQuote(QuoteAppTest.launch());
            System.out.println("== " + activity.getTitle());
            Menu menu = shadowOf(activity).getOptionsMenu();
            for (int i = 0; i < menu.size(); i++) {
                System.out.println("[Menü] " + menu.getItem(i).getTitle());
            }
            print(activity.findViewById(android.R.id.content));
        } finally {
            api.stop();
        }
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree, so only what the
        // screen shows gets printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // A view that is not a ViewGroup ends this loop at once, and children are printed
        // depth-first in index order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
