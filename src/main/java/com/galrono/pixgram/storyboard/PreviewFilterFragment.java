/*
 * Shows the available filters, highlights the one passed to newInstance, and posts
 * FilterSelectedEvent on the editor bus when the user picks another; the Done button posts
 * DoneEvent. SelectionSupport sits between the adapter's taps and this fragment's listener.
 */
package com.galrono.pixgram.storyboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrono.glmovie.filter.FilterFactory;
import com.galrono.glmovie.filter.FilterInfo;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.adapter.FilterAdapter;
import com.galrono.pixgram.adapter.SelectionSupport;
import com.galrono.pixgram.event.DoneEvent;
import com.galrono.pixgram.event.FilterSelectedEvent;
import com.vlog.makers.R;

public class PreviewFilterFragment extends Fragment {

    private RecyclerView filtersRecyclerView;
    private FilterAdapter filterAdapter;
    private SelectionSupport selectionAdapter;

    public static PreviewFilterFragment newInstance(FilterInfo selectedFilter) {
        PreviewFilterFragment fragment = new PreviewFilterFragment();
        Bundle args = new Bundle();
        args.putParcelable("selectedFilter", selectedFilter);
        fragment.setArguments(args);
        return fragment;
    }

    public FilterInfo getSelectedFilter() {
        return getArguments().getParcelable("selectedFilter");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_fragment_preview_filter, container, false);

        bindViews(root);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void bindViews(View root) {
        filterAdapter = new FilterAdapter(getContext(), FilterFactory.getFilters());

        // SelectionSupport receives the adapter's selection callbacks and forwards them to its own
        // listener.
        selectionAdapter = new SelectionSupport(filterAdapter);
        filterAdapter.setSelectionListener(selectionAdapter);

        filtersRecyclerView = (RecyclerView) root.findViewById(R.id.filters_recyclerview);
        // Item changes do not resize the list.
        filtersRecyclerView.setHasFixedSize(true);
        filtersRecyclerView.setAdapter(filterAdapter);

        // The filter is preselected before the listener is attached, so the initial highlight
        // cannot post a FilterSelectedEvent.
        selectionAdapter.selectItem(filterAdapter.indexOfFilter(getSelectedFilter()));
        selectionAdapter.setListener(new SelectionSupport.OnSelectionListener() {
            @Override
            public void onSelected(int position) {
                // Turns the position back into its filter and hands it to the editor.
                PGApp.getEditor().post(new FilterSelectedEvent(filterAdapter.getFilter(position)));
            }
        });

        View doneBtn = root.findViewById(R.id.layout_done);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PGApp.getEditor().post(new DoneEvent());
            }
        });
    }
}
