/*
 * View holder for settings rows that finds a name label, a sub-item label and a check box in
 * whichever layout it was given, and offers setters for them plus item-level click and tag
 * setters. Only setCheckListener checks whether the check box exists; the other setters need their
 * view to be present in the layout.
 */
package com.galrono.pixgram.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vlog.makers.R;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {

    private TextView nameView, subItemView;
    private CheckBox checkBox;

    public PreferenceViewHolder(View view) {
        super(view);
        nameView = (TextView) view.findViewById(R.id.pref_name);
        subItemView = (TextView) view.findViewById(R.id.pref_subitem_name);
        checkBox = (CheckBox) view.findViewById(R.id.pref_checkbox);
    }

    public void setName(String name){
        nameView.setText(name);
    }

    public void setSubItemName(String name){
        subItemView.setText(name);
    }

    public void setChecked(boolean checked) { checkBox.setChecked(checked); }

    public void setClickListener(View.OnClickListener ocl){
        itemView.setOnClickListener(ocl);
    }

    public void setCheckListener(CompoundButton.OnCheckedChangeListener listener) {
        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(listener);
        }
    }

    /**
     * Tags go on itemView, the same view that receives the click listener, so the view passed to
     * onClick can read them.
     */
    public void setTagValue(int key,Object object){
        itemView.setTag(key,object);
    }

}
