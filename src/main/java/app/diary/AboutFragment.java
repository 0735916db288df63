/*
 * Shows an about screen that is not top-level. Its version and build labels come from two values
 * fixed in onCreate, so onCreate must run before onCreateView reads them. It also shows an HTML
 * thanks text with tappable links and an icon and label pair that open a web page. A close-only
 * menu's cancel item selects drawer item 0 and navigates back through the shared listener.
 */
package app.diary;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ixsalor.krzysztof.vitascale.BaseFragment;
import ixsalor.krzysztof.vitascale.R;

/**
 * This fragment provides an about window with information about application such as
 * version name and build number
 */
public class AboutFragment extends BaseFragment {
    private String versionName;
    private int buildNumber;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.cancel_fragment) {
            // The drawer selection is set to item 0 before going back so the highlight matches
            // where the user returns; the item then still reaches the superclass handler.
            listener.selectDrawerItem(0, true);
            listener.goBack();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listener.onFragmentReady();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // These hard-coded values feed both labels; changing a release means editing them here.
        buildNumber = 107;
        versionName = "1.9.4";
        setDrawerIndicatorEnabled(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items left by other screens, so only the close item from
        // menu_close_only is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_close_only, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about, container, false);
        TextView tvVersion = v.findViewById(R.id.versionName);
        // With the values above, the label is the version string, then 1.9.4, then the build
        // string and 107 in parentheses.
        tvVersion.setText(mainActivity.getResources().getString(R.string.version) + " " + versionName + " (" + mainActivity.getResources().getString(R.string.build) + " " + buildNumber + ")");
        tvVersion = v.findViewById(R.id.versionCode);
        // The second label repeats only the build part, for example the build string followed by
        // 107.
        tvVersion.setText(mainActivity.getResources().getString(R.string.build) + " " + buildNumber);
        TextView tvThanks = v.findViewById(R.id.thanks);
        // LinkMovementMethod is what lets links in the parsed HTML respond to taps.
        tvThanks.setMovementMethod(LinkMovementMethod.getInstance());
        // API level 24 and later use the overload that takes flags, while older releases fall back
        // to the single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            tvThanks.setText(Html.fromHtml(getString(R.string.thanks), Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvThanks.setText(Html.fromHtml(getString(R.string.thanks)));
        }

        // A single listener is shared by the icon and its label, so tapping either opens the same
        // page through utils.openUrl.
        View.OnClickListener fbClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String facebook = "https://www.facebook.com/ExampleApp";
                utils.openUrl(facebook);
            }
        };

        View fbIcon = v.findViewById(R.id.fbIcon);
        View fbText = v.findViewById(R.id.fbText);
        fbIcon.setOnClickListener(fbClicked);
        fbText.setOnClickListener(fbClicked);

        View.OnClickListener onVitaScaleClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };
        View vitaScaleIcon = v.findViewById(R.id.imageView);
        vitaScaleIcon.setOnClickListener(onVitaScaleClicked);

        return v;
    }

    @Override
    public boolean isTopLevel() {
        // Reports this screen to BaseFragment as a sub-screen rather than a top-level one.
        return false;
    }
}
