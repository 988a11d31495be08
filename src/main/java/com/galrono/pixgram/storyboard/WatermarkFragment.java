/*
 * Lets the user set a text watermark for a movie preview, with its text, colour and font, and
 * announces every change on the shared editor event bus as a WatermarkChangedEvent. bindViews
 * wires the checkbox, the text box, the colour and font grids and the two done buttons, and also
 * restores state from the arguments built by newInstance. The watermark controls stay hidden
 * behind an unlock group until the service reports the watermark unlocked or a saved invitation
 * flag is set. The user sets that flag through the share-app chooser, whose result comes back
 * through onActivityResult. onEvent applies colour and typeface changes from the bus to the text
 * box, and it treats a colour of 1 or a null typeface as unchanged.
 */
package com.galrono.pixgram.storyboard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.galrono.analytics.Analytics;
import com.galrono.common.util.AppUtils;
import com.galrono.common.util.DialogHelper;
import com.galrono.common.util.TouchDisabler;
import com.galrono.glmovie.player.TextOverlay;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.adapter.ColorAdapter;
import com.galrono.pixgram.adapter.FontAdapter;
import com.galrono.pixgram.adapter.SelectionSupport;
import com.galrono.pixgram.event.DoneEvent;
import com.galrono.pixgram.event.ShowProgressEvent;
import com.galrono.pixgram.event.WatermarkChangedEvent;
import com.galrono.pixgram.service.model.Fonts;
import com.galrono.pixgram.widget.IconicTextView;
import com.vlog.makers.R;

import java.util.ArrayList;

public class WatermarkFragment extends Fragment {
    private CheckBox watermarkCheckBox;
    private EditText watermarkEdit;
    private View watermarkUnlocker;

    private ColorAdapter colorAdapter;
    private RecyclerView colorList;
    private FontAdapter fontAdapter;
    private RecyclerView fontList;
    ArrayList<Integer> colors;

    private IconicTextView colorSelectButton;
    private IconicTextView fontSelectButton;
    private SelectionSupport colorClickableAdapter;
    private SelectionSupport fontClickableAdapter;

    private ViewGroup settingsLayout;
    private View advanceControls;
    private View unlockGroup;

    /**
     * Placeholder only: loadColors overwrites it during bindViews, before any listener can read
     * it.
     */
    private int watermarkColor = 0xffffff;
    private Typeface fontTypeface;

    /**
     * Preference key for the boolean that marks the watermark as unlocked through sharing.
     */
    final String invitationClickedKey = "INTENT_INVITATION_CLICKED";
    final String receipientsKey = "FACEBOOK_INVITATION_RECEIPIENTS";
    private TouchDisabler animationUtil = new TouchDisabler();
    private Fonts fonts = Fonts.getShared();
    /**
     * Typeface of the incoming overlay. newInstance sets it on the instance directly, not in the
     * argument Bundle, and bindViews reads it to preselect a font.
     */
    private Typeface watermarkTypeface;

    /**
     * Stores the overlay text under "watermark" in the arguments. A null overlay leaves the
     * arguments empty, so getWatermark returns null and the checkbox starts unchecked.
     */
    public static WatermarkFragment newInstance(TextOverlay watermarkParam) {
        WatermarkFragment watermarkFragment = new WatermarkFragment();
        final Bundle args = new Bundle();
        if (watermarkParam != null) {
            args.putString("watermark", watermarkParam.text);
            watermarkFragment.watermarkTypeface = watermarkParam.typeface;
        }

        watermarkFragment.setArguments(args);
        return watermarkFragment;
    }

    public WatermarkFragment() {
        // Starts from the font currently selected in the shared Fonts list, so a checkbox toggle
        // before any font tap still sends a typeface.
        fontTypeface = fonts.getSelectedFont().typeface;
    }

    public String getWatermark() {
        // Returns null when no text was stored; this relies on arguments having been set, as
        // newInstance does.
        return getArguments().getString("watermark", null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; while registered, the fragment can get its own
        // WatermarkChangedEvent posts in onEvent.
        PGApp.getEditor().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_fragment_preview_watermark_v2, container, false);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 20 matches the request from shareApp. resultCode is not checked, so any return from
        // the chooser saves the flag, and needsUnlock then reports true and shows the settings.
        if (requestCode == 20) {
            saveInvitation(true);
            setWatermarkEnabled(needsUnlock());
            Analytics.logTimedEvent("sent_unlock_watermark_intent", false);
        }
    }

    public void bindViews(View root) {
        settingsLayout = (ViewGroup) root.findViewById(R.id.layout_watermark_setting);
        watermarkCheckBox = (CheckBox) root.findViewById(R.id.checkbox_watermark);
        unlockGroup = root.findViewById(R.id.watermark_unlock_group);
        advanceControls = root.findViewById(R.id.layout_advance_controls);
        View doneBtnSetting = root.findViewById(R.id.layout_done_setting);
        doneBtnSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PGApp.getEditor().post(new DoneEvent());
            }
        });
        View doneBtnUnlock = root.findViewById(R.id.layout_done_unlock);
        doneBtnUnlock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PGApp.getEditor().post(new DoneEvent());
            }
        });

        // Set before the listener is attached, so this initial state posts no event.
        watermarkCheckBox.setChecked(getWatermark() != null && getWatermark().length() > 0);
        watermarkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                String customWatermark = watermarkEdit.getText().toString().trim();
                // Checked with an empty box falls back to the app name, for example "" becomes the
                // app name; unchecked sends "", which removes the watermark.
                String s = isChecked ? (customWatermark.length() > 0 ? customWatermark : AppUtils.getAppName(getActivity())) : "";
                PGApp.getEditor().post(new WatermarkChangedEvent(s, watermarkColor, fontTypeface));
            }
        });

        // Called before watermarkEdit is found; setWatermarkEnabled uses only the checkbox and
        // layouts, so this order works.
        setWatermarkEnabled(needsUnlock());
        watermarkEdit = (EditText) root.findViewById(R.id.edittext_watermark);
        watermarkEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only the finger lift opens the dialog and consumes the event. Other actions
                // return false so the EditText handles them normally.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    PGApp.getEditor().post(new ShowProgressEvent(1));
                    showWatermarkInputDialog(watermarkEdit);
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Text equal to the app name, ignoring case, is treated as the default watermark. It stays
        // out of the box and the colour and font controls stay dimmed, while the checkbox, set
        // earlier, is still checked.
        String watermark = getWatermark();
        if (watermark != null && watermark.length() > 0 && !watermark.equalsIgnoreCase
                (PGApp.getAppString(R.string.app_name))) {
            watermarkEdit.setText(watermark);
            setAdvanceControlsEnabled(true);
        }
        else
        {
            setAdvanceControlsEnabled(false);
        }

        // Attached after the initial setText so the restored text does not post an event.
        watermarkEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String watermark = editable.toString().trim();
                // Colour 1 and a null typeface tell the handler to keep the current colour and
                // font. Changing the checkbox below may post a second event: typing the first
                // character "A" flips it from unchecked to checked, and its listener sends "A"
                // with watermarkColor and fontTypeface.
                PGApp.getEditor().post(new WatermarkChangedEvent(watermark, 1, null));
                watermarkCheckBox.setChecked(watermark.length() > 0);
                setAdvanceControlsEnabled(watermark.length() > 0);
            }
        });

        loadColors();
        colorList = (RecyclerView) root.findViewById(R.id.list_colors);
        colorList.setHasFixedSize(true);
        colorAdapter = new ColorAdapter(getActivity(), colors);
        colorClickableAdapter = new SelectionSupport(colorAdapter);
        colorAdapter.setSelectionListener(colorClickableAdapter );
        colorList.setAdapter(colorAdapter);
        // Two rows scrolling sideways; the font grid below uses the same layout.
        colorList.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.HORIZONTAL, false));
        colorClickableAdapter.setListener(new SelectionSupport.OnSelectionListener() {
            @Override
            public void onSelected(int position) {
                watermarkColor = colorAdapter.getColor(position);
                // Null text, so only the colour is meant to change.
                PGApp.getEditor().post(new WatermarkChangedEvent(null, watermarkColor, null));
            }
        });




        fontList = (RecyclerView) root.findViewById(R.id.list_fonts);
        fontList.setHasFixedSize(true);
        fontAdapter = new FontAdapter(getActivity(), fonts.fonts);
        fontClickableAdapter = new SelectionSupport(fontAdapter);
        fontAdapter.setSelectionSupport(fontClickableAdapter);
        fontList.setAdapter(fontAdapter);
        fontList.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.HORIZONTAL, false));
        fontClickableAdapter.setListener(new SelectionSupport.OnSelectionListener() {
            @Override
            public void onSelected(int position) {
                fontTypeface = fontAdapter.getFont(position).typeface;
                // Colour 1 keeps the current colour, so only the font changes.
                PGApp.getEditor().post(new WatermarkChangedEvent(null, 1, fontTypeface));
            }
        });
        if (watermarkTypeface != null) {
            // A negative index means the typeface is not in the list; then only the text box gets
            // the font, and no grid item is selected.
            int idx = Fonts.indexOfTypeface(watermarkTypeface);
            if (idx >= 0) {
                fontClickableAdapter.selectItem(idx);
                fontList.scrollToPosition(idx);
            }

            watermarkEdit.setTypeface(watermarkTypeface);
        }

        colorSelectButton = (IconicTextView) root.findViewById(R.id.color_select);
        // The colour and font buttons switch which grid is visible, one at a time, and tint the
        // active button with the theme colour.
        colorSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorList.setVisibility(View.VISIBLE);
                fontList.setVisibility(View.GONE);
                colorSelectButton.setTextColor(getResources().getColor(R.color.text_theme_color));
                fontSelectButton.setTextColor(getResources().getColor(R.color.app_main_text));

            }
        });

        fontSelectButton = (IconicTextView) root.findViewById(R.id.font_select);
        fontSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorList.setVisibility(View.GONE);
                fontList.setVisibility(View.VISIBLE);
                fontSelectButton.setTextColor(getResources().getColor(R.color.text_theme_color));
                colorSelectButton.setTextColor(getResources().getColor(R.color.app_main_text));

            }
        });
    }

    public void showWatermarkInputDialog(final EditText edittext) {
        // The touch listener also posts this event just before calling here, so a tap on the box
        // posts it twice.
        PGApp.getEditor().post(new ShowProgressEvent(1));
        final View inputDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_text_input, null);

        final EditText input = (EditText) inputDialog.findViewById(R.id.edittext_input);
        // append leaves the cursor after the current trimmed text.
        input.append(edittext.getText().toString().trim());

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.preview_setting_enter_watermark));
        builder.setView(inputDialog);
        builder.setPositiveButton(getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                EditText scene_name_input = (EditText) inputDialog.findViewById(R.id.edittext_input);
                String str = scene_name_input.getEditableText().toString();
                // Setting the text fires the TextWatcher, which trims it, posts the change and
                // updates the checkbox and the controls.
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
        // Requests the soft keyboard as soon as the dialog shows.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }


    protected void loadColors() {
        String[] values = getResources().getStringArray(R.array.colors_arrays);

        colors = new ArrayList<Integer>(values.length);
        for (int i = 0; i < values.length; ++i) {
            // Color.parseColor throws IllegalArgumentException on any entry it cannot parse.
            colors.add(Color.parseColor(values[i]));
        }

        // The default colour is entry 16, so the array needs at least 17 entries or this throws
        // IndexOutOfBoundsException.
        watermarkColor=colors.get(16);

    }


    public void setWatermarkEnabled(boolean support) {
        // true shows the settings and enables the checkbox; false hides them and shows the unlock
        // group, whose click opens the unlock prompt.
        if (support) {
            watermarkCheckBox.setEnabled(true);
            settingsLayout.setVisibility(View.VISIBLE);
            unlockGroup.setVisibility(View.GONE);
        } else {
            watermarkCheckBox.setEnabled(false);
            settingsLayout.setVisibility(View.GONE);
            unlockGroup.setVisibility(View.VISIBLE);
            unlockGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logTimedEvent("try_to_unlock_watermark", false);
                    showUnlockDialog();
                }
            });
        }
    }

    private boolean needsUnlock()
    {
        // true when the service reports the watermark as not locked, or when the invitation flag
        // was saved earlier; true enables the controls.
        return !PGApp.getService().isWatermarkLocked() || isInvited();
    }


    private void shareApp() {
        String shareSubject = String.format(getString(R.string.share_app_intent_content_title));
        String shareBody = String.format(getString(R.string.share_app_intent_content));
        String title = getString(R.string.share_app_intent_title);

        Intent i = new Intent(android.content.Intent.ACTION_SEND);

        i.setType("text/plain");

        // Subject and body are attached only when the subject text is non-empty; otherwise the
        // intent carries neither.
        if (shareSubject != null && !shareSubject.isEmpty()) {
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
            i.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        }
        // Request code 20 is handled in onActivityResult.
        startActivityForResult(Intent.createChooser(i, title), 20);
    }


    private void saveInvitation(boolean invitated) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(invitationClickedKey, invitated);
        // commit writes synchronously, so isInvited sees the flag right away in onActivityResult.
        editor.commit();
    }

    private boolean isInvited() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false when the key has never been written.
        return sp.getBoolean(invitationClickedKey, false);
    }


    private void showUnlockDialog() {
        PGApp.getEditor().post(new ShowProgressEvent(1));
        String message = getString(R.string.unlock_watermark_prompt);
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.unlock_watermark_prompt_title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the share chooser; the unlock itself happens when that activity
                        // returns.
                        shareApp();
                        Analytics.logTimedEvent("unlock_watermark_confirm", false);
                    }
                })
                .setNegativeButton(R.string.confirm_no, null)
                .show();

        // Styles the dialog after show(), since show returns the dialog already built.
        DialogHelper.styleDialog(getActivity(), dialog);
    }

    public void setAdvanceControlsEnabled(boolean enable)
    {
        setViewEnabled(advanceControls, enable);
        // Dims the disabled controls to 20% opacity.
        advanceControls.setAlpha(enable ? 1.0f : 0.2f);
    }

    private void setViewEnabled(View view, boolean enable) {

        // RecyclerView is checked first because it is also a ViewGroup; its item children are not
        // walked, and touch is toggled through TouchDisabler instead.
        if (view instanceof RecyclerView) {
            setListEnabled((RecyclerView)view, enable);
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;

            for ( int i = 0; i < vg.getChildCount(); ++i ) {
                setViewEnabled(vg.getChildAt(i), enable);
            }
        }
        // Runs in every branch, so each container is enabled or disabled as well as its children.
        view.setEnabled(enable);
    }

    private void setListEnabled(RecyclerView view, boolean enable) {
        TouchDisabler.setTouchEnabled(view, animationUtil, enable);
    }


    public void onEvent(WatermarkChangedEvent event)
    {
        // a color of 1 means the color is left unchanged
        if(event.color!=1)
            watermarkEdit.setTextColor(event.color);


        if(event.typeface!=null)
            watermarkEdit.setTypeface(event.typeface);
    }

}
