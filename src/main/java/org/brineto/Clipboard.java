/*
 * Wraps the system clipboard service, fetched once in the constructor: set replaces the primary
 * clip with one plain-text item, and get returns the first item's text.
 */
package org.brineto;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Plain text on Android's clipboard.
 */
public class Clipboard {
    private final ClipboardManager manager;

    public Clipboard(Context context) {
        manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public void set(String label, String text) {
        manager.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    public boolean hasValue() {
        return manager.hasPrimaryClip() && manager.getPrimaryClip().getItemCount() > 0;
    }

    /**
     * Reads item 0 without any checks, so callers ask hasValue first.
     */
    public CharSequence get() {
        return manager.getPrimaryClip().getItemAt(0).getText();
    }
}
