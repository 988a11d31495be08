/*
 * Shows the current media selection as a drag-reorderable grid and lets the user add, delete,
 * sort, resize and fit its items before moving on. The grid's column count and cell size come from
 * the project's output size, which is cached in layoutSize and saved back when the user picks a
 * new size from a bottom sheet. Per-item edits go through the app's ActionStack: an action is
 * pushed before the editor starts, and on resume the top action created from this activity is
 * applied to the original Media, completed and popped. Events and navigation requests go through
 * EventBusUtils, and this fragment is registered only between onResume and onPause.
 */
package com.galrono.pixgram.storyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.h6ah4i.android.widget.advrecyclerview.animator.BaseItemAnimator;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.galrono.mediapicker.activity.MediaPickerActivityV3;
import com.galrono.mediapicker.activity.MediaPickerVideoEditActivity;
import com.galrono.mediapicker.model.Media;
import com.galrono.mediapicker.model.SelectionManager;
import com.galrono.mediapicker.service.action.ActionStack;
import com.galrono.mediapicker.service.action.StackAction;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.activity.MediaChangeRoiActivity;
import com.galrono.pixgram.adapter.StoryboardAdapter;
import com.galrono.pixgram.config.AppConfig;
import com.galrono.pixgram.draganim.recycler.DragManager;
import com.galrono.pixgram.draganim.scale.ScaleItemAnimator;
import com.galrono.pixgram.event.MediaClickEvent;
import com.galrono.pixgram.event.MediaCropEvent;
import com.galrono.pixgram.event.MediaDeleteEvent;
import com.galrono.pixgram.event.StoryboardNavigationEvent;
import com.galrono.pixgram.font.DialogUtils;
import com.galrono.pixgram.font.DisplayUtils;
import com.galrono.pixgram.font.EventBusUtils;
import com.galrono.pixgram.font.FontUtils;
import com.galrono.pixgram.font.StringResources;
import com.galrono.pixgram.watermark.OutputSize;
import com.galrono.pixgram.watermark.Project;
import com.galrono.pixgram.watermark.ProjectManager;
import com.galrono.pixgram.widget.decoration.SpaceItemDecoration;
import com.vlog.makers.R;

import java.util.ArrayList;

/**
 * Storyboard V2 (contains a storyboard layout configuration)
 *
 */
public class StoryboardFragmentV2 extends BaseFragment
{
    public static String TAG = StoryboardFragmentV2.class.getSimpleName();

    /**
     * Column counts per output size: square and landscape use 2 columns and portrait uses 3.
     * DEFAULT_SPAN (2) covers any other OutputSize value in getGridSpan.
     */
    private static int SQUARE_SPAN = 2;
    private static int LANDSCAPE_SPAN = 2;
    private static int PORTRAIT_SPAN = 3;
    private static int DEFAULT_SPAN = SQUARE_SPAN;

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private StoryboardAdapter adapter;
    /**
     * Drag-enabled wrapper around adapter, and the adapter the RecyclerView actually holds. The
     * size menu re-sets this same instance to rebuild the grid.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private DragManager dragManager;
    private SpaceItemDecoration spaceDecoration;

    /**
     * Cached copy of the project's output size. It is read once in bindViews and changed only by
     * SizeMenuListener, which also writes it back to the project.
     */
    private OutputSize layoutSize;

    private View addButton;
    private View sizeButton;
    private View sortButton;
    private View fitButton;

    private View nextButton;
    private View cancelButton;
    private TextView titleView;

    /**
     * The arguments bundle is empty, because all state comes from SelectionManager and the current
     * project.
     */
    public static StoryboardFragmentV2 newInstance()
    {
        StoryboardFragmentV2 frag = new StoryboardFragmentV2();

        Bundle args = new Bundle();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_storyboard_v2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registration here is paired with unregister in onPause, so the onEvent handlers run only
        // while the fragment is resumed.
        EventBusUtils.register(this);

        // The list is refreshed before pending actions are processed, so the indexes used by
        // notifyItemChanged match what the adapter shows.
        refreshMedia();
        updateTitle();
        updateNextButton();
        processPendingActions();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        EventBusUtils.unregister(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Detaching the adapter lets the RecyclerView drop its item views and its reference to the
        // adapter.
        recyclerView.setAdapter(null);
    }

    private void bindViews(View root)
    {
        // This must run before createLayoutManager, because getGridSpan switches on layoutSize,
        // and a switch on a null enum throws NullPointerException.
        layoutSize = loadLayoutSize();
        recyclerView = (RecyclerView) root.findViewById(R.id.storyboard_grid);
        layoutManager = createLayoutManager();

        addButton = root.findViewById(R.id.btn_add);
        sizeButton = root.findViewById(R.id.btn_size);
        sortButton = root.findViewById(R.id.btn_sort);
        fitButton = root.findViewById(R.id.btn_fit);
        nextButton = root.findViewById(R.id.btn_next);
        cancelButton = root.findViewById(R.id.btn_cancel);
        titleView = (TextView) root.findViewById(R.id.title);

        // Order matters: setupRecycler wraps the adapter with dragManager and attaches it, so the
        // drag manager must already exist.
        setupDragManager();
        setupRecycler();
        setupClickListeners();
    }

    private GridLayoutManager createLayoutManager()
    {
        return new GridLayoutManager(getContext(), getGridSpan(), GridLayoutManager.VERTICAL, false);
    }

    private void setupDragManager()
    {
        dragManager = new DragManager();
        // The cast requires material_shadow_z3 to be a nine-patch drawable; any other drawable
        // type throws ClassCastException.
        dragManager.setShadow((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3));
        dragManager.setLongPressEnabled(true);
        dragManager.setSwipeEnabled(false);
        // A 600 ms drag animation, with a 0.12 scale factor that matches the ScaleItemAnimator
        // installed in setupRecycler.
        dragManager.setAnimationDuration(600);
        dragManager.setScaleFactor(0.12f);
        dragManager.setListener(new HapticDragListener());
    }

    /**
     * Only the start of a drag gives feedback, a long-press haptic pulse on the grid; moves, drops
     * and scrolls are ignored here.
     */
    private class HapticDragListener implements DragManager.DragListener
    {
        @Override
        public void onDragStarted(int position)
        {
            recyclerView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {}

        @Override
        public void onItemDropped(int fromPosition, int toPosition, boolean result) {}

        @Override
        public void onScrolled(int offsetX, int offsetY) {}
    }

    private void setupRecycler()
    {
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // The adapter shares the same list object that SelectionManager returns, sized for the
        // project's output size.
        adapter = new StoryboardAdapter(SelectionManager.getCurrentList(), loadLayoutSize(), Glide.with(this));
        // This must follow the adapter assignment, because updateItemSize skips the thumbnail size
        // while adapter is null.
        updateItemSize();

        // The RecyclerView gets the drag wrapper, not the raw adapter, so long-press reordering
        // works on the grid.
        wrappedAdapter = dragManager.wrapAdapter(adapter);
        recyclerView.setAdapter(wrappedAdapter);

        BaseItemAnimator animator = new ScaleItemAnimator(0.12f);
        recyclerView.setItemAnimator(animator);

        // The drag manager is attached after the adapter and animator are set on the RecyclerView.
        dragManager.attachTo(recyclerView);

        // Item spacing is the dimension resource adjusted for the column count, the same
        // calculation that computeItemSize and the size menu use.
        int defaultSpace = getActivity().getResources().getDimensionPixelSize(R.dimen.storyboard_item_space);
        int gridSpan = getGridSpan();
        int space = DisplayUtils.adjustSpanSpace(gridSpan, defaultSpace);
        spaceDecoration = new SpaceItemDecoration(space);
        recyclerView.addItemDecoration(spaceDecoration);

        updateTitle();
    }

    private void updateItemSize()
    {
        // computeItemSize reads layoutSize and the screen metrics, so it must be called again
        // whenever the size changes.
        Pair<Integer, Integer> size = computeItemSize();
        if(adapter != null)
            adapter.setThumbnailSize(size.first, size.second);
    }

    private void setupClickListeners()
    {
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), MediaPickerActivityV3.class);
                intent.putExtra("ask_for_result", true);
                // Request code 271 marks the picker; onActivityResult reloads the list and title
                // only when the picker returns RESULT_OK.
                startActivityForResult(intent, 271);
            }
        });

        sizeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new BottomSheet.Builder(getActivity(), R.style.DarkBottomSheetStyle)
                    .setSheet(R.menu.storyboard_menu_size)
                    .setTypeface(FontUtils.getDefaultTypeface(getActivity()))
                    .setCancelable(true)
                    .setListener(new SizeMenuListener())
                    .show();
            }
        });

        sortButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new BottomSheet.Builder(getActivity(), R.style.DarkBottomSheetStyle)
                    .setSheet(R.menu.storyboard_menu_sort)
                    .setTypeface(FontUtils.getDefaultTypeface(getActivity()))
                    .setCancelable(true)
                    .setListener(new SortMenuListener())
                    .show();
            }
        });

        fitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new BottomSheet.Builder(getActivity(), R.style.DarkBottomSheetStyle)
                    .setSheet(R.menu.storyboard_menu_fit)
                    .setTypeface(FontUtils.getDefaultTypeface(getActivity()))
                    .setCancelable(true)
                    .setListener(new FitMenuListener())
                    .show();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The flag is true for moving forward; cancel posts the same event type with
                // false.
                EventBusUtils.post(new StoryboardNavigationEvent(true));
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventBusUtils.post(new StoryboardNavigationEvent(false));
            }
        });
    }

    // -- DATA & VISIBILITY

    private void refreshMedia()
    {
        // The adapter is rebound to the current list, since it may have been replaced while
        // another screen was shown, and fully redrawn.
        adapter.setMediaList(SelectionManager.getCurrentList());
        adapter.notifyDataSetChanged();
    }

    private void updateTitle()
    {
        int moments = SelectionManager.getCurrentList().size();
        // Only a count above 1 uses the plural string, so 0 and 1 both use the singular one. For
        // example, 3 items produce the plural title formatted with 3.
        int titleRes = moments > 1 ? R.string.storyboard_moment_title_plural : R.string.storyboard_moment_title;
        titleView.setText(StringResources.getFormattedString(titleRes, moments));
    }

    private void updateNextButton()
    {
        // Guarded because the button is null until bindViews has run.
        if(nextButton != null)
        nextButton.setEnabled(!SelectionManager.isCurrentListEmpty());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 271 is the media picker; 270 and 269 run the same pending-action handlers as
        // onResume, which act only if the stack's top action belongs to this activity.
        switch(requestCode)
        {
            case 271:
                if(resultCode == Activity.RESULT_OK)
                {
                    adapter.setMediaList(SelectionManager.getCurrentList());
                    adapter.notifyDataSetChanged();
                    updateTitle();
                }
                break;

            case 270:
                applyRoiResult();
                break;

            case 269:
                applyEditResult();
                break;
        }
    }

    // -- EVENTS

    public void onEvent(MediaDeleteEvent event)
    {
        final Media media = event.media;
        if(media != null)
        {
            // Deleting the last item would leave an empty storyboard, so the user must confirm.
            // Yes clears the whole selection and navigates back; No leaves everything unchanged.
            if(SelectionManager.hasSingleItem())
            {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.storyboard_last_delete_message)
                    .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SelectionManager.clearSelection();
                            EventBusUtils.post(new StoryboardNavigationEvent(false));
                        }
                    })
                    .setNegativeButton(R.string.confirm_no, null)
                    .show();
                // The styling is applied to the dialog after show() has created it.
                DialogUtils.showStyledDialog(getActivity(), dialog);
            }
            else
            {
                // The index is read before toggleSelection, because the code treats the toggle as
                // removing the media and would not find it afterwards.
                int pos = SelectionManager.indexOfMedia(media);
                SelectionManager.toggleSelection(media);
                adapter.notifyItemRemoved(pos);
                updateTitle();
            }
        }
    }

    public void onEvent(MediaClickEvent event)
    {
        final Media media = event.media;
        if(media != null)
        {
            // The action is pushed before the editor starts, and processPendingActions applies its
            // result when this fragment resumes.
            launchRoiEditor(media);
            startActivity(new Intent(getActivity(), MediaChangeRoiActivity.class));
        }
    }

    public void onEvent(MediaCropEvent event)
    {
        final Media media = event.media;
        if(media != null)
        {
            // Same pattern as the click handler, but with the video editor as the target and an
            // edit flag in the parameters.
            launchVideoEditor(event.media);
            startActivity(new Intent(getActivity(), MediaPickerVideoEditActivity.class));
        }
    }

    // -- COMPLETE PENDING CALLBACK

    private void processPendingActions()
    {
        // Both handlers peek at the top of the stack. The first one to find an action created from
        // this activity consumes and pops it, and the second then sees the entry below it.
        applyRoiResult();
        applyEditResult();
    }

    private void launchRoiEditor(Media media)
    {
        // The original Media is kept as preProcessing, so the result can be copied onto the
        // instance that the selection list holds.
        StackAction action = new StackAction();
        action.setActivity(getActivity());
        action.setPreProcessing(media);

        Bundle parameters = new Bundle();
        parameters.putParcelable("media", media);
        // The editor receives the current output size along with the media under the keys "media"
        // and "size".
        parameters.putSerializable("size", layoutSize);
        action.parameters = parameters;

        action.setTargetClass(MediaChangeRoiActivity.class);

        ActionStack stack = PGApp.getMediaService();
        stack.push(action);
    }

    private void applyRoiResult()
    {
        ActionStack stack = PGApp.getMediaService();

        if(stack != null)
        {
            StackAction action = stack.peek();
            // Only an action whose activity matches this fragment's activity is handled; otherwise
            // the stack is left untouched.
            if(action != null && action.matchesActivity(getActivity()))
            {
                Bundle bundle = action.result;
                if(bundle != null)
                {
                    // The edited copy is not put into the list. Its matrix, scale type and ROI are
                    // copied onto the original object that the adapter already displays.
                    Media pre_processing = (Media) action.preProcessing;
                    Media changed = (Media) bundle.getParcelable("media");

                    if(adapter != null && changed != null)
                    {
                        pre_processing.setDisplay(changed.getMatrix(), changed.getScaleType());
                        pre_processing.setRoi(changed.getRoi());
                        int index = SelectionManager.indexOfMedia(pre_processing);
                        adapter.notifyItemChanged(index);
                    }
                }

                // The action is completed and popped whenever it matches, even without a result
                // bundle, so an edit with no result is discarded rather than retried.
                action.complete();
                stack.pop();
            }
        }
    }

    private void launchVideoEditor(Media media)
    {
        StackAction action = new StackAction();
        action.setActivity(getActivity());
        action.setPreProcessing(media);

        Bundle parameters = new Bundle();
        parameters.putParcelable("media", media);
        // The boolean "edit" is passed alongside the media.
        parameters.putBoolean("edit", true);
        action.parameters = parameters;

        action.setTargetClass(MediaPickerVideoEditActivity.class);

        ActionStack stack = PGApp.getMediaService();
        stack.push(action);
    }

    private void applyEditResult()
    {
        ActionStack stack = PGApp.getMediaService();

        if(stack != null)
        {
            StackAction action = stack.peek();
            if(action != null && action.matchesActivity(getActivity()))
            {
                Bundle bundle = action.result;
                if(bundle != null)
                {
                    Media pre_processing = (Media) action.preProcessing;
                    Media changed = (Media) bundle.getParcelable("media");

                    if(adapter != null && changed != null)
                    {
                        // Unlike the ROI path, nothing is copied from the returned media here;
                        // only the original item's row is redrawn.
                        int index = SelectionManager.indexOfMedia(pre_processing);
                        adapter.notifyItemChanged(index);
                    }
                }

                action.complete();
                stack.pop();
            }
        }
    }


    // -- HELPERS

    private Pair<Integer, Integer> computeItemSize()
    {
        // The spacing is recomputed the same way as in setupRecycler. A cell size is then chosen
        // by output size, with half the spacing as the last argument.
        int defaultSpace = getActivity().getResources().getDimensionPixelSize(R.dimen.storyboard_item_space);
        int gridSpan = getGridSpan();
        int space = DisplayUtils.adjustSpanSpace(gridSpan, defaultSpace);
        Pair<Integer, Integer> pair = null;

        switch(layoutSize)
        {
            case SQUARE:
                pair = DisplayUtils.squareCellSize(gridSpan, space, space/2);
                break;

            case LANDSCAPE:
                pair = DisplayUtils.landscapeCellSize(gridSpan, space, space/2);
                break;

            case PORTRAIT:
                pair = DisplayUtils.portraitCellSize(gridSpan, space, space/2);
                break;

            // Any output size other than the three listed falls back to square cells.
            default:
                pair = DisplayUtils.squareCellSize(gridSpan, space, space/2);
                break;
        }

        return pair;
    }

    private int getGridSpan()
    {
        // Starts at DEFAULT_SPAN, so an output size without a case keeps 2 columns.
        int gridSpan = DEFAULT_SPAN;

        switch(layoutSize)
        {
            case SQUARE:
                gridSpan = SQUARE_SPAN;
                break;

            case LANDSCAPE:
                gridSpan = LANDSCAPE_SPAN;
                break;

            case PORTRAIT:
                gridSpan = PORTRAIT_SPAN;
                break;
        }

        return gridSpan;
    }

    private OutputSize loadLayoutSize()
    {
        // The output size lives on the current project in the ProjectManager singleton.
        return ProjectManager.getInstance().getProject().getOutputSize();
    }

    private void saveLayoutSize(OutputSize size)
    {
        // Mutates the current project object in place; nothing else here persists it.
        Project project = ProjectManager.getInstance().getProject();
        project.setOutputSize(size);
    }

    // -- LISTENERS

    private class SizeMenuListener implements BottomSheetListener
    {
        @Override
        public void onSheetShown(BottomSheet bottomSheet)
        {}

        @Override
        public void onSheetItemSelected(BottomSheet bottomSheet, MenuItem menuItem)
        {
            // The grid is rebuilt only if the chosen size differs from the current one, so
            // choosing the active size does nothing.
            boolean updated = false;

            if(menuItem.getItemId() == R.id.size_square)
            {
                if(layoutSize != OutputSize.SQUARE)
                {
                    layoutSize = OutputSize.SQUARE;
                    updated = true;
                }
            }
            else if(menuItem.getItemId() == R.id.size_portrait)
            {
                if(layoutSize != OutputSize.PORTRAIT)
                {
                    layoutSize = OutputSize.PORTRAIT;
                    updated = true;
                }
            }
            else if(menuItem.getItemId() == R.id.size_landscape)
            {
                if(layoutSize != OutputSize.LANDSCAPE)
                {
                    layoutSize = OutputSize.LANDSCAPE;
                    updated = true;
                }
            }

            if(updated)
            {
                // The size is saved first, so loadLayoutSize and any later screen see the new
                // value.
                saveLayoutSize(layoutSize);

                // Normalize
                SelectionManager.resetAllMedia();
                // Spans
                layoutManager = createLayoutManager();
                // Item size & spans
                adapter.setGridSize(layoutSize);
                // This must follow adapter.setGridSize and use the new layoutSize, because
                // computeItemSize and getGridSpan read that field. For example, switching to
                // portrait gives 3 columns and portrait cells.
                updateItemSize();
                // Refresh all items
                recyclerView.setLayoutManager(layoutManager);
                // The old decoration is removed before the new one is added; otherwise both
                // spacings would apply.
                recyclerView.removeItemDecoration(spaceDecoration);
                int defaultSpace = getActivity().getResources().getDimensionPixelSize(R.dimen.storyboard_item_space);
                spaceDecoration = new SpaceItemDecoration(DisplayUtils.adjustSpanSpace(getGridSpan(), defaultSpace));
                recyclerView.addItemDecoration(spaceDecoration);
                // Detaching and reattaching the same wrapped adapter discards the existing item
                // views, so every cell is rebuilt at the new size.
                recyclerView.setAdapter(null);
                recyclerView.setAdapter(wrappedAdapter);
            }
        }

        @Override
        public void onSheetDismissed(BottomSheet bottomSheet, int dismissEvent)
        {}
    }

    private class SortMenuListener implements BottomSheetListener
    {
        @Override
        public void onSheetShown(BottomSheet bottomSheet)
        {}

        @Override
        public void onSheetItemSelected(BottomSheet bottomSheet, MenuItem menuItem)
        {
            // Starts with the current list, so an unrecognised menu item still rebinds and redraws
            // the unchanged list.
            ArrayList<Media> media = SelectionManager.getCurrentList();

            if(menuItem.getItemId() == R.id.old2new)
            {
                media = SelectionManager.sortByDateAsc();
            }
            else if(menuItem.getItemId() == R.id.new2old)
            {
                media = SelectionManager.sortByDateDesc();
            }
            else if(menuItem.getItemId() == R.id.shuffle)
            {
                media = SelectionManager.shuffle();
            }

            // Each sort method returns a list that is bound to the adapter before a full redraw.
            adapter.setMediaList(media);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onSheetDismissed(BottomSheet bottomSheet, int dismissEvent)
        {}
    }

    private class FitMenuListener implements BottomSheetListener
    {
        @Override
        public void onSheetShown(BottomSheet bottomSheet)
        {}

        @Override
        public void onSheetItemSelected(BottomSheet bottomSheet, MenuItem menuItem)
        {
            if(menuItem.getItemId() == R.id.fit)
            {
                // The fit mode is a global AppConfig setting rather than per item, so every cell
                // is redrawn afterwards.
                AppConfig.setImageFit(AppConfig.FIT_MODE);
            }
            else if(menuItem.getItemId() == R.id.fill)
            {
                AppConfig.setImageFit(AppConfig.FILL_MODE);
            }

            // This runs for any selected item, including one that matches neither option.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onSheetDismissed(BottomSheet bottomSheet, int dismissEvent)
        {}
    }
}
