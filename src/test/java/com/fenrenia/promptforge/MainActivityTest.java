/*
 * Drives MainActivity under Robolectric through its visible controls and checks the screen,
 * toasts, clipboard, started intents, stored preferences and the activity's library and draft
 * fields. Each test starts from a freshly set-up activity made in start(). Views are found by
 * their text or hint and clicked, and every tap idles the main looper so posted work such as
 * dialogs and toasts has run before the next assertion. Dialog helpers act on the latest alert
 * dialog, and file picking answers the activity's pending result request with a temp file's URI.
 * Generated text is rebuilt with Rules.generate and RulesTest.pick rather than held as fixed
 * strings.
 */
package com.fenrenia.promptforge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives MainActivity as a user does: one test for each thing the user does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Hint of the composer's draft field; while the field is empty, the hint is what locates it.
     */
    static final String DRAFT_HINT = "Write your own prompt or generate one in Build.";
    ActivityController<MainActivity> controller;
    MainActivity a;

    /**
     * setup() takes the activity through create, start and resume; restartRestoresState calls this
     * again after destroying the first activity, so state that survives must come from storage.
     */
    @Before public void start() { controller = Robolectric.buildActivity(MainActivity.class).setup(); a = controller.get(); }

    /** Every view of the given type under root, top to bottom. */
    static <T> List<T> all(View root, Class<T> type, List<T> out) {
        // Depth-first and pre-order, so a parent comes before its children and siblings keep
        // layout order; the nth match used by tap therefore counts from the top of the screen.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), type, out);
        return out;
    }
    static List<TextView> texts(View root, String text) {
        List<TextView> found = new ArrayList<>();
        // A view matches on its text or on its hint, so empty input fields can be found by their
        // hint and filled fields still match the same hint.
        for (TextView v : all(root, TextView.class, new ArrayList<>())) if (text.equals(v.getText().toString()) || text.equals(String.valueOf(v.getHint()))) found.add(v);
        return found;
    }
    View screen() { return a.getWindow().getDecorView(); }
    AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    void tap(String text) { tap(screen(), text, 0); }
    /**
     * Idling after the click lets dialogs, toasts and list rebuilds posted by the handler finish
     * before the caller looks at them.
     */
    static void tap(View root, String text, int nth) { texts(root, text).get(nth).performClick(); idle(); }
    /**
     * Sets the text directly without a click, so only listeners on text changes react;
     * editsAreKeptAtOnce relies on those listeners saving each value straight away.
     */
    void type(String hint, String value) { ((EditText) texts(screen(), hint).get(0)).setText(value); }
    void confirm() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle(); }
    /** Fills the open save dialog (name, collection, text) where a value is given, and presses Save. */
    void fillSave(String name, String collection, String text) {
        // Field order is name, collection, text. A null argument leaves that field as the dialog
        // filled it; saved() passes null text, so the text field keeps the composer's draft, as
        // exportWritesPack confirms by reading "one" back.
        List<EditText> f = all(dialog().getWindow().getDecorView(), EditText.class, new ArrayList<>());
        if (name != null) f.get(0).setText(name); if (collection != null) f.get(1).setText(collection); if (text != null) f.get(2).setText(text);
        confirm();
    }
    /**
     * Saves through the user path: writes the draft in Compose, opens the save dialog, names it
     * and confirms. It leaves the Compose page showing.
     */
    void saved(String title, String collection, String text) { tap("Compose"); type(DRAFT_HINT, text); tap("Save prompt"); fillSave(title, collection, null); }
    String toast() { return ShadowToast.getTextOfLatestToast(); }
    String clip() { return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString(); }
    String draftField() { return ((EditText) texts(screen(), DRAFT_HINT).get(0)).getText().toString(); }
    List<CheckBox> rules() { return all(screen(), CheckBox.class, new ArrayList<>()); }
    /**
     * One character per checkbox in screen order, '1' for ticked. The rule boxes are the only
     * checkboxes, so index i is rule row i; the default "11000000010000100000010000" has rows 0,
     * 1, 9, 14 and 21 ticked, the same rows testsPageCopySaveOpen passes to pick.
     */
    String ticked() { StringBuilder s = new StringBuilder(); for (CheckBox c : rules()) s.append(c.isChecked() ? '1' : '0'); return s.toString(); }
    /**
     * Takes the intent the activity last started for a result (the file chooser from Export or
     * Import) and answers it with RESULT_OK and the given file's URI, as a picker would.
     */
    void pickFile(File file) { Intent asked = shadowOf(a).getNextStartedActivityForResult().intent; shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file))); idle(); }
    /**
     * Writes the JSON as UTF-8 to a temp file removed when the JVM exits; pack("") gives an empty
     * target for export.
     */
    File pack(String json) throws Exception { File f = File.createTempFile("pack", ".json"); f.deleteOnExit(); Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8)); return f; }

    @Test public void startShowsBuildPageWithDefaultRules() {
        assertEquals("Prompt Forge", a.getTitle().toString());
        assertEquals(1, texts(screen(), "FENRENIA  /  PROMPT FORGE").size());
        for (String tab : new String[]{"Build", "Compose", "Library", "Tests"}) assertEquals(1, texts(screen(), tab).size());
        assertEquals(1, texts(screen(), "Correct the habit").size());
        List<CheckBox> rules = rules(); assertEquals(26, rules.size());
        for (int i = 0; i < 26; i++) assertEquals(Rules.ITEMS[i][1], rules.get(i).getText().toString());
        // Defaults: rows 0, 1, 9, 14 and 21 ticked.
        assertEquals("11000000010000100000010000", ticked());
    }

    @Test public void restartRestoresState() {
        type("Developer, researcher, assistant...", "Reviewer"); type("Allowed tasks, paths, permissions and boundaries", "docs/ only");
        // Each rule tap toggles its box: the result below differs from the default by row 2 turned
        // on and row 9 turned off.
        tap("Advisory"); tap("Duplicate components"); tap("Scope creep");
        saved("Kept", "Mine", "draft text");
        // Tears the first activity down fully; start() then builds a new one, which can only show
        // these values if they were stored.
        controller.pause().stop().destroy();
        start();
        assertEquals(1, texts(screen(), "Reviewer").size()); assertEquals(1, texts(screen(), "docs/ only").size());
        assertTrue(((RadioButton) texts(screen(), "Advisory").get(0)).isChecked());
        assertEquals("11100000000000100000010000", ticked());
        tap("Compose"); assertEquals("draft text", draftField());
        tap("Library"); assertEquals(1, texts(screen(), "Kept").size());
    }

    @Test public void editsAreKeptAtOnce() {
        SharedPreferences p = a.getSharedPreferences("forge", Context.MODE_PRIVATE);
        type("Developer, researcher, assistant...", "Tester"); assertEquals("Tester", p.getString("role", null));
        type("Allowed tasks, paths, permissions and boundaries", "src/"); assertEquals("src/", p.getString("scope", null));
        tap("Balanced"); assertEquals("Balanced", p.getString("mode", null));
        // Row 0 is "Merging unrelated projects", so tapping it clears the first character of the
        // default selection.
        tap("Merging unrelated projects"); assertEquals("01000000010000100000010000", p.getString("selection", null));
        tap("Select all"); assertEquals("11111111111111111111111111", p.getString("selection", null)); assertEquals("11111111111111111111111111", ticked());
        tap("Clear"); assertEquals("00000000000000000000000000", p.getString("selection", null)); assertEquals("00000000000000000000000000", ticked());
    }

    @Test public void generateOpensComposerWithPrompt() {
        type("Developer, researcher, assistant...", "Builder"); type("Allowed tasks, paths, permissions and boundaries", "app/");
        // Clear unticks everything, so only the two tapped rows, 1 and 11, are selected.
        tap("Balanced"); tap("Clear"); tap("Unrequested redesign"); tap("Secret exposure");
        tap("Generate operating prompt");
        assertEquals(Rules.generate("Builder", "app/", "Balanced", RulesTest.pick(1, 11), false), draftField());
    }

    @Test public void copyAndShareDraft() {
        // Whitespace-only text counts as empty for both Copy and Share, and the refused Share
        // starts no activity.
        tap("Compose"); type(DRAFT_HINT, "  ");
        tap("Copy"); assertEquals("Nothing to copy", toast());
        tap("Share"); assertEquals("Nothing to share", toast()); assertNull(shadowOf(a).getNextStartedActivity());
        type(DRAFT_HINT, "Do the task.");
        tap("Copy"); assertEquals("Do the task.", clip()); assertEquals("Copied", toast());
        // Share wraps a plain-text ACTION_SEND in a chooser titled "Share prompt"; the checks read
        // the inner intent from EXTRA_INTENT.
        tap("Share"); Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction()); assertEquals("Share prompt", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType()); assertEquals("Do the task.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void savePromptNeedsNameAndText() throws Exception {
        tap("Compose"); type(DRAFT_HINT, "Body");
        // The text field is left as filled from the draft, so only the blank name fails here; the
        // dialog must stay open after the error toast.
        tap("Save prompt"); fillSave(" ", null, null);
        assertEquals("Name and prompt are required", toast()); assertTrue(dialog().isShowing());
        fillSave("Name", null, "   ");
        assertEquals("Name and prompt are required", toast()); assertTrue(dialog().isShowing());
        // Name and collection are trimmed, but the text keeps its trailing space, as the stored
        // "Body " shows.
        fillSave(" Name ", " Team ", "Body ");
        assertFalse(dialog().isShowing()); assertEquals("Saved locally", toast());
        assertEquals(1, a.library.length());
        JSONObject o = a.library.getJSONObject(0);
        assertEquals("Name", o.getString("title")); assertEquals("Team", o.getString("category")); assertEquals("Body ", o.getString("text"));
    }

    @Test public void appendSavedPrompts() {
        tap("Compose"); tap("Append saved"); assertEquals("Save a prompt first", toast());
        saved("One", null, "first"); saved("Two", null, "second"); saved("Three", null, "third");
        type(DRAFT_HINT, "start");
        // Items are clicked in the order 2, then 0, yet the result lists first before third, so
        // picks are appended in library order, each after a blank line.
        tap("Append saved"); shadowOf(dialog()).clickOnItem(2); shadowOf(dialog()).clickOnItem(0); confirm();
        assertEquals("start\n\nfirst\n\nthird", draftField());
    }

    @Test public void clearDraftKeepsLibrary() {
        saved("Keep", null, "text");
        tap("Clear draft"); assertEquals("Clear current draft?", shadowOf(dialog()).getTitle().toString()); confirm();
        // Clearing empties both the field and the activity's draft, but leaves the saved prompt.
        assertEquals("", draftField()); assertEquals("", a.draft); assertEquals(1, a.library.length());
    }

    @Test public void testsPageCopySaveOpen() throws Exception {
        tap("Tests");
        // The Tests page shows a validation plan made from the default rows with an empty scope
        // and Strict mode.
        String plan = Rules.generate("Developer", "", "Strict", RulesTest.pick(0, 1, 9, 14, 21), true);
        assertEquals(1, texts(screen(), plan).size());
        tap("Copy plan"); assertEquals(plan, clip());
        tap("Save plan"); fillSave("Plan", null, null); assertEquals(plan, a.library.getJSONObject(0).getString("text"));
        tap("Open in composer"); assertEquals(plan, draftField());
    }

    @Test public void libraryListSearchEditDelete() {
        saved("Alpha", null, "one"); saved("Beta", "Research", "two two");
        tap("Library");
        // Alpha was saved with no collection and is listed under Governance; the count is the text
        // length, 3 for "one" and 7 for "two two".
        assertEquals(1, texts(screen(), "Governance • 3 characters").size()); assertEquals(1, texts(screen(), "Research • 7 characters").size());
        // Search ignores case: "RESEARCH" matches the Research category and hides Alpha.
        type("Search title or category", "RESEARCH"); assertTrue(texts(screen(), "Alpha").isEmpty()); assertEquals(1, texts(screen(), "Beta").size());
        type("Search title or category", "zzz"); assertEquals(1, texts(screen(), "No matching saved prompts.").size());
        type("Search title or category", "");
        tap("New prompt"); fillSave("Gamma", null, "three"); assertEquals(1, texts(screen(), "Gamma").size());
        // Rows follow library order, Alpha, Beta, Gamma, so index 1 of the "Copy" buttons is Beta.
        tap(screen(), "Copy", 1); assertEquals("two two", clip());
        tap(screen(), "Edit", 0); assertEquals("Edit prompt", shadowOf(dialog()).getTitle().toString()); fillSave("Alpha2", null, null);
        // Editing replaces the entry in place: the count stays at 3.
        assertEquals(1, texts(screen(), "Alpha2").size()); assertEquals(3, a.library.length());
        tap(screen(), "Delete", 1); assertEquals("Delete Beta?", shadowOf(dialog()).getTitle().toString()); confirm();
        assertEquals(2, a.library.length()); assertTrue(texts(screen(), "Beta").isEmpty());
        // After Beta is deleted, index 1 is Gamma, whose text is "three".
        tap(screen(), "Open in composer", 1); assertEquals("three", draftField());
    }

    @Test public void exportWritesPack() throws Exception {
        saved("Alpha", "Team", "one");
        tap("Library"); tap("Export JSON");
        // Export asks for a file and writes the pack into it; the empty temp file is the target.
        File out = pack(""); pickFile(out);
        assertEquals("Exported", toast());
        JSONObject o = new JSONObject(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        assertEquals("fenrenia.promptforge", o.getString("format")); assertEquals(1, o.getInt("version"));
        JSONObject p = o.getJSONArray("prompts").getJSONObject(0);
        assertEquals("Alpha", p.getString("title")); assertEquals("Team", p.getString("category")); assertEquals("one", p.getString("text"));
    }

    @Test public void importAddsPrompts() throws Exception {
        saved("Old", null, "kept");
        tap("Library"); tap("Import JSON");
        pickFile(pack("{\"format\":\"fenrenia.promptforge\",\"version\":1,\"prompts\":[{\"title\":\"A\",\"category\":\"C\",\"text\":\"x\"},{\"title\":\"B\",\"category\":\"C\",\"text\":\"y\"}]}"));
        // Import first asks for confirmation, naming the count found in the file, and appends
        // after the existing prompts, so B ends up at index 2.
        assertEquals("Import 2 prompts?", shadowOf(dialog()).getTitle().toString()); confirm();
        assertEquals("Imported", toast()); assertEquals(3, a.library.length());
        assertEquals("B", a.library.getJSONObject(2).getString("title")); assertEquals(1, texts(screen(), "A").size());
    }

    @Test public void importRefusesBadPacks() throws Exception {
        saved("Old", null, "kept"); tap("Library");
        String ok = "\"prompts\":[{\"title\":\"A\",\"category\":\"C\",\"text\":\"x\"}]}";
        String[][] cases = {
            {"{\"format\":\"other\",\"version\":1," + ok, "File operation failed: Unsupported pack"},
            {"{\"format\":\"fenrenia.promptforge\",\"version\":2," + ok, "File operation failed: Unsupported pack"},
            {"{\"format\":\"fenrenia.promptforge\",\"version\":1,\"prompts\":[{\"title\":\" \",\"category\":\"C\",\"text\":\"x\"}]}", "File operation failed: Invalid prompt"},
            {"{\"format\":\"fenrenia.promptforge\",\"version\":1,\"prompts\":[{\"title\":\"A\",\"category\":\"C\",\"text\":\"\"}]}", "File operation failed: Invalid prompt"},
            {" ".repeat(2_097_153), "File operation failed: Pack too large"}};
        for (String[] c : cases) {
            // Clearing the shadow's dialog record lets assertNull prove that no confirmation
            // opened for this case, and the library must still hold only the one saved prompt.
            ShadowAlertDialog.reset(); tap("Import JSON"); pickFile(pack(c[0]));
            assertEquals(c[1], toast()); assertNull(dialog()); assertEquals(1, a.library.length());
        }
    }
}
