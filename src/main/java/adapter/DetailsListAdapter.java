package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * An expandable list of named groups (products, dishes, a product's details), each opening its
 * lines of text. The group and child layouts show their text in android.R.id.text1.
 */
public class DetailsListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<String> groups;
    private final HashMap<String, List<String>> children;
    private final int groupLayout;
    private final int childLayout;
    private List<String> keys;

    /**
     * @param children    the lines of each group, keyed by the group's text or its key (keyedBy)
     * @param childValues what the lines stand for (ids, amounts); the screens keep and read it
     *                    themselves, the list only shows the text
     */
    public DetailsListAdapter(Context context, List<String> groups, HashMap<String, List<String>> children,
                              HashMap<String, List<String>> childValues, int groupLayout, int childLayout) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.groupLayout = groupLayout;
        this.childLayout = childLayout;
    }

    /**
     * Looks each group's lines up by its key (an id) instead of its text, so that two groups of one
     * text (products or dishes of one name) keep their own lines.
     */
    public DetailsListAdapter keyedBy(List<String> keys) {
        this.keys = keys;
        return this;
    }

    private List<String> children(int groupPosition) {
        return children.get((keys != null ? keys : groups).get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return fill(convertView, groupLayout, parent, (String) getGroup(groupPosition));
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return fill(convertView, childLayout, parent, (String) getChild(groupPosition, childPosition));
    }

    /** Children are selectable, so a tap on one reaches the list's OnChildClickListener. */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private View fill(View view, int layout, ViewGroup parent, String text) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(text);
        return view;
    }
}
