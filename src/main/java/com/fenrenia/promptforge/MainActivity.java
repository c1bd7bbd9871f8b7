/*
 * A single activity lets the user pick rules, generate a prompt, edit it, keep prompts in a saved
 * library, and import or export that library as JSON, building every screen in code. All state
 * lives in fields, and save() writes those fields to one SharedPreferences file. It runs on every
 * edit, tab switch and pause, so the fields and the stored copy stay in step. show() is the only
 * navigator: it rebuilds the tab bar and refills the shared body layout with one of four page
 * builders. Library entries are JSON objects with title, category and text, addressed by their
 * position in the array.
 */
package com.fenrenia.promptforge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * ARGB colour constants for the dark theme; the leading ff byte makes each one fully opaque.
     */
    final int BG = 0xff101525, PANEL = 0xff202840, INK = 0xfff3f5ff, MUTED = 0xffb9c3dc, ACCENT = 0xff8178ff;
    SharedPreferences prefs;
    LinearLayout shell, nav, body;
    ScrollView scroll;
    EditText output;
    JSONArray library = new JSONArray();
    /**
     * One flag per entry of Rules.ITEMS, matched by index, so its length always follows that
     * table.
     */
    boolean[] choices = new boolean[Rules.ITEMS.length];
    /**
     * Current editor state, loaded in onCreate and written back by save(); tab names the page that
     * show() last built.
     */
    String role = "Developer", scope = "", mode = "Strict", draft = "", tab = "Build", filter = "";
    /**
     * Request codes that onActivityResult uses to tell an export result from an import result.
     */
    final int IMPORT = 111, EXPORT = 112;

    /**
     * Converts density-independent pixels to whole pixels, rounding half up; for example 16 at
     * density 2.625 gives 42.0 + 0.5, which truncates to 42.
     */
    int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        prefs = getSharedPreferences("forge", MODE_PRIVATE);
        // If the stored library is not valid JSON, the empty array from the field initialiser
        // stays in place and a toast reports it.
        try { library = new JSONArray(prefs.getString("library", "[]")); } catch (Exception ignored) { toast("Library could not be loaded"); }
        role = prefs.getString("role", role); scope = prefs.getString("scope", scope); mode = prefs.getString("mode", mode);
        // The selection is stored as a string of '1' and '0' characters, one per rule index. If
        // the string is shorter than the table, the indices past its end fall back to the defaults
        // below, so stored "10" keeps index 0 on and index 1 off.
        draft = prefs.getString("draft", draft); String selected = prefs.getString("selection", "");
        // Without a stored selection, a fixed set of rules starts checked
        for (int i = 0; i < choices.length; i++) choices[i] = selected.length() > i ? selected.charAt(i) == '1' : i == 0 || i == 1 || i == 9 || i == 14 || i == 21;
        shell = vertical(); shell.setBackgroundColor(BG); shell.setPadding(dp(16), dp(12), dp(16), dp(8)); setContentView(shell);
        TextView brand = txt("FENRENIA  /  PROMPT FORGE", 21, INK); brand.setTypeface(null, Typeface.BOLD); shell.addView(brand);
        shell.addView(txt("AI governance • local workspace", 13, MUTED));
        nav = new LinearLayout(this); nav.setOrientation(LinearLayout.HORIZONTAL); shell.addView(nav);
        // Height 0 with weight 1 makes the scroll view take all the
        // vertical space left below the header and nav bar.
        scroll = new ScrollView(this); scroll.setFillViewport(true); shell.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // body is the single container that every page builder fills; show() empties it before
        // each rebuild.
        body = vertical(); body.setPadding(0, dp(12), 0, dp(20)); scroll.addView(body);
        show("Build");
    }

    LinearLayout vertical() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    TextView txt(String s, int sp, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setPadding(0, dp(5), 0, dp(5)); return t; }
    GradientDrawable bg(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(10)); return d; }
    /**
     * Every button gets its own rounded panel background, with a minimum height of 48dp.
     */
    Button button(String s, Runnable act) { Button b = new Button(this); b.setText(s); b.setAllCaps(false); b.setTextColor(INK); b.setTextSize(14); b.setBackground(bg(PANEL)); b.setMinHeight(dp(48)); b.setOnClickListener(v -> act.run()); return b; }
    void addButton(LinearLayout parent, String s, Runnable act) { Button b = button(s, act); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)); p.setMargins(0, dp(4), 0, dp(4)); parent.addView(b, p); }
    /**
     * Each button gets width 0 and weight 1, so the buttons in a row share the width equally
     * whatever their labels.
     */
    void rowButtons(LinearLayout parent, String[] names, Runnable[] acts) { LinearLayout r = new LinearLayout(this); for (int i = 0; i < names.length; i++) { Button b = button(names[i], acts[i]); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(48), 1); p.setMargins(dp(2), dp(4), dp(2), dp(4)); r.addView(b, p); } parent.addView(r); }
    void heading(String title, String note) { TextView t = txt(title, 25, INK); t.setTypeface(null, Typeface.BOLD); body.addView(t); body.addView(txt(note, 14, MUTED)); }
    /**
     * The visible height grows with the text from minLines up to at least 12 lines, or up to
     * minLines when that is larger.
     */
    EditText edit(String value, String hint, int minLines) { EditText e = new EditText(this); e.setTextColor(INK); e.setHintTextColor(MUTED); e.setHint(hint); e.setText(value); e.setTextSize(15); e.setGravity(Gravity.TOP | Gravity.START); e.setPadding(dp(12), dp(10), dp(12), dp(10)); e.setBackground(bg(PANEL)); e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); e.setMinLines(minLines); e.setMaxLines(Math.max(minLines, 12)); return e; }
    /**
     * The consumer gets the full text after every change. Callers call edit() with the starting
     * value before attaching this, so filling the field does not fire it.
     */
    void watch(EditText edit, Consumer<String> consumer) { edit.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){consumer.accept(s.toString());} public void afterTextChanged(Editable e){} }); }
    void save() {
        // Encodes the checkbox flags in the same one-character-per-index form that onCreate
        // decodes.
        StringBuilder s = new StringBuilder(); for (boolean b : choices) s.append(b ? '1' : '0');
        // apply() writes asynchronously; the whole library array is serialised again on every
        // call.
        prefs.edit().putString("role", role).putString("scope", scope).putString("mode", mode).putString("draft", draft).putString("selection", s.toString()).putString("library", library.toString()).apply();
    }

    /**
     * Saving before the superclass pause keeps the latest edits even if the process is later
     * killed.
     */
    @Override protected void onPause() { save(); super.onPause(); }

    void show(String next) {
        // Saves first so that state changed on the page being left is stored before its views are
        // discarded.
        save(); tab = next; nav.removeAllViews(); String[] tabs = {"Build", "Compose", "Library", "Tests"};
        // Each nav button calls show() with its own name; the current tab gets a brighter
        // background.
        for (String item : tabs) { Button b = button(item, ()->show(item)); b.setTextSize(12); if(item.equals(tab)) b.setBackground(bg(0xff4a42a1)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,dp(46),1); p.setMargins(dp(2),dp(8),dp(2),0); nav.addView(b,p);}
        // output is cleared because only the Compose page sets it again. Any tab name other than
        // the first three builds the Tests page.
        body.removeAllViews(); output = null; scroll.scrollTo(0,0);
        if(tab.equals("Build")) builder(); else if(tab.equals("Compose")) composer(); else if(tab.equals("Library")) libraryPage(); else tests();
    }

    void builder(){
        heading("Correct the habit", "Choose rules that match the failure. Every rule includes a verification requirement.");
        // Each keystroke updates the field and saves at once.
        body.addView(txt("Agent role", 14, MUTED)); EditText r = edit(role, "Developer, researcher, assistant...", 1); body.addView(r); watch(r,v->{role=v;save();});
        body.addView(txt("Approved project scope", 14, MUTED)); EditText s = edit(scope, "Allowed tasks, paths, permissions and boundaries", 2); body.addView(s); watch(s,v->{scope=v;save();});
        body.addView(txt("Enforcement", 14, MUTED)); RadioGroup g = new RadioGroup(this); g.setOrientation(LinearLayout.HORIZONTAL);
        // The saved mode is checked while the group is built. Each radio button writes its own
        // label into mode when clicked.
        for(String item : new String[]{"Strict","Balanced","Advisory"}){ RadioButton rb=new RadioButton(this); rb.setText(item); rb.setTextColor(INK); rb.setId(View.generateViewId()); g.addView(rb); if(item.equals(mode)) g.check(rb.getId()); rb.setOnClickListener(v->{mode=item;save();});}
        // Both buttons rebuild the page through show(), because existing checkboxes do not watch
        // the array.
        body.addView(g); rowButtons(body, new String[]{"Select all","Clear"}, new Runnable[]{()->{Arrays.fill(choices,true);show("Build");},()->{Arrays.fill(choices,false);show("Build");}});
        String last = "";
        // A category heading appears only when item[0] differs from the previous item, so each
        // group must sit in consecutive entries of Rules.ITEMS to get a single heading.
        for(int i=0;i<Rules.ITEMS.length;i++){ String[] item=Rules.ITEMS[i]; if(!last.equals(item[0])){last=item[0];TextView c=txt(last.toUpperCase(Locale.ROOT),15,0xffa8a2ff);c.setTypeface(null,Typeface.BOLD);body.addView(c);}
            // index copies the loop variable so each listener updates its own slot.
            CheckBox check=new CheckBox(this); check.setText(item[1]); check.setTextColor(INK); check.setChecked(choices[i]); check.setMinHeight(dp(48)); final int index=i; check.setOnCheckedChangeListener((v,b)->{choices[index]=b;save();}); body.addView(check);}
        // The generated text replaces any existing draft before the Composer opens; the false
        // argument differs from the true passed on the Tests page.
        addButton(body, "Generate operating prompt", ()->{draft=Rules.generate(role,scope,mode,choices,false);show("Compose");});
    }

    void composer(){
        heading("Prompt composer", "Edit generated instructions or combine saved modules. Your draft stays on this device.");
        // Edits write straight into draft, so Copy, Share and Save always use the current text.
        output=edit(draft,"Write your own prompt or generate one in Build.",9); body.addView(output); watch(output,v->{draft=v;save();});
        rowButtons(body,new String[]{"Copy","Share"},new Runnable[]{()->copy(draft),()->share(draft)});
        rowButtons(body,new String[]{"Save prompt","Append saved"},new Runnable[]{()->saveDialog(draft,-1),()->appendDialog()});
        // Confirming empties only the draft and rebuilds the Composer with an empty field.
        addButton(body,"Clear draft",()->new AlertDialog.Builder(this).setTitle("Clear current draft?").setMessage("Saved prompts will not be removed.").setNegativeButton("Cancel",null).setPositiveButton("Clear",(d,w)->{draft="";show("Compose");}).show());
    }

    void tests(){
        heading("Testing lab", "Creates acceptance criteria and evidence checks. It does not execute tests against an AI.");
        // The plan is rebuilt from the current role, scope, mode and rules each time the page
        // opens. The buttons below capture this string, not a later one.
        String plan=Rules.generate(role,scope,mode,choices,true); TextView t=txt(plan,15,INK); t.setTextIsSelectable(true); t.setPadding(dp(12),dp(12),dp(12),dp(12)); t.setBackground(bg(PANEL)); body.addView(t);
        rowButtons(body,new String[]{"Copy plan","Save plan"},new Runnable[]{()->copy(plan),()->saveDialog(plan,-1)});
        addButton(body,"Open in composer",()->{draft=plan;show("Compose");});
    }

    void libraryPage(){
        heading("Prompt library", "Private local collections. Copy, edit or combine modules.");
        rowButtons(body,new String[]{"Import JSON","Export JSON"},new Runnable[]{()->pick(false),()->pick(true)});
        // Typing in the search box redraws only the entry list, not the whole page, so the search
        // field is kept along with its focus.
        addButton(body,"New prompt",()->saveDialog("",-1)); EditText search=edit(filter,"Search title or category",1); body.addView(search); LinearLayout list=vertical(); body.addView(list); watch(search,v->{filter=v;renderEntries(list);}); renderEntries(list);
    }

    void renderEntries(LinearLayout list){
        list.removeAllViews(); int shown=0;
        // An entry matches when its lower-cased title, a space and its category contain the
        // lower-cased filter; an empty filter matches every entry. Non-object entries are skipped.
        // index is the position in the library, not in the filtered list, so Edit and Delete act
        // on the right item; after a delete, show() rebuilds the list so the indices are read
        // again.
        for(int i=0;i<library.length();i++){JSONObject o=library.optJSONObject(i); if(o==null)continue;String title=o.optString("title"),category=o.optString("category"),text=o.optString("text");if((title+" "+category).toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))){shown++;LinearLayout c=vertical();c.setPadding(dp(12),dp(8),dp(12),dp(8));c.setBackground(bg(PANEL));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);p.setMargins(0,dp(8),0,0);list.addView(c,p);c.addView(txt(title,18,INK));c.addView(txt(category+" • "+text.length()+" characters",13,MUTED));final int index=i;rowButtons(c,new String[]{"Copy","Edit","Delete"},new Runnable[]{()->copy(text),()->saveDialog(text,index),()->new AlertDialog.Builder(this).setTitle("Delete "+title+"?").setNegativeButton("Cancel",null).setPositiveButton("Delete",(d,w)->{library.remove(index);save();show("Library");}).show()});addButton(c,"Open in composer",()->{draft=text;show("Compose");});}}
        // The message appears both for an empty library and when nothing matches the filter.
        if(shown==0)list.addView(txt("No matching saved prompts.",15,MUTED));
    }

    void saveDialog(String text,int index){
        // A negative index adds a new entry and any other index replaces the entry at that
        // position. The Save listener is attached in the show listener, replacing the default one,
        // so failed validation leaves the dialog open. The title must be non-blank after trimming,
        // and the text must contain something other than whitespace but is stored untrimmed. The
        // local body field hides the activity's body layout. The Library page is refreshed only
        // when it is the active tab.
        JSONObject old=index<0?null:library.optJSONObject(index);LinearLayout form=vertical();form.setPadding(dp(20),0,dp(20),0);EditText title=edit(old==null?"":old.optString("title"),"Prompt name",1),category=edit(old==null?"Governance":old.optString("category"),"Collection",1),body=edit(text,"Prompt text",4);form.addView(title);form.addView(category);form.addView(body);AlertDialog d=new AlertDialog.Builder(this).setTitle(index<0?"Save prompt":"Edit prompt").setView(form).setNegativeButton("Cancel",null).setPositiveButton("Save",null).create();d.setOnShowListener(x->d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v->{String t=title.getText().toString().trim(),b=body.getText().toString();if(t.isEmpty()||b.trim().isEmpty()){toast("Name and prompt are required");return;}try{JSONObject item=new JSONObject().put("title",t).put("category",category.getText().toString().trim()).put("text",b);if(index<0)library.put(item);else library.put(index,item);save();d.dismiss();toast("Saved locally");if(tab.equals("Library"))show("Library");}catch(Exception e){toast("Save failed");}}));d.show();
    }

    void appendDialog(){
        // Selected texts are added in library order, not in the order they were ticked. Each text
        // is separated from the previous one by a blank line, and no separator is added when the
        // draft is empty.
        if(library.length()==0){toast("Save a prompt first");return;}String[] names=new String[library.length()];for(int i=0;i<names.length;i++)names[i]=library.optJSONObject(i).optString("title");boolean[] selected=new boolean[names.length];new AlertDialog.Builder(this).setTitle("Append saved modules").setMultiChoiceItems(names,selected,(d,i,b)->selected[i]=b).setNegativeButton("Cancel",null).setPositiveButton("Append",(d,w)->{for(int i=0;i<selected.length;i++)if(selected[i])draft+=(draft.isEmpty()?"":"\n\n")+library.optJSONObject(i).optString("text");show("Compose");}).show();
    }

    /**
     * Text that is empty or only whitespace is rejected before the clipboard is touched.
     */
    void copy(String text){if(text.trim().isEmpty()){toast("Nothing to copy");return;}((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Prompt Forge",text));toast("Copied");}
    /**
     * The chooser lets the user pick the receiving app each time.
     */
    void share(String text){if(text.trim().isEmpty()){toast("Nothing to share");return;}Intent intent=new Intent(Intent.ACTION_SEND);intent.setType("text/plain");intent.putExtra(Intent.EXTRA_TEXT,text);startActivity(Intent.createChooser(intent,"Share prompt"));}
    /**
     * Export asks the system to create a document with a suggested file name, and import opens an
     * existing one; both filter on the JSON MIME type. onActivityResult writes exports as an
     * object holding a format tag, version 1 and the prompts array. It reads imports only with
     * that same tag and version, and asks before appending every valid prompt to the library.
     */
    void pick(boolean export){Intent intent=new Intent(export?Intent.ACTION_CREATE_DOCUMENT:Intent.ACTION_OPEN_DOCUMENT);intent.addCategory(Intent.CATEGORY_OPENABLE);intent.setType("application/json");if(export)intent.putExtra(Intent.EXTRA_TITLE,"prompt-forge-library.json");try{startActivityForResult(intent,export?EXPORT:IMPORT);}catch(Exception e){toast("File picker unavailable");}}
    // Imports are capped at 2 MiB and every prompt needs a title and text
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(result!=RESULT_OK||data==null||data.getData()==null)return;Uri uri=data.getData();try{if(request==EXPORT){JSONObject o=new JSONObject().put("format","fenrenia.promptforge").put("version",1).put("prompts",library);try(OutputStream out=getContentResolver().openOutputStream(uri,"wt")){if(out==null)throw new IOException();out.write(o.toString(2).getBytes(StandardCharsets.UTF_8));}toast("Exported");}else if(request==IMPORT){ByteArrayOutputStream bytes=new ByteArrayOutputStream();try(InputStream in=getContentResolver().openInputStream(uri)){if(in==null)throw new IOException();byte[]buffer=new byte[8192];int n;while((n=in.read(buffer))!=-1){if(bytes.size()+n>2_097_152)throw new IOException("Pack too large");bytes.write(buffer,0,n);}}JSONObject object=new JSONObject(new String(bytes.toByteArray(),StandardCharsets.UTF_8));if(!"fenrenia.promptforge".equals(object.optString("format"))||object.optInt("version")!=1)throw new IOException("Unsupported pack");JSONArray incoming=object.getJSONArray("prompts");JSONArray valid=new JSONArray();for(int i=0;i<incoming.length();i++){JSONObject item=incoming.getJSONObject(i);String title=item.getString("title"),category=item.getString("category"),text=item.getString("text");if(title.trim().isEmpty()||text.trim().isEmpty())throw new IOException("Invalid prompt");valid.put(new JSONObject().put("title",title).put("category",category).put("text",text));}new AlertDialog.Builder(this).setTitle("Import "+valid.length()+" prompts?").setMessage("Adds to your current library; existing prompts are kept.").setNegativeButton("Cancel",null).setPositiveButton("Import",(d,w)->{for(int i=0;i<valid.length();i++)library.put(valid.optJSONObject(i));save();show("Library");toast("Imported");}).show();}}catch(Exception e){toast("File operation failed: "+e.getMessage());}}
    /**
     * Every status message in the activity goes through here as a short toast.
     */
    void toast(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}
}
