package cyralix.servo;

import android.view.View;

/**
 * A tile of the main screen's second grid (codes 101-117, the kinds of services sought): searches that
 * category, as the goods tiles do for theirs.
 */
class InfoClickListener implements View.OnClickListener {
    final MainActivity2 fragment;
    final int code;

    InfoClickListener(MainActivity2 fragment, int code) {
        this.fragment = fragment;
        this.code = code;
    }

    @Override
    public void onClick(View view) {
        fragment.setCategoryFilter(code, view);
    }
}
