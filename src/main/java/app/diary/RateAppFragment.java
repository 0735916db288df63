/*
 * Asks the user to rate the app with yes, later and no buttons. Each button stores a rate-app
 * preference and then reopens the selected fragment, and yes also opens the store page for this
 * app's package. Yes and no both store 0, while later stores 1. The close-only menu returns to
 * drawer item 0 and goes back, and isTopLevel reports false.
 */
package app.diary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ixsalor.krzysztof.vitascale.BaseFragment;
import ixsalor.krzysztof.vitascale.R;

public class RateAppFragment extends BaseFragment {

    TextView rateText;

    private Button yesButton;
    private Button noButton;
    private Button laterButton;


//region Lifecycle methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Report that this fragment would like to participate in populating the options menu by receiving a call to onCreateOptionsMenu(Menu, MenuInflater) and related methods.
        setHasOptionsMenu(true);
        // Hamburger or arrow sign
        setDrawerIndicatorEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Closing selects drawer item 0 and then goes back, whereas the buttons below open the
        // selected fragment.
        if(item.getItemId() == R.id.cancel_fragment) {
            listener.selectDrawerItem(0, true);
            listener.goBack();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The menu is cleared so that only the close item from menu_close_only is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_close_only, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

//endregion

//region Callback methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rate_app, container, false);

        // TextView
        rateText = (TextView) view.findViewById(R.id.pleaseRateAppText);
        // The prompt text comes from R.string.please_rate_app rather than from the layout.
        rateText.setText(getString(R.string.please_rate_app));

        //region Yes button
        yesButton = (Button) view.findViewById(R.id.yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity's package name selects which store page utils.openStorePage
                // opens.
                utils.openStorePage(getActivity().getPackageName());
                // Yes stores the same 0 as the no button; the store page is the only difference
                // between them.
                prefs.setRateApp(0);
                listener.openSelectedFragment();
            }
        });
        //endregion

        //region Later button
        laterButton = (Button) view.findViewById(R.id.later);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later is the only choice that stores 1.
                prefs.setRateApp(1);
                listener.openSelectedFragment();
            }
        });
        //endregion

        //region No button
        noButton = (Button) view.findViewById(R.id.no);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No stores 0, the same value as yes, but does not open the store.
                prefs.setRateApp(0);
                listener.openSelectedFragment();
            }
        });
        //endregion

        return view;
    }

    @Override
    public boolean isTopLevel() {
        // Reports false to the base class, as the other detail screens here do.
        return false;
    }
//endregion

}
