/*
 * Settings screen: a list of preference rows from PreferenceAdapter, a close button and the app
 * version. While resumed it reacts to bus events. A login-state event logs into or out of
 * Facebook, and the others open the credits screen, the store page, a feedback email or the ad
 * consent form, or add a consent row. Facebook login returns through onActivityResult, which
 * forwards to the current CallbackManager. FacebookLoginCallback then stores the token and
 * refreshes the row saved in selectedPosition.
 */
package com.galrono.pixgram.storyboard;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galrono.analytics.Analytics;
import com.galrono.common.util.AppUtils;
import com.galrono.common.util.DeviceUtils;
import com.galrono.mediapicker.util.PermissionNotice;
import com.galrono.mediapicker.service.facebook.FacebookService;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.activity.CreditWebActivityV2;
import com.galrono.pixgram.adapter.PreferenceAdapter;
import com.galrono.pixgram.event.AdConsentEvent;
import com.galrono.pixgram.event.preference.CreditEvent;
import com.galrono.pixgram.event.preference.EuContentEvent;
import com.galrono.pixgram.event.preference.FeedbackEvent;
import com.galrono.pixgram.event.preference.LoginStateEvent;
import com.galrono.pixgram.event.preference.RateEvent;
import com.galrono.pixgram.font.DeviceInfo;
import com.galrono.pixgram.font.DialogUtils;
import com.galrono.pixgram.font.EventBusUtils;
import com.galrono.pixgram.service.ads.AdManager;
import com.galrono.pixgram.service.facebook.FacebookHelper;
import com.galrono.pixgram.widget.DividerDecoration;
import com.vlog.makers.R;

public class PreferenceFragment extends BaseFragment {

    public static String TAG = "PreferenceFragment";
    private View cancelButton;
    private RecyclerView recyclerView;
    private PreferenceAdapter adapter;
    private TextView versionText;
    private View contentView;
    /**
     * Target of forwarded activity results; loginWithFacebook swaps in a new one for each attempt.
     */
    private CallbackManager callbackManager;
    /**
     * Row to refresh after a login outcome, taken from the last LoginStateEvent; it starts at row
     * 0.
     */
    private int selectedPosition = 0;

    public static PreferenceFragment newInstance() {
        PreferenceFragment frag = new PreferenceFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so forwardActivityResult has a manager even before any login attempt from
        // this fragment.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preference, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);

        setupList();

        setupCancelButton();

        // Also creates and attaches the adapter, so adapter is null until the view exists;
        // refreshSelectedItem checks for that.
        setupVersion();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are handled only between onResume and onPause.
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
    }

    private void bindViews(View root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerview);
        cancelButton = root.findViewById(R.id.btn_cancel);
        versionText = (TextView) root.findViewById(R.id.version);
        contentView = root.findViewById(R.id.content_view);
    }

    private void setupList() {

        LinearLayoutManager ll = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(ll);
        recyclerView.addItemDecoration(new DividerDecoration(getContext()));
    }

    private void setupCancelButton() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity can be gone if the tap arrives while the fragment is detaching.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    private void setupVersion() {
        adapter = new PreferenceAdapter();
        recyclerView.setAdapter(adapter);

        // Prefixes the version with v, so version 2.1 shows as v2.1.
        versionText.setText("v" + AppUtils.getAppVersion(getActivity()));
    }

    private void refreshSelectedItem() {
        // Skips rows out of range, for example position 5 when the adapter has 4 items.
        if (selectedPosition >= 0 && adapter != null && adapter.getItemCount() > selectedPosition) {
            adapter.notifyItemChanged(selectedPosition);
        }
    }

    public void onEvent(LoginStateEvent event) {

        selectedPosition = event.position;

        // A true loggedIn asks for a login; false logs out at once and refreshes the row here,
        // since no callback follows a logout.
        if (event.loggedIn) {
            loginWithFacebook();
        } else {
            FacebookHelper.logOut();
            refreshSelectedItem();

            Analytics.logEvent("Fb_Logout");
        }
    }

    public void onEvent(CreditEvent event) {
        openCreditWeb();
    }

    public void onEvent(RateEvent event) {
        openRateApp();
        Analytics.logEvent("Rate");
    }

    public void onEvent(FeedbackEvent event) {
        sendFeedback();
        Analytics.logEvent("Feedback");
    }

    public void onEvent(EuContentEvent event) {
        openEuContent();
        Analytics.logEvent("EU_Conent");
    }

    public void onEvent(AdConsentEvent event) {
        // Only a granted consent adds a row; a refusal changes nothing here.
        if (event.isConsented()) {

            adapter.addConsentItem();
        }
    }

    /**
     * The event handler ignores the return value, which is always true.
     */
    boolean openCreditWeb() {

        launchActivity(new Intent(getActivity(), CreditWebActivityV2.class));

        return true;
    }

    boolean openRateApp() {
        // Opens the store page through the market URI scheme via launchActivity.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.slideshow"));
        launchActivity(i);
        return true;
    }

    boolean sendFeedback() {

        Intent i1 = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        i1.setType("message/rfc822");
        i1.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_addr)});
        i1.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_title));
        // The format string's placeholders must take the OS version, app version and device name
        // in this order.
        i1.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.feedback_content), DeviceInfo.getOsVersion(), DeviceInfo.getAppVersion(getActivity()), DeviceInfo.getDeviceName()));
        try {
            startActivity(Intent.createChooser(i1, getString(R.string.feedback_menu_title)));
        } catch (ActivityNotFoundException e1) {
            DialogUtils.showToastResId(getActivity(), R.string.suggest_email_error);
        }
        return true;
    }

    void openEuContent() {
        // The reset happens before the request, so the consent request starts from cleared consent
        // info.
        AdManager.resetConsentInfo(getContext());
        PGApp.getService().requestConsent(getActivity(), false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Needed for Facebook login: the SDK finishes a login only when the result reaches the
        // CallbackManager, which then calls FacebookLoginCallback.
        forwardActivityResult(requestCode, resultCode, data);
    }

    private void loginWithFacebook() {
        // A user who is already logged in gets no action and no row refresh.
        if (!FacebookHelper.isLoggedIn()) {
            // Without a network an error is shown and no login starts.
            if (!DeviceUtils.isNetworkAvailable()) {
                showErrorResource(R.string.network_error);
            } else {

                Analytics.logEvent("Fb_Log");

                // A new CallbackManager is made for each attempt; forwardActivityResult uses the
                // latest one.
                callbackManager = CallbackManager.Factory.create();

                // LoginManager is a singleton, so the callback is registered on the new manager
                // for results to reach this fragment.
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback());

                // The result comes back through onActivityResult, which forwards it to
                // callbackManager.
                LoginManager.getInstance().logInWithReadPermissions(this, FacebookService.readPermissions);
            }
        }
    }

    private void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private View getContentView() {
        return contentView;
    }

    private void showErrorMessage(String errorMessage) {
        // Errors and warnings are shown against content_view through PermissionNotice.
        PermissionNotice.showError(getActivity(), getContentView(), errorMessage, true);
    }

    private void showErrorResource(int resourceId) {
        PermissionNotice.showError(getActivity(), getContentView(), resourceId, true);
    }

    private void showWarningResource(int resourceId) {
        PermissionNotice.showWarning(getActivity(), getContentView(), resourceId, true);
    }

    /**
     * Raw FacebookCallback, so onSuccess receives an Object and casts it to LoginResult. Every
     * outcome refreshes selectedPosition so the row shows the new state.
     */
    private class FacebookLoginCallback implements FacebookCallback {

        @Override
        public void onSuccess(Object o) {
            handleLoginResult((LoginResult) o);
        }

        public void handleLoginResult(LoginResult loginResult) {
            // The token is stored even when some permissions were declined; the user is only
            // warned.
            FacebookService.setAccessToken(loginResult.getAccessToken());

            if (!FacebookService.hasNoDeclinedPermissions(loginResult.getAccessToken())) {
                showWarningResource(R.string.fb_permission_request_prompt);
            }

            // Loads the profile for the new token.
            Profile.fetchProfileForCurrentAccessToken();

            refreshSelectedItem();

            Analytics.logEvent("Fb_Logged");
        }

        @Override
        public void onCancel() {
            showErrorResource(R.string.fb_cancel_message);
            refreshSelectedItem();
        }

        @Override
        public void onError(FacebookException exception) {
            // A null exception shows no message but still refreshes the row.
            if (exception != null) {
                showErrorMessage(exception.getLocalizedMessage());
            }
            refreshSelectedItem();
        }
    }


}
