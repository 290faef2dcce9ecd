package cyralix.servo;

import android.app.ListFragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import cyralix.offeria.R;
import sync.MessageSync;

/**
 * The messages of the open chat thread, between the signed-in user and the contact (the activity's
 * getContactEmail(), else the "message_from_email" the thread's row click stored), oldest first: text and
 * picture (the joined base64 image) of each.
 */
public class MessagesFragment extends ListFragment {
    /** The activity names the other person of the open thread. */
    public interface MessagesListener {
        String getContactEmail();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setStackFromBottom(true);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.message_row, null,
                new String[] {"email", "msg", "img"}, new int[] {R.id.msg_from, R.id.msg_text, R.id.msg_image}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int column) {
                if (view.getId() != R.id.msg_image) return false;
                byte[] png = Base64.decode(cursor.getString(column), Base64.DEFAULT);
                ((ImageView) view).setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
                view.setVisibility(png.length > 0 ? View.VISIBLE : View.GONE);
                return true;
            }
        });
        setListAdapter(adapter);
        refreshMessages();
    }

    /** Reads the thread's messages again from the local store. */
    public void refreshMessages() {
        if (getActivity() == null || getListAdapter() == null) return;
        String contact = getActivity() instanceof MessagesListener ? ((MessagesListener) getActivity()).getContactEmail()
                : getActivity().getSharedPreferences("UserAccount", Context.MODE_PRIVATE).getString("message_from_email", "");
        String me = MessageSync.signedInEmail(getActivity());
        Cursor messages = getActivity().getContentResolver().query(DataProvider.getMessagesUri(), null,
                "(email = ? and email2 = ?) or (email = ? and email2 = ?)", new String[] {me, contact, contact, me}, "_id ASC");
        ((SimpleCursorAdapter) getListAdapter()).changeCursor(messages);
    }
}
