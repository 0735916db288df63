/*
 * Shows a licence text as HTML and records in prefs which licence version the user accepted.
 * onActivityCreated fixes the required version. If prefs already hold that version, it hides both
 * buttons for a read-only view; otherwise onResume disables navigation until the user chooses.
 * Accepting saves the version, updates the host and re-enables an existing search screen's query
 * input, while declining finishes the activity. hideHeader keeps its choice in a field and in the
 * arguments, so a re-created instance restores it in onCreate before onCreateView applies it.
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
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ixsalor.krzysztof.vitascale.BaseFragment;
import ixsalor.krzysztof.vitascale.R;
import ixsalor.krzysztof.vitascale.VitaScale;

/**
 * This fragment shows license to user who is required to accept it;
 * declining closes the activity.
 */
public class LicenseFragment extends BaseFragment {
    /**
     * The Integer is compared with equals, not ==, and stays null until onActivityCreated sets it.
     */
    private Integer licenseVersion;
    private Button declineButton;
    private String content;
    private View acceptButton;
    private View contentScrollView;
    /**
     * Starts visible and can be changed by hideHeader or by the restored arguments; it only takes
     * effect when onCreateView applies it to the header.
     */
    private int headerVisibility = View.VISIBLE;
    private TextView headerView;
    private final String title;

    public LicenseFragment(String title, String content) {
        this.title = title;
        this.content = content;

    }

    /**
     * Used when the app re-creates the fragment (configuration change, restore): the app's
     * licence texts, as MainActivity passes them.
     */
    public LicenseFragment() {
        this(VitaScale.getInstance().getString(R.string.license), VitaScale.getInstance().getString(R.string.license_content));
    }

    private void accept(View v) {
        // Accepting hides the header, stores the required version and refreshes the title; the
        // main fragment is shown only when the back stack is empty.
        listener.setHeaderVisible(false);
        saveAcceptedVersion();
        listener.updateTitle();
        if (!listener.hasBackStack()) {
            listener.showMainFragment();
        }

        // The search screen is found by the app-name tag. When it exists, its query input is
        // re-enabled and the search refreshed, and otherwise this step is skipped.
        ProductSearchFragment productSearchFragment = (ProductSearchFragment) mainActivity.getSupportFragmentManager().findFragmentByTag(getString(R.string.app_name));
        if (productSearchFragment != null) {
            productSearchFragment.enableQueryInput();
            listener.refreshSearch();
        }

        // Stored messages are reset before the host is asked to show them.
        prefs.resetMessages();
        listener.showMessages();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.cancel_fragment) {
            listener.selectDrawerItem(0, true);
            listener.goBack();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the stored version differs, for example 2 stored against 3 required, navigation stays
        // disabled, so the user can only accept or decline.
        if (!prefs.getLicenseAgreementFlag().equals(licenseVersion)) {
            listener.disableNavigation();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The required version must be set here before onResume compares against it and before accept
        // saves it.
        licenseVersion = getRequiredVersion();
        // Example: the stored 3 equals the required 3, so both buttons disappear and the scroll
        // view's margins, which left room for them, drop to zero.
        if (getCurrentVersion().equals(licenseVersion)) {
            acceptButton.setVisibility(View.GONE);
            declineButton.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentScrollView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            contentScrollView.setLayoutParams(layoutParams);
        }
        listener.onFragmentReady();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen re-created by the system gets back the header state from its arguments.
        if (getArguments() != null && getArguments().getBoolean("hideHeader")) {
            headerVisibility = View.GONE;
        }
        setHasOptionsMenu(true);
        setDrawerIndicatorEnabled(false);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The cleared menu gets no items of its own, so this screen adds no action items.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_license, container, false);
        headerView = v.findViewById(R.id.licenseHeader);
        // A later hideHeader call does not touch this view, so it hides the header only if made
        // before the view is created.
        headerView.setVisibility(headerVisibility);
        headerView.setText(title);
        TextView tvContent = v.findViewById(R.id.licenseContent);
        contentScrollView = v.findViewById(R.id.licenseContentScrollView);
        acceptButton = v.findViewById(R.id.acceptButton);
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            tvContent.setText(Html.fromHtml(getContent(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvContent.setText(Html.fromHtml(getContent()));
        }
        declineButton = v.findViewById(R.id.decline);
        // The button references are kept in fields because onActivityCreated, which runs after
        // onCreateView, may hide them.
        declineButton.setOnClickListener(v1 -> decline(v1));
        acceptButton = v.findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(v1 -> accept(v1));
        return v;
    }

    /**
     * @return id of last saved version id
     */
    private Integer getCurrentVersion() {
        return prefs.getLicenseAgreementFlag();
    }

    private String getContent() {
        return content;
    }

    private Integer getRequiredVersion() {
        int v;
        // Raising this constant makes any user with an older stored version accept again, because
        // every check compares for equality.
        v = 3;
        return v;
    }

    private void decline(View v) {
        // Declining finishes the whole host activity, not just this fragment.
        mainActivity.finish();
    }

    private void saveAcceptedVersion() {
        prefs.setLicenseAgreement(licenseVersion);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean isTopLevel() {
        return false;
    }

    /**
     * The field covers this instance before its view exists, and the arguments bundle lets a
     * re-created instance restore the choice in onCreate.
     */
    public void hideHeader() {
        headerVisibility = View.GONE;
        Bundle args = new Bundle();
        args.putBoolean("hideHeader", true);
        setArguments(args);
    }
}
