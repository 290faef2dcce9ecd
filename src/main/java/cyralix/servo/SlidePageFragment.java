package cyralix.servo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cyralix.offeria.R;

/**
 * Displays one of the {@link androidx.viewpager.widget.ViewPager}'s pages.
 */
public class SlidePageFragment extends Fragment {

    /**
     * The argument key for the page number this fragment represents.
     */
    private static final String ARG_PAGE = "page";

    /**
     * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
     */
    private int mPageNumber;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static SlidePageFragment newInstance(int pageNumber) {
        SlidePageFragment fragment = new SlidePageFragment();
        Bundle args = new Bundle();
        // The page number travels in the arguments so it survives when the framework recreates the
        // fragment with the no-argument constructor.
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was built through newInstance; otherwise
        // getArguments() is null and this throws.
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is one-based: page 0 shows step 1.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_screen_slide_page, container, false);

        ((TextView) rootView.findViewById(android.R.id.text1)).setText(
                getString(R.string.title_template_step, mPageNumber + 1));

        String text;
        // Pages 0 to 2 map to fixed texts; any other page gets an empty body.
        switch (mPageNumber) {
            case 0:
                text = getString(R.string.privacy_policy);
                break;
            case 1:
                text = getString(R.string.advertising_policy);
                break;
            case 2:
                text = getString(R.string.feedback);
                break;
            default:
                text = "";
                break;
        }
        ((TextView)rootView.findViewById(android.R.id.text2)).setText(text);
        return rootView;
    }
}
