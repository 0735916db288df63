package app.diary;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import ixsalor.krzysztof.vitascale.BaseFragment;
import ixsalor.krzysztof.vitascale.R;

import java.util.HashMap;
import java.util.List;

import adapter.DetailsListAdapter;

/**
 * Base for product lists: subclasses supply the cursor through loadData() and turn it into an
 * adapter through createAdapter().
 */
public abstract class ProductListFragment extends BaseFragment {

    protected  View tableScrollView;
    protected View progressBar;
    protected View tipLayout;
    private TextView tipText;
    protected Cursor cursor;
    protected View rootView;

    ExpandableListView expListView;
    DetailsListAdapter listAdapter;
    List<String> listGroups;
    HashMap<String, List<String>> listCollection;
    List<String> listTitles;
    HashMap<String, List<String>> listCollectionTitles;

    View vv;

    @Override
    public boolean isTopLevel() {
        return false;
    }


    @Override
    public void v0(Bundle savedInstanceState) {
        super.v0(savedInstanceState);
        G1(true);
    }

    @Override
    public View z0(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list, container, false);
        tableScrollView = rootView.findViewById(R.id.tableScrollView);
        progressBar = rootView.findViewById(R.id.progressBar);
        tipLayout = rootView.findViewById(R.id.tipLayout);
        tipText = (TextView) rootView.findViewById(R.id.tipText);
        tipText.setText(T(R.string.my_products_tip));

        expListView = (ExpandableListView) rootView.findViewById(R.id.lvExp);
        return rootView;
    }

    /**
     * Fills the list from the cursor that loadData() leaves in the field. A null cursor changes no
     * list or tip views, and the progress bar is hidden in every case.
     */
    public void showData() {

        if (tableScrollView.getVisibility() != View.VISIBLE) {
            fadeOutView(progressBar);
        }
        loadData();
        if (cursor != null) {

            // An empty result shows the tip and keeps the list INVISIBLE rather than GONE, so it
            // still holds its layout space.
            if (cursor.getCount() > 0) {
                listAdapter = createAdapter(cursor);
                expListView.setAdapter(listAdapter);
                tipLayout.setVisibility(View.GONE);
                expListView.setVisibility(View.VISIBLE);
            } else {
                tipLayout.setVisibility(View.VISIBLE);
                expListView.setVisibility(View.INVISIBLE);
            }
            // The cursor is closed right after the adapter is built, so createAdapter must copy
            // what it needs and must not keep reading this cursor later.
            cursor.close();
        }
        progressBar.setVisibility(View.GONE);
    }

    protected abstract DetailsListAdapter createAdapter(Cursor cursor);

    public abstract void loadData();
    @Override
    public void D0() {
        super.D0();
        listener = null;
    }

    @Override
    public void A0() {
        super.A0();
    }

    @Override
    public void C0() {
        super.C0();
    }

    @Override
    public void p0(Bundle savedInstanceState) {
        super.p0(savedInstanceState);
    }

    @Override
    public void L0() {
        super.L0();
    }

    @Override
    public void Q0() {
        super.Q0();
        // The reload is delayed by 350 ms. The e0() check skips it if the fragment no longer meets
        // that condition when the post runs.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                if (e0()) showData();
            }
        }, 350);
    }

    @Override
    public void S0() {
        super.S0();
    }

    @Override
    public void T0() {
        super.T0();
    }

    @Override
    public void y0(Menu menu, MenuInflater inflater) {
        super.y0(menu, inflater);
    }

    @Override
    public boolean J0(MenuItem item) {
        return super.J0(item);
    }
}
