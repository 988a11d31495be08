/*
 * Lets the user pick a music track from either a featured list or a "my music" list, both shown in
 * a two-column grid. The local_music argument picks the starting list, and only that list's
 * adapter is built. Two toggle buttons switch lists and always keep one selected; search text is
 * debounced by SearchHandler and then reloads whichever list is on screen. All loads share one
 * loading flag, and a request that arrives mid-load is stored and replayed when the running load
 * reports back. A finished count load binds that list's adapter and updates the empty message.
 */
package com.galrono.pixgram.music.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.galrono.analytics.Analytics;
import com.galrono.pixgram.music.MusicPickerAdapter;
import com.galrono.pixgram.event.CancelEvent;
import com.galrono.pixgram.event.MusicPickerEvent;
import com.galrono.pixgram.storyboard.BaseFragment;
import com.galrono.pixgram.service.music.Genre;
import com.galrono.pixgram.service.music.Genres;
import com.galrono.pixgram.service.music.search.TrackSearchSource;
import com.galrono.pixgram.font.EventBusUtils;
import com.vlog.makers.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MusicPickerFragment extends BaseFragment {
    public static String TAG = "MusicPickerFragmentV3";

    private ToggleButton featureButton;
    private ToggleButton myMusicButton;

    private static boolean defaultFeatured = true;
    private static boolean defaultMyMusic = false;
    /**
     * Passed to switchAdapter: featuredOn binds the featured list and shows the genre spinner,
     * while featuredOff binds the my-music list and hides the spinner.
     */
    private static boolean featuredOn = true;
    private static boolean featuredOff = false;

    private RecyclerView recyclerView;
    private SearchView searchView;
    private MusicPickerAdapter featuredAdapter;
    private MusicPickerAdapter myMusicAdapter;
    private boolean loading;
    /**
     * Set once, from the arguments, in onViewCreated, and true when local_music is false. It
     * decides which adapter is built and whether swipe refresh starts enabled; the toggle buttons
     * do not change it.
     */
    private boolean featuredMode;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyTextView;
    private String searchKeyword;
    private Spinner genreSpinner;
    protected Genre selectedGenre;
    private View cancelButton;
    /**
     * Holds the fragment only weakly, so a delayed search message still in the queue does not by
     * itself keep the fragment reachable.
     */
    private Handler searchHandler = new SearchHandler(this);
    /**
     * Holds the latest request that arrived while a load was running. pendingPage and
     * pendingKeyword are shared by both lists, so a later request of either kind overwrites them.
     */
    private boolean pendingFeatured;
    private int pendingPage;
    private Genre pendingGenre;
    private String pendingKeyword;
    private boolean pendingMyMusic;

    /**
     * The flag is stored under local_music and read in onViewCreated; true starts on the my-music
     * list with no featured adapter.
     */
    public static MusicPickerFragment newInstance(boolean localMusic) {
        MusicPickerFragment frag = new MusicPickerFragment();
        Bundle args = new Bundle();
        args.putBoolean("local_music", localMusic);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Must run before bindViews, because setupListeners and setupAdapters read featuredMode.
        featuredMode = !getArguments().getBoolean("local_music");
        bindViews(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // No featured request is made here; featured loads come from the genre spinner, the
        // toggle, swipe refresh or search.
        if(featuredMode) {
            setupGenreSpinner();
        } else {
            requestMyMusic(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so MusicPickerEvent posts reach this fragment only in
        // that window.
        EventBusUtils.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusUtils.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }

    private void bindViews(View root) {
        searchView = (SearchView) root.findViewById(R.id.search_view);
        featureButton = (ToggleButton) root.findViewById(R.id.feature_button);
        myMusicButton = (ToggleButton) root.findViewById(R.id.my_music_button);
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerview);
        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipeContainer);
        emptyTextView = (TextView) root.findViewById(R.id.empty_textview);
        genreSpinner = (Spinner) root.findViewById(R.id.genre_spinner);
        cancelButton = root.findViewById(R.id.btn_cancel);
        // Every view must be looked up before these steps run, since each step uses them.
        setupRecyclerView();
        setupListeners();
        setupAdapters();
    }

    private void setupRecyclerView() {
        int defaultSpace = getActivity().getResources().getDimensionPixelSize(R.dimen.music_item_padding);
        recyclerView.addItemDecoration(new SpaceItemDecoration(defaultSpace));
        recyclerView.setHasFixedSize(true);
        GridLayoutManager gl = new GridLayoutManager(getActivity(), 2);
        gl.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // In the featured list the adapter chooses the span for each position; the
                // my-music list always uses one of the two columns.
                return isFeaturedShown() ? featuredAdapter.getSpanSize(position) : 1;
            }
        });
        recyclerView.setLayoutManager(gl);
        searchView.setIconifiedByDefault(true);
        searchView.onActionViewExpanded();
        searchView.setQueryHint(getString(R.string.search_label));
        searchView.setFocusable(false);
        searchView.clearFocus();
    }

    private void setupListeners() {
        featureButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking one button loads its list and unchecks the other. Unchecking the last
                // checked button checks it again, which fires this listener with true and reloads
                // page 0 of featured.
                if (isChecked) {
                    requestFeatured(0);
                    myMusicButton.setChecked(false);
                    swipeRefresh.setEnabled(true);
                } else {
                    // Should be at least one button be checked
                    if (!myMusicButton.isChecked()) {
                        featureButton.setChecked(true);
                    }
                }
            }
        });
        myMusicButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    requestMyMusic(0);
                    featureButton.setChecked(false);
                    // Pull-to-refresh only reloads featured tracks, so it is switched off while my
                    // music is selected.
                    swipeRefresh.setEnabled(false);
                } else {
                    // Should be at least one button be checked
                    if (!featureButton.isChecked()) {
                        myMusicButton.setChecked(true);
                    }
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh always reloads the default genre with no keyword, whatever genre or
                // search is current.
                requestFeatured(0);

            }
        });

        swipeRefresh.setEnabled(featuredMode);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (searchView != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    }
                    searchView.clearFocus();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Queries of one character count as empty: typing "a" searches with "", while "ab"
                // searches with "ab".
                if (newText.length() > 1) {
                    searchKeyword = newText;
                } else {
                    searchKeyword = "";
                }
                // Each keystroke cancels the queued search and queues a new one, so a search runs
                // only after 1000 ms without text changes.
                searchHandler.removeMessages(1);
                searchHandler.sendEmptyMessageDelayed(1, 1000);
                return true;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusUtils.post(new CancelEvent());
            }
        });
    }

    private void setupAdapters() {
        if(featuredMode) {
            // Only the starting mode's adapter is built. In local mode featuredAdapter stays null,
            // so loadFeatured does nothing and isFeaturedShown returns false; in featured mode
            // loadMyMusic does nothing for the same reason.
            featuredAdapter = new MusicPickerAdapter(new TrackSearchSource(), Glide.with(this));
            featuredAdapter.addFooter();
            recyclerView.setAdapter(featuredAdapter);
        } else {
            // Not set on the view here; switchAdapter sets it when its first count load finishes.
            myMusicAdapter = new MusicPickerAdapter(Glide.with(this));
        }
    }

    private void requestFeatured(int page) {
        loadFeatured(page, Genres.getDefault(), "");
    }

    private void loadFeatured(int page, Genre genre, String keyword) {
        // One loading flag serves both lists. While any load is running, the latest request is
        // kept and runs once a callback clears the flag.
        if (loading && featuredAdapter != null) {
            pendingFeatured = true;
            pendingPage = page;
            pendingGenre = genre;
            pendingKeyword = keyword;
        }
        if (!loading && featuredAdapter != null) {
            loading = true;
            swipeRefresh.setRefreshing(true);
            featuredAdapter.loadTracks(new MusicPickerAdapter.MusicListener() {
                @Override
                public void onCountLoaded(int offset, boolean hasMore) {
                    featuredAdapter.notifyDataSetChanged();
                    switchAdapter(featuredOn); /* call this after featuredAdapter.notifyDataSetChanged(); */
                    updateEmptyState();
                    // The flag is cleared before runPendingFeatured so the replayed request can
                    // start instead of being stored again.
                    loading = false;
                    swipeRefresh.setRefreshing(false);
                    runPendingFeatured();
                }

                @Override
                public void onRangeLoaded(int code, int httpCode) {
                    loading = false;
                    swipeRefresh.setRefreshing(false);
                    runPendingFeatured();
                }
            }, false, keyword, genre);
        }
    }


    private void runPendingFeatured() {
        if (pendingFeatured) {
            pendingFeatured = false;
            loadFeatured(pendingPage, pendingGenre, pendingKeyword);
        }
    }

    private void requestMyMusic(int offset) {
        loadMyMusic(offset, "");
    }

    /**
     * Follows the same scheme as loadFeatured, but without the refresh indicator; only the keyword
     * is passed on to loadTracks.
     */
    private void loadMyMusic(int offset, String keyword) {
        if (loading && myMusicAdapter != null) {
            pendingMyMusic = true;
            pendingPage = offset;
            pendingKeyword = keyword;
        }
        if (!loading && myMusicAdapter != null) {
            loading = true;
            myMusicAdapter.loadTracks(new MusicPickerAdapter.MusicListener() {
                @Override
                public void onCountLoaded(int offset, boolean hasMore) {
                    myMusicAdapter.notifyDataSetChanged();
                    switchAdapter(featuredOff); /* call this after myMusicAdapter.notifyDataSetChanged(); */
                    updateEmptyState();
                    loading = false;
                    runPendingMyMusic();
                }

                @Override
                public void onRangeLoaded(int code, int httpCode) {
                    loading = false;
                    runPendingMyMusic();
                }
            }, false, keyword);
        }
    }

    private void runPendingMyMusic() {
        if (pendingMyMusic) {
            pendingMyMusic = false;
            loadMyMusic(pendingPage, pendingKeyword);
        }
    }

    /**
     * Receives MusicPickerEvent posts while the fragment is resumed and takes no action on them.
     */
    public void onEvent(MusicPickerEvent e) {
    }

    private boolean isFeaturedShown() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Compares against the adapter currently set, so it reports whichever list was bound last,
        // and returns false when either adapter is null.
        return (adapter != null && featuredAdapter != null && adapter.equals(featuredAdapter));
    }

    /**
     * Swapping the adapter also changes the span lookup, the empty message and which list a search
     * targets, since all three go through isFeaturedShown.
     */
    private boolean switchAdapter(boolean featuredMode) {
        if (featuredMode) {
            recyclerView.setAdapter(featuredAdapter);
            genreSpinner.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setAdapter(myMusicAdapter);
            genreSpinner.setVisibility(View.GONE);
        }
        return true;
    }

    private void updateEmptyState() {
        // Skipped when there is no activity or it is finishing, because getString below needs the
        // fragment attached.
        if (getActivity() == null || getActivity().isFinishing())
            return;
        // When the shown list has no items, the grid is hidden and the matching message is shown
        // in its place; otherwise the reverse.
        if (isFeaturedShown()) {
            boolean emptyFeatured = featuredAdapter.isEmpty();
            recyclerView.setVisibility(emptyFeatured ? View.GONE : View.VISIBLE);
            emptyTextView.setVisibility(emptyFeatured ? View.VISIBLE : View.GONE);
            emptyTextView.setText(getString(R.string.featured_music_not_available));
        } else {
            boolean emptyMyMusic = myMusicAdapter.isEmpty();
            recyclerView.setVisibility(emptyMyMusic ? View.GONE : View.VISIBLE);
            emptyTextView.setVisibility(emptyMyMusic ? View.VISIBLE : View.GONE);
            emptyTextView.setText(getString(R.string.my_music_empty_message));
        }
    }

    private void setupGenreSpinner() {
        List<String> list = new ArrayList<>();
        // Spinner entries are display names; onItemSelected maps the chosen name back to a Genre
        // through Genres.findByName.
        List<Genre> genres = Genres.copyAll();
        for(Genre g : genres) {
            list.add(g.getName(getActivity()));
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.layout_music_spinner, list);
        dataAdapter.setDropDownViewResource(R.layout.layout_music_spinner_item);
        genreSpinner.setAdapter(dataAdapter);
        genreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String genreName = parent.getItemAtPosition(position).toString();
                selectedGenre = Genres.findByName(genreName);
                // Choosing a genre restarts featured at page 0 with no keyword, even if search
                // text is present.
                loadFeatured(0, selectedGenre, "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Item Decoration to add some spaces between the items
     */
    static class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpaceItemDecoration(int space) {
            this.spacing = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every side gets the same spacing, so with 8 px two neighbouring items end up 16 px
            // apart, while the grid's outer edge gets 8 px.
            outRect.top = spacing;
            outRect.bottom = spacing;
            outRect.left = spacing;
            outRect.right = spacing;
        }

    }

    /**
     * Handler class to delay the search while user is still typing
     */
    static class SearchHandler extends Handler {
        private final WeakReference<MusicPickerFragment> fragmentRef;

        SearchHandler(MusicPickerFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // The reference is null once the fragment has been collected, and the message is then
            // dropped.
            MusicPickerFragment frag = fragmentRef.get();
            switch (msg.what) {
                case 1:
                    // searchKeyword stays null until the first text change, so no search runs
                    // before the user types.
                    if (frag != null && frag.searchKeyword != null) {
                        // The search targets whichever list is on screen, and a featured search
                        // keeps the selected genre.
                        if (frag.isFeaturedShown()) {
                            frag.loadFeatured(0, frag.selectedGenre, frag.searchKeyword);
                        } else {
                            frag.loadMyMusic(0, frag.searchKeyword);
                        }
                        Analytics.logEvent("Music_Search");
                    }
                    break;
                default:
                    break;
            }

        }

    }

}
