/*
 * Shares one stateless callback that vetoes every selection action mode, and the constructor that
 * layouts inflate installs it and turns off long clicks.
 */
package cyralix.servo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * An EditText without the copy/paste action menu: no long press, no selection menu.
 */
public class NoMenuEditText extends EditText {
    /**
     * Returning false from onCreateActionMode cancels the action mode before it appears, so the
     * other three methods have nothing to do.
     */
    private static final ActionMode.Callback NO_MENU = new ActionMode.Callback() {
        public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
        public void onDestroyActionMode(ActionMode mode) { }
    };

    public NoMenuEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomSelectionActionModeCallback(NO_MENU);
        // Without this, a long press could still start selecting text.
        setLongClickable(false);
    }
}
