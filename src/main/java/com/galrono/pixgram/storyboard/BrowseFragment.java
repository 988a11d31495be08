/*
 * Shows the clip list, newest first, and scrolls to the clip whose id came in the arguments. The
 * id is read in onViewCreated. Each onResume then rebuilds the list from the Clip cache or an
 * async query, sets a fresh adapter and checks the shared ActionStack. A BrowseEvent pushes a
 * StackAction for the tapped clip and opens BrowseDetailActivity. When this screen resumes,
 * handleReturnedAction reads that action's result, drops a deleted clip, asks to go back if the
 * list is now empty, and pops the action. Bus events reach this fragment only between onResume and
 * onPause.
 */
package com.galrono.pixgram.storyboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.galrono.mediapicker.service.action.ActionStack;
import com.galrono.mediapicker.service.action.StackAction;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.activity.BrowseDetailActivity;
import com.galrono.pixgram.adapter.ClipAdapter;
import com.galrono.pixgram.event.BackRequestEvent;
import com.galrono.pixgram.event.BrowseEvent;
import com.galrono.pixgram.font.EventBusUtils;
import com.galrono.pixgram.service.clip.Clip;
import com.galrono.pixgram.service.task.ResultCallback;
import com.vlog.makers.R;

import java.util.ArrayList;
import java.util.List;

public class BrowseFragment extends BaseFragment {

    public static String TAG = "BrowseFragmentV2";
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private ClipAdapter adapter;
    private ArrayList<Clip> clips;
    /**
     * Id of the clip to show; it comes from the arguments and is then replaced by the last opened
     * clip, so returning from detail scrolls back to that clip.
     */
    private long clipId;
    /**
     * Index of clipId in clips, or -1 when it is absent; every setClips call recomputes it.
     */
    private int selectedPosition;

    public static BrowseFragment newInstance(long id) {
        BrowseFragment frag = new BrowseFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_browse_v2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before loadClips in onResume, because setClips looks up clipId to get
        // selectedPosition.
        readArguments();
        bindViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the detail screen rebuilds the list and
        // handles the returned action.
        loadClips();
        EventBusUtils.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusUtils.unregister(this);
    }

    private void bindViews(View root) {
        if (root != null) {

            progressBar = (ProgressBar) root.findViewById(R.id.progress_loading);
            recyclerView = (RecyclerView) root.findViewById(R.id.recyclerview);
        }
    }

    /**
     * Replaces the adapter on each call, then handles any returned action; this comes after the
     * adapter exists because the deletion path needs it.
     */
    private void setupAdapter() {

        adapter = new ClipAdapter(Glide.with(this), clips);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        handleReturnedAction();
    }

    private void loadClips() {

        // Uses the shared clip cache when it has entries; otherwise it queries all clips ordered
        // by createdAt, newest first, and shows progress until the result arrives.
        if (Clip.getClips().isEmpty()) {
            Clip.queryClips(null, null, null, "createdAt DESC", new ResultCallback<List<Clip>>() {
                @Override
                public void onStart() {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onProgress(Long... progress) {

                }

                @Override
                public void onResult(List<Clip> retValue, String errorMessage) {
                    // A null result leaves the list without an adapter; the progress bar is hidden
                    // either way.
                    if (retValue != null && retValue.size() >= 0) {
                        setClips(retValue);
                        setupAdapter();
                        if (selectedPosition != -1) {
                            scrollToPosition(selectedPosition);
                        }
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            setClips(Clip.getClips());
            setupAdapter();
            if (selectedPosition != -1) {
                scrollToPosition(selectedPosition);
            }
        }
    }

    private void readArguments() {

        clipId = (int) getArguments().getLong("id");
    }

    /**
     * Linear scan that returns the first index whose id matches, or -1; for example, ids [7, 3, 9]
     * searched for 9 give 2.
     */
    private int findClipPosition(long clipId) {
        int pos;
        for (pos = 0; pos < clips.size(); pos++) {
            if (clips.get(pos).getId() == clipId) {
                return pos;
            }
        }
        return -1;
    }

    private void setClips(List<Clip> clips) {
        // Copies the list so the removals in handleReturnedAction change only this fragment's
        // copy, not the list passed in.
        this.clips = new ArrayList<>(clips);
        selectedPosition = findClipPosition(clipId);
    }

    private void scrollToPosition(final int pos) {
        // Posted to the view's queue so the scroll runs on a later pass, after the adapter set
        // just before has been attached.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(pos);
            }
        });
    }

    public void onEvent(BrowseEvent event) {

        if (event != null && event.clip != null) {

            // The action goes on the stack before the activity starts, so it is waiting there when
            // this fragment resumes.
            launchDetail(event.clip);

            // Remembering the id makes the next loadClips scroll back to this clip.
            clipId = event.clip.getId();
            launchActivity(new Intent(getActivity(), BrowseDetailActivity.class));
        }
    }

    /**
     * Records this activity, the clip and the target class on the shared stack;
     * handleReturnedAction later reads the result that is stored on the same action.
     */
    private void launchDetail(Clip clip) {

        final StackAction action = new StackAction();
        action.setActivity(getActivity());
        action.setPreProcessing(clip);
        action.setTargetClass(BrowseDetailActivity.class);

        ActionStack stack = PGApp.getMediaService();
        stack.push(action);
    }

    private void handleReturnedAction() {

        ActionStack stack = PGApp.getMediaService();
        if (stack != null) {
            StackAction action = stack.peek();
            // Only an action started from this activity is handled; any other top entry is left on
            // the stack untouched.
            if (action != null && action.matchesActivity(getActivity())) {
                Bundle bundle = action.result;
                if (bundle != null) {
                    Clip pre_processing = (Clip) action.preProcessing;
                    // A missing Delete key reads as false, so the list stays as it is.
                    boolean deleted = bundle.getBoolean("Delete");

                    if (adapter != null && deleted) {

                        int pos = findClipPosition(pre_processing.getId());

                        // Guards the -1 not-found case; the clip is removed from both the copy and
                        // the adapter so their indices stay aligned.
                        if (pos < clips.size() && pos > -1) {
                            clips.remove(pos);
                            adapter.removeClip(pos);
                            adapter.notifyItemRemoved(pos);
                        }

                        // An empty list after a deletion posts BackRequestEvent to leave this
                        // screen.
                        if (adapter.isEmpty()) {
                            EventBusUtils.post(new BackRequestEvent());
                        }
                    }
                }
                // Completes and pops the action whether or not a result bundle arrived, so each
                // action is handled once.
                action.complete();
                stack.pop();
            }
        }
    }

}
