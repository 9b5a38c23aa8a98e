/*
 * Stand-in for the support library's preference-v7 PreferenceViewHolder, which no registry here
 * serves: it holds the view that the framework's preference has bound.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {

    public final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
