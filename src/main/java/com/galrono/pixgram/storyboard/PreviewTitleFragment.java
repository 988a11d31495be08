/*
 * Edits the slideshow title: the text comes from a dialog, and a color grid and a font grid style
 * it. Every edit, color pick or font pick is posted as a TitleChangedEvent on the editor bus. The
 * fragment is also subscribed to that bus from onCreate to onDestroy, and onEvent applies the
 * posted color and typeface to its own text field. The color and font controls are disabled and
 * dimmed whenever the trimmed title is empty.
 */
package com.galrono.pixgram.storyboard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.galrono.common.util.TouchDisabler;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.adapter.ColorAdapter;
import com.galrono.pixgram.adapter.FontAdapter;
import com.galrono.pixgram.adapter.SelectionSupport;
import com.galrono.pixgram.event.DoneEvent;
import com.galrono.pixgram.event.ShowProgressEvent;
import com.galrono.pixgram.event.TitleChangedEvent;
import com.galrono.pixgram.service.model.Fonts;
import com.galrono.pixgram.widget.IconicTextView;
import com.vlog.makers.R;

import java.util.ArrayList;

public class PreviewTitleFragment extends Fragment {

    /**
     * The typeface is kept in a field, not in the Bundle; bindViews uses it to preselect the
     * matching font and style the text field.
     */
    public static PreviewTitleFragment newInstance(String title, Typeface typeface) {
        PreviewTitleFragment fragment = new PreviewTitleFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        fragment.typeface = typeface;
        return fragment;
    }

    public String getTitle() {
        return getArguments().getString("title", null);
    }

    private View advancedControls;
    private EditText titleEdit;

    private RecyclerView colorList;
    private RecyclerView fontList;

    private IconicTextView colorTab;
    private IconicTextView fontTab;

    /**
     * One helper instance is shared by every RecyclerView that setRecyclerEnabled switches.
     */
    private TouchDisabler layoutHelper = new TouchDisabler();

    private ColorAdapter colorAdapter;
    private FontAdapter fontAdapter;
    private SelectionSupport fontSelector;
    private SelectionSupport colorSelector;
    private Typeface typeface;
    private Fonts fonts = Fonts.getShared();

    /**
     * Filled by loadColors, which must run before the ColorAdapter is built from it.
     */
    ArrayList<Integer> colorValues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate, paired with the unregister in onDestroy, keeps the subscription
        // alive across view recreation.
        PGApp.getEditor().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_fragment_preview_title_v2, container, false);

        bindViews(root);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        PGApp.getEditor().unregister(this);
        super.onDestroy();
    }

    public void bindViews(View root) {
        titleEdit = (EditText)root.findViewById(R.id.edittext_title);
        advancedControls = root.findViewById(R.id.layout_advance_controls);
        fontList = (RecyclerView)root.findViewById(R.id.list_title_fonts);
        colorList = (RecyclerView)root.findViewById(R.id.list_title_colors);

        String title = getTitle();
        // The controls start enabled only when the argument title is non-empty.
        if (null != title && title.length() > 0) {
            titleEdit.setText(title);
            setControlsEnabled(true);
        } else {
            setControlsEnabled(false);
        }

        // Added after setText, so the initial title does not post a TitleChangedEvent.
        titleEdit.addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input trims to empty and disables the controls; this event
                // carries the text only, with no typeface.
                String title = s.toString().trim();
                PGApp.getEditor().post(new TitleChangedEvent(title, 1, null));

                setControlsEnabled(title.length() > 0);
            }

        });

        titleEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-up action opens the dialog and is consumed; other actions return
                // false and go on to the EditText.
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    PGApp.getEditor().post(new ShowProgressEvent(1));
                    showTitleInputDialog(titleEdit);
                    return true;
                }
                return false;
            }
        });

        loadColors();
        colorAdapter = new ColorAdapter(getActivity(), colorValues);
        colorSelector = new SelectionSupport(colorAdapter);
        colorAdapter.setSelectionListener(colorSelector);
        colorList.setAdapter(colorAdapter);
        // With horizontal orientation the span count of 2 is the number of rows, so the colors
        // scroll sideways in two rows.
        colorList.setLayoutManager(new GridLayoutManager(getActivity(), 2, LinearLayoutManager.HORIZONTAL, false));
        colorSelector.setListener(new SelectionSupport.OnSelectionListener() {
            @Override
            public void onSelected(int position) {
                PGApp.getEditor().post(new TitleChangedEvent(null, colorAdapter.getColor(position), null));
            }
        });

        fontAdapter = new FontAdapter(getActivity(), fonts.fonts);
        fontSelector = new SelectionSupport(fontAdapter);
        fontAdapter.setSelectionSupport(fontSelector);
        fontList.setAdapter(fontAdapter);
        fontList.setLayoutManager(new GridLayoutManager(getActivity(), 2, LinearLayoutManager.HORIZONTAL, false));
        fontSelector.setListener(new SelectionSupport.OnSelectionListener() {
            @Override
            public void onSelected(int position) {
                PGApp.getEditor().post(new TitleChangedEvent(null, 1, fontAdapter.getFont(position).typeface));
            }
        });
        if (typeface != null) {
            // When the typeface is not in the list, nothing is selected or scrolled, but the text
            // field still uses the typeface.
            int idx = Fonts.indexOfTypeface(typeface);
            if (idx >= 0) {
                fontSelector.selectItem(idx);
                fontList.scrollToPosition(idx);
            }
            titleEdit.setTypeface(typeface);
        }

        colorTab = (IconicTextView)root.findViewById(R.id.color_select);
        colorTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tabs only swap which list is visible and which tab label gets the theme
                // color; selections stay as they are.
                colorList.setVisibility(View.VISIBLE);
                fontList.setVisibility(View.GONE);

                colorTab.setTextColor(getResources().getColor(R.color.text_theme_color));
                fontTab.setTextColor(getResources().getColor(R.color.app_main_text));
            }
        });

        fontTab = (IconicTextView)root.findViewById(R.id.font_select);
        fontTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorList.setVisibility(View.GONE);
                fontList.setVisibility(View.VISIBLE);

                fontTab.setTextColor(getResources().getColor(R.color.text_theme_color));
                colorTab.setTextColor(getResources().getColor(R.color.app_main_text));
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

    protected void loadColors()
    {
        // Each entry must be a string Color.parseColor accepts, such as "#RRGGBB", or it throws
        // IllegalArgumentException.
        String[] colors = getResources().getStringArray(R.array.colors_arrays);
        colorValues = new ArrayList<Integer>(colors.length);
        for (int i = 0; i < colors.length; i++) {
            colorValues.add(Color.parseColor(colors[i]));
        }
    }

    public void setControlsEnabled(boolean enabled) {
        setEnabledRecursive(advancedControls, enabled);
        // Dims the whole block to 20% opacity while it is disabled.
        advancedControls.setAlpha(enabled ? 1 : 0.2f);
    }

    public void showTitleInputDialog(final EditText edittext) {
        PGApp.getEditor().post(new ShowProgressEvent(1));
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View inputDialog = inflater.inflate(R.layout.dialog_text_input, null);
        EditText input = (EditText) inputDialog.findViewById(R.id.edittext_input);
        // append places the cursor after the trimmed current title.
        input.append(edittext.getText().toString().trim());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.preview_setting_ender_title));
        builder.setView(inputDialog);
        builder.setPositiveButton(getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String str = ((EditText) inputDialog.findViewById(R.id.edittext_input))
                        .getEditableText().toString();
                // Setting the text fires the TextWatcher, which trims it, posts the change and
                // updates the enabled state.
                edittext.setText(str);
                dialog.dismiss();
            }

        });
        builder.setNegativeButton(getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog dlg = builder.create();
        // Asks for the soft keyboard to be visible when the dialog opens.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }

    private void setEnabledRecursive(View view, boolean enabled) {
        // A RecyclerView's item children are not visited; its touch handling is switched through
        // TouchDisabler instead. Every other ViewGroup is walked depth-first, and each view,
        // groups included, then gets setEnabled.
        if (view instanceof RecyclerView) {
            setRecyclerEnabled((RecyclerView)view, enabled);
        } else if (view instanceof ViewGroup) {

            ViewGroup vg = (ViewGroup)view;
            int count = vg.getChildCount();
            for (int idx = 0; idx < count; idx++) {
                setEnabledRecursive(vg.getChildAt(idx), enabled);
            }
        }

        view.setEnabled(enabled);
    }

    private void setRecyclerEnabled(RecyclerView view, boolean enabled) {
        TouchDisabler.setTouchEnabled(view, layoutHelper, enabled);
    }

    /**
     * Called by the editor bus for every TitleChangedEvent, this fragment's own included, and it
     * applies only color and typeface; the title text in an event is not applied here.
     */
    public void onEvent(TitleChangedEvent event) {
        // 1 marks an event that carries no color
        if (event.color != 1) {
            titleEdit.setTextColor(event.color);
        }

        if (event.typeface != null) {
            titleEdit.setTypeface(event.typeface);
        }
    }
}
