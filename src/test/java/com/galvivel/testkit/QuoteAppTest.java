/*
 * Robolectric tests that drive whichever app manifest is loaded, naming its screens by class name
 * built from the package name rather than by compiled references. Each test starts QuoteApiServer
 * before and stops it after, and expected values come from its zitate.json resource through
 * quotes() and quote(). Screens are built with Robolectric.buildActivity, and since Volley answers
 * arrive later, checks wait with Loopers.idleUntil on a condition up to TIMEOUT_MS. Views and menu
 * items are looked up by resource name through getIdentifier, so no app's R class is needed.
 */
package com.galvivel.testkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActivityChooserModel;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.galvivel.stubs.QuoteApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The jobs of one app, run once in each app module: the app under test is the one whose manifest
 * Robolectric loaded, and its classes are found by its package, as the apps do with getPackageURL().
 * The quote API is the stand-in in stubs/, its data the stand-in's zitate.json.
 */
@RunWith(RobolectricTestRunner.class)
public class QuoteAppTest {

    /**
     * Upper bound, 10 seconds, for every idleUntil wait.
     */
    private static final long TIMEOUT_MS = 10_000;
    private QuoteApiServer api;

    /** Started in each test, where the sandbox's TLS provider is in place. */
    @Before
    public void startApi() throws Exception {
        api = QuoteApiServer.start();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    @Test
    public void launchShowsRandomQuoteWithMenu() throws Exception {
        Activity activity = launch();
        assertEquals(pkg() + ".ZufallZitatActivity", activity.getClass().getName());
        // The dialog the launch screen opened while its quote loads.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Lade Weisheit...", shadowOf(dialog).getMessage().toString());
        assertEquals("Zitat", activity.getTitle().toString());
        Menu menu = shadowOf(activity).getOptionsMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        // Compared as a list, so menu order counts too.
        assertEquals(List.of("Teilen", "Kategorien", "Autoren", "Beenden"), titles);

        waitForQuote(activity);
        assertFalse(dialog.isShowing());
        // The quote is random, so the shown objectid selects which JSON entry to compare with.
        JSONObject quote = quote("objectId", text(activity, "objectid"));
        assertEquals(quote.getString("zitat"), text(activity, "zitat"));
        assertEquals("Autor: " + quote.getString("autoren_text"), text(activity, "autoren_text"));
        assertEquals("Kategorie: " + quote.getString("kategorie_text"), text(activity, "kategorie_text"));
        assertEquals(quote.getString("autor_id"), text(activity, "autoren_id"));
        assertEquals(quote.getString("kategorie_id"), text(activity, "kategorie_id"));
        assertEquals(quote.getString("autoren_beschreibung"), text(activity, "autoren_beschreibung"));
        assertEquals(quote.getString("kategorie_beschreibung"), text(activity, "kategorie_beschreibung"));
        assertLink(activity, "autoren_imagequelle", quote.getString("autoren_imagequelle"));
        // An empty wiki link gives no href to match, so the check is made only when one exists.
        if (!quote.getString("autoren_wikilink").isEmpty()) {
            assertLink(activity, "autoren_moreinfo", quote.getString("autoren_wikilink"));
        }
        // Images arrive asynchronously; the test waits until both image views hold a drawable.
        Loopers.idleUntil(() -> ((ImageView) view(activity, "autoren_imagepic")).getDrawable() != null
                && ((ImageView) view(activity, "kategorie_image")).getDrawable() != null, TIMEOUT_MS);
    }

    @Test
    public void beendenFinishes() {
        Activity activity = launch();
        // clickMenuItem returns true only if the item was found and handled.
        assertTrue(shadowOf(activity).clickMenuItem(id("action_quit")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nextButtonOpensNewRandomQuote() {
        Activity activity = waitForQuote(launch());
        // Clicks the first Button found depth-first under the content root.
        button(activity.findViewById(android.R.id.content)).performClick();
        // getNextStartedActivity only returns the intent; open builds that screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(pkg() + ".ZufallZitatActivity", next.getComponent().getClassName());
        Activity nextActivity = open(next);
        assertEquals("Weisheit: Zufall", nextActivity.getTitle().toString());
        waitForQuote(nextActivity);
    }

    @Test
    public void chosenQuoteShowsThatQuote() throws Exception {
        // The second entry of the JSON data.
        JSONObject quote = quotes().getJSONObject(1);
        Activity activity = open(zitatIntent(quote.getString("objectId"), "Gewählt"));
        assertEquals("Weisheit: Gewählt", activity.getTitle().toString());
        waitForQuote(activity);
        assertEquals(quote.getString("objectId"), text(activity, "objectid"));
        assertEquals(quote.getString("zitat"), text(activity, "zitat"));
    }

    @Test
    public void shareHoldsShownQuoteAndAuthor() throws Exception {
        Activity activity = waitForQuote(launch());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(id("menu_item_share")).getActionProvider() instanceof ShareActionProvider);
        // The share intent is read back from the chooser model behind the provider's default
        // history file.
        Intent share = ActivityChooserModel.get(activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME)
                .getIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        JSONObject quote = quote("objectId", text(activity, "objectid"));
        assertEquals(quote.getString("zitat") + " Von " + quote.getString("autoren_text"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void authorInfoHidesOnlyWithoutWikiLink() throws Exception {
        // Passes an author id as objectID, as the author list does, using the first quote whose
        // wiki link is empty.
        Activity withoutLink = waitForQuote(open(zitatIntent(quote("autoren_wikilink", "").getString("autor_id"), "Autor")));
        assertEquals(View.GONE, view(withoutLink, "autoren_infoview").getVisibility());

        // The first quote by the author of the JSON's first entry; the next line requires that
        // author to have a wiki link.
        JSONObject linked = quote("autor_id", quotes().getJSONObject(0).getString("autor_id"));
        assertFalse(linked.getString("autoren_wikilink").isEmpty());
        Activity withLink = waitForQuote(open(zitatIntent(linked.getString("autor_id"), "Autor")));
        assertEquals(View.VISIBLE, view(withLink, "autoren_infoview").getVisibility());
    }

    @Test
    public void unknownIdClosesDialogAndKeepsScreen() {
        // An id the data does not hold: the dialog must close, the screen stay open and the quote
        // text stay empty.
        Activity activity = open(zitatIntent("gibt-es-nicht", "Fehler"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        Loopers.idleUntil(() -> !dialog.isShowing(), TIMEOUT_MS);
        assertFalse(activity.isFinishing());
        assertEquals("", text(activity, "zitat"));
    }

    @Test
    public void kategorienListsCategoriesAndOpensQuoteOfOne() throws Exception {
        // Arguments: menu item id, list title, JSON id and text keys, and the prefix the quote
        // screen shows before the name.
        pickFromMenuList("action_kategorie", "Kategorien", "kategorie_id", "kategorie_text", "Kategorie: ");
    }

    @Test
    public void autorenListsAuthorsAndOpensQuoteOfOne() throws Exception {
        pickFromMenuList("action_autoren", "Autoren", "autor_id", "autoren_text", "Autor: ");
    }

    /** Menu item -> list of the stand-in's entries; the last one picked -> a quote of it. */
    private static void pickFromMenuList(String menuId, String title, String idField, String textField,
            String shownPrefix) throws Exception {
        Activity quoteScreen = launch();
        assertTrue(shadowOf(quoteScreen).clickMenuItem(id(menuId)));
        ListActivity list = (ListActivity) open(shadowOf(quoteScreen).getNextStartedActivity());
        assertEquals(title, list.getTitle().toString());

        // LinkedHashSet drops repeated names but keeps first-seen order, e.g. texts A, B, A give
        // [A, B], which is what the list must show.
        Set<String> expected = new LinkedHashSet<>();
        JSONArray quotes = quotes();
        for (int i = 0; i < quotes.length(); i++) {
            expected.add(quotes.getJSONObject(i).getString(textField));
        }
        ListView listView = list.getListView();
        // Waits for the response to fill the list to the expected size.
        Loopers.idleUntil(() -> listView.getCount() == expected.size(), TIMEOUT_MS);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < listView.getCount(); i++) {
            shown.add((String) listView.getItemAtPosition(i));
        }
        assertEquals(new ArrayList<>(expected), shown);

        // Picks the last entry shown.
        int last = shown.size() - 1;
        String name = shown.get(last);
        listView.performItemClick(null, last, last);
        Intent picked = shadowOf(list).getNextStartedActivity();
        // The id sent must be that of the first quote carrying the picked name.
        assertEquals(quote(textField, name).getString(idField), picked.getStringExtra("objectID"));
        Activity quote = waitForQuote(open(picked));
        // The picked name was passed as titel and appears after the "Weisheit: " prefix.
        assertEquals("Weisheit: " + name, quote.getTitle().toString());
        assertEquals(shownPrefix + name, text(quote, textField));
    }

    // --- how the host (Android, here Robolectric) starts the app's screens

    static String pkg() {
        // Package of the app whose manifest Robolectric loaded.
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent from that manifest names the first screen.
        return open(app.getPackageManager().getLaunchIntentForPackage(pkg()));
    }

    static Activity open(Intent intent) {
        try {
            // Loaded by name so one test class serves every app package.
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the screen through create, start and resume, so onCreate has already
            // queued its request.
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A missing screen class fails the test.
            throw new AssertionError(e);
        }
    }

    static Activity waitForQuote(Activity activity) {
        // An empty zitat view means the quote has not arrived yet.
        Loopers.idleUntil(() -> !text(activity, "zitat").isEmpty(), TIMEOUT_MS);
        return activity;
    }

    private static Intent zitatIntent(String objectId, String titel) {
        // Carries the same extras KategorieActivity sends: objectID and titel.
        Intent intent = new Intent().setClassName(pkg(), pkg() + ".ZitatActivity");
        return intent.putExtra("objectID", objectId).putExtra("titel", titel);
    }

    private static int id(String name) {
        // getIdentifier returns 0 when no id of that name exists.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", pkg());
    }

    private static View view(Activity activity, String name) {
        return activity.findViewById(id(name));
    }

    static String text(Activity activity, String name) {
        return ((TextView) view(activity, name)).getText().toString();
    }

    /**
     * Depth-first search returning the first Button, or null when the tree has none.
     */
    private static Button button(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        // The instanceof check in the condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void assertLink(Activity activity, String name, String html) {
        TextView view = (TextView) view(activity, name);
        // Casting to Spanned requires the text to carry spans, as text built from HTML does.
        URLSpan[] links = ((Spanned) view.getText()).getSpans(0, view.getText().length(), URLSpan.class);
        assertEquals(1, links.length);
        // Only checks that the HTML contains href="URL" for the single link's URL.
        assertTrue(html.contains("href=\"" + links[0].getURL() + "\""));
        // A movement method must be set for the link to react to taps.
        assertNotNull(view.getMovementMethod());
    }

    // --- the stand-in's data

    private static JSONArray quotes() throws Exception {
        // Read again on each call, from the package of QuoteApiServer.
        try (InputStream in = QuoteApiServer.class.getResourceAsStream("zitate.json")) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The first quote whose field has that value. */
    private static JSONObject quote(String field, String value) throws Exception {
        JSONArray quotes = quotes();
        for (int i = 0; i < quotes.length(); i++) {
            if (quotes.getJSONObject(i).getString(field).equals(value)) {
                return quotes.getJSONObject(i);
            }
        }
        // No match fails the test rather than returning null.
        throw new AssertionError("no quote with " + field + " = " + value);
    }
}
