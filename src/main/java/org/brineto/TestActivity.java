/*
 * Hosts a single Editor from the editor layout so key input can be exercised by hand. The editor
 * is wired to a new WorkspaceFragment whose solver is built over the editor's parent LinearLayout.
 * Key-up events whose character matches the chars pattern are appended to the editor, and all
 * other key events are only logged.
 */
package org.brineto;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.regex.Pattern;

public class TestActivity extends Activity {

    public final static String TAG = "TestActivity";

    Editor editor;

    /**
     * Matches one character: a word character, a digit, dot, either parenthesis, slash, plus,
     * equals, star, caret or hyphen.
     */
    Pattern chars = Pattern.compile("[\\w\\d\\.\\(\\)/+=*^-]");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.editor);

        editor = ((Editor) findViewById(R.id.editor));
        WorkspaceFragment workspace = new WorkspaceFragment();
        // The solver has to be set on the workspace first, because the next line reads it back
        // through getSolver and would otherwise pass null to the editor.
        workspace.setSolver(new BrineTo.Solver((LinearLayout) editor.getParent()));
        editor.setSolver(workspace.getSolver());
        editor.setWorkspace(workspace);

        editor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log(TAG, "onClick");
            }
        });

        editor.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Logger.log(TAG, "onKey: " + keyCode + "\t" + event);

                // Returning true reports every key event delivered to the editor's listener as
                // handled.
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log(TAG, "onKeyDown: " + event);

        // Returning false leaves key-down events to the default handling.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Logger.log(TAG, "onKeyUp: " + event + "\t " + event.getCharacters());

        boolean consumed = false;

        // getUnicodeChar gives 0 for keys with no character, which makes a one-character string
        // the pattern rejects, so nothing is appended.
        String keyPressed = "" + (char) event.getUnicodeChar();

        // The whole one-character string must match, so "7" or "^" is appended while a space is
        // not.
        if (keyPressed.matches(chars.pattern())) {
            editor.append(keyPressed);
            consumed = true;
        }

        return consumed;
    }

}
