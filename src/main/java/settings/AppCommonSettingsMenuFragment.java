package settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import util.DeviceInfo;
import util.LocaleUtils;
import app.util.Prefs;
import util.UserInfo;
import app.util.Utility;

import data.GameStats;

import base.PuzzleActivity;

import menu.MenuAdapter;
import menu.MenuItem;
import menu.MenuItemType;
import menu.MenuItemListener;

import dialogs.AdditionalMenuDialog;
import dialogs.AdditionalMenuDialog.AdditionalMenuListener;
import dialogs.LocaleDialog;
import dialogs.LocaleDialog.LocaleListener;
import dialogs.LoginDialog;
import dialogs.LoginDialog.LoginListener;
import puzzle.dialog.MessageDialog;
import puzzle.dialog.MessageDialog.MessageListener;
import dialogs.SoundDialog;
import dialogs.SoundDialog.SoundListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleHistoryActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LocaleItem;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuLayout;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;

public class AppCommonSettingsMenuFragment extends  Fragment implements MenuItemListener {
    private MenuLayout menuLayout;
    private RecyclerView menuItemsList;
    private RelativeLayout menuItemsHolder;
    private MenuAdapter menuAdapter;
    private MessageDialog exitDialog;
    private MessageDialog rateDialog;
    private LoginDialog loginDialog;
    private AdditionalMenuDialog additionalMenuDialog;
    private LocaleDialog localeDialog;
    private MessageDialog logoutDialog = null;
    private SoundDialog soundDialog;

    GoogleSignInOptions googleSignInOptions;
    GoogleSignInClient googleSignInClient;
    private final Handler handler = new Handler();

    private boolean compactMode = false;

    int googleSignInRequestCode = 63421;

    private CallbackManager facebookCallbackManager = null;

    private void logEvent(String event, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        Utility.logAnalyticsEvent(getContext(), event, bundle);
    }

    private void deleteAccount(final ResultCallback callback) {
        if (isLoggedIn()) {
            GameStats.getInstance().deleteUser(new ResultCallback() {
                @Override
                public void onResult(Object data) {
                    boolean result = (Boolean) data;
                    if (result) {
                        signOutGoogle();
                        if (LoginManager.getInstance() != null)
                            LoginManager.getInstance().logOut();
                        GameStats.getInstance().clearLocalData();
                        GameStats.getInstance().resetStats();
                        setNavigationEnabled();

                        Utility.logInfo("AppCommonSettingsMenuFragment", "User is permanently deleted!");
                        logEvent("user_auth", "logout_delete");
                        Utility.setAnalyticsUserProperty(getContext(), "authenticatedUser", "false");
                    } else {
                        Utility.logInfo("AppCommonSettingsMenuFragment", "Unable permanently delete user account!");
                        logEvent("user_auth", "unable_delete");
                    }
                    if (callback != null) callback.onResult(data);
                }
            });
        } else {
            if (callback != null) callback.onResult(false);
        }
    }

    private void logOut(final ResultCallback callback) {
        if (isLoggedIn()) {
            GameStats.getInstance().signOut(new ResultCallback() {
                @Override
                public void onResult(Object data) {
                    signOutGoogle();
                    if (LoginManager.getInstance() != null)
                        LoginManager.getInstance().logOut();
                    GameStats.getInstance().clearLocalData();
                    GameStats.getInstance().resetStats();
                    setNavigationEnabled();

                    logEvent("user_auth", "logout");
                    Utility.setAnalyticsUserProperty(getContext(), "authenticatedUser", "false");

                    if (callback != null) callback.onResult(data);
                }
            });
        }
    }

    private void logIn(final ResultCallback callback) {
        if (isLoggedIn()) {
            GameStats.getInstance().signIn(new ResultCallback() {
                @Override
                public void onResult(Object data) {
                    if (callback != null) callback.onResult(data);
                }
            });
            logEvent("user_auth", "login");
            Utility.setAnalyticsUserProperty(getContext(), "authenticatedUser", "true");
        }
    }

    private void ensureGoogleClient() {
        if (googleSignInOptions == null) {
            googleSignInOptions = new GoogleSignInOptions.Builder(
                    GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
        }
        if (googleSignInClient == null) {
            googleSignInClient = GoogleSignIn.getClient(getContext(), googleSignInOptions);
        }
    }

    private void initViews(View view) {
        menuLayout = view.findViewById(R.id.menuLayout);
        menuItemsList =  view.findViewById(R.id.menuItemsList);
        menuItemsHolder =  view.findViewById(R.id.menuItemsHolder);

        CustomLinearLayoutManager manager = new CustomLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        menuItemsList.setLayoutManager(manager);
        menuItemsList.setHasFixedSize(true);

        ArrayList<MenuItem> menuItems = buildMenuItems();
        menuAdapter = new MenuAdapter(menuItems, getContext(), this);
        menuItemsList.setAdapter(menuAdapter);
    }

    private void openPlayStoreRating() {
        // flag last rated time stamp...
        Prefs prefs = Prefs.getInstance(getContext());
        long time = new Date().getTime();
        prefs.putString("LastRateTime", String.valueOf(time));

        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
        logEvent("common_menu", "rate_open");
    }

    private void showMessageRes(int messageRes, boolean longDelay) {
        if (getActivity() instanceof PuzzleActivity) {
            long delay = longDelay ? 5000L : 4000L;
            ((PuzzleActivity) getActivity()).showMessageRes(messageRes, delay);
        } else if (getActivity() instanceof PuzzlePlayActivity) {
            long delay = longDelay ? 5000L : 4000L;
            ((PuzzlePlayActivity) getActivity()).showMessageRes(messageRes, delay);
        } else {
            int duration = longDelay ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getContext(), messageRes, duration);
            toast.show();
        }
    }

    private void showMessageText(String messageText, boolean longDelay) {
        if (messageText != null && messageText.length() > 0) {
            if (getActivity() instanceof PuzzleActivity) {
                long delay = longDelay ? 5000L : 4000L;
                ((PuzzleActivity) getActivity()).showMessageText(messageText, delay);
            } else if (getActivity() instanceof PuzzlePlayActivity) {
                long delay = longDelay ? 5000L : 4000L;
                ((PuzzlePlayActivity) getActivity()).showMessageText(messageText, delay);
            } else {
                int duration = longDelay ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(getContext(), messageText, duration);
                toast.show();
            }
        }
    }

    private void finishLogout(boolean deleteAccount) {
        try {
            setLoadingState(R.string.please_wait_dot_dot_dot, true);
            if (deleteAccount) {
                deleteAccount(new ResultCallback() {
                    @Override
                    public void onResult(Object data) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setLoadingState(R.string.please_wait_dot_dot_dot, false);
                                if ((Boolean) data) {
                                    postMessageRes(R.string.you_are_logged_out, false);
                                } else {
                                    postMessageRes(R.string.unable_to_delete_account, true);
                                }
                            }
                        }, 50L);
                    }
                });
            } else {
                logOut(new ResultCallback() {
                    @Override
                    public void onResult(Object data) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setLoadingState(R.string.please_wait_dot_dot_dot, false);
                                postMessageRes(R.string.you_are_logged_out, false);
                            }
                        }, 50L);
                    }
                });
            }
        } catch (Exception error) {
            Utility.logException(error);
        }
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private String getUserName() {
        if (isLoggedIn()) {
            return GameStats.getInstance().getUserName();
        }
        return "";
    }

    private String getUserDisplayName() {
        String result = "";
        if (isLoggedIn()) {
            UserInfo userInfo = GameStats.getInstance().getCurrentUser();
            if (userInfo != null)
                result = userInfo.getDisplayName();
        }
        return result;
    }

    private String buildDebugInfo() {
        StringBuilder result = new StringBuilder("");
        try {
            DeviceInfo deviceInfo = new DeviceInfo(getContext());
            result.append("--------------------------------");
            result.append("\nDo not edit or delete the following information,");
            result.append("\n").append(deviceInfo.getManufacturer());
            result.append(", ").append(deviceInfo.getModel());
            result.append(", ").append(deviceInfo.getOsVersion());
            result.append("\n").append(deviceInfo.getScreenSize());
            result.append("\n").append(deviceInfo.getLocale());
            result.append(", ").append(deviceInfo.getCountry());
            result.append(", ").append(deviceInfo.getTimezone());
            result.append("\n").append(isLoggedIn()).append(" ").append(getUserDisplayName());
            result.append("\n").append(getAccountInfo());
            result.append("\n--------------------------------\n");
        } catch (Exception error) {
            Utility.logException(error);
        }
        return result.toString();
    }

    private Uri createLogFileUri() {
        Uri logFileUri = null;
        try {
            // create log file
            String fileName = String.valueOf(new Date().getTime()) + ".log";
            String encodedData = Utility.encryptData("EXTRA_TEXT",
                    buildDebugInfo() + "\n\n" + Utility.getDiagnostics());

            File logFileStorage = new File(getContext().getFilesDir() + "/logs");
            if (!logFileStorage.exists()) logFileStorage.mkdir();
            File file = new File(logFileStorage.getAbsolutePath(), fileName);
            OutputStream os = new FileOutputStream(file);
            os.write(encodedData.getBytes());
            os.close();

            // get uri for the file
            String fileAuthority = "tek.games.net.jigsawpuzzle.provider";
            logFileUri = FileProvider.getUriForFile(getContext(), fileAuthority, file);

        } catch (Exception error) {
            Utility.logException(error);
        }
        return logFileUri;
    }

    private ArrayList<MenuItem> buildMenuItems() {
        boolean isLoggedIn = GameStats.isInitialized() && GameStats.getInstance().isSignedIn();

        ArrayList<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(MenuItemType.LOGIN, R.string.log_in,
                R.drawable.ic_person_outline_white_48dp, R.string.log_out,
                R.drawable.ic_face_white_48dp, !isLoggedIn));
        items.add(new MenuItem(MenuItemType.RATE, R.string.rate_us,
                R.drawable.ic_grade_white_48dp));
        items.add(new MenuItem(MenuItemType.SHARE, R.string.share_us,
                R.drawable.ic_share_white_48dp));
        items.add(new MenuItem(MenuItemType.OTHER, R.string.more_options,
                R.drawable.ic_apps_white_48dp));
        if (getActivity() instanceof PuzzleListActivity) {
            items.add(new MenuItem(MenuItemType.HISTORY, R.string.puzzle_history,
                    R.drawable.ic_history_white_48));
        }
        items.add(new MenuItem(MenuItemType.EXIT, R.string.exit,
                R.drawable.ic_exit_to_app_white_48dp));

        try {
            if (items.size() == 6) {
                if (Utility.isTabletDevice(getContext())) {
                    ViewGroup.LayoutParams lp = menuItemsHolder.getLayoutParams();
                    lp.height = (int) getContext().getResources().getDimension(R.dimen.settings_menu_six_items_height_dp_tablet);
                    menuItemsHolder.setLayoutParams(lp);
                } else {
                    ViewGroup.LayoutParams lp = menuItemsHolder.getLayoutParams();
                    lp.height = (int) getContext().getResources().getDimension(R.dimen.settings_menu_six_items_height_dp_phone);
                    menuItemsHolder.setLayoutParams(lp);
                }
            }
        } catch (Exception error) {
            Utility.logException(error);
        }

        return items;
    }

    private String getAccountInfo() {
        String result = "";
        if (GameStats.isInitialized())
            result = GameStats.getInstance().getAccountSummary();
        return result;
    }

    private boolean isLoggedIn() {
        boolean result = false;
        if (GameStats.isInitialized())
            result = GameStats.getInstance().isSignedIn();
        return result;
    }

    private void setMenuExpanded(boolean expand, boolean animate) {
        if (menuLayout != null)
            menuLayout.setExpanded(expand, animate);
    }

    public static AppCommonSettingsMenuFragment newInstance(boolean compactMode) {
        AppCommonSettingsMenuFragment fragment = new AppCommonSettingsMenuFragment();
        fragment.compactMode = compactMode;
        return fragment;
    }

    private void showAdditionalMenu() {
        if (additionalMenuDialog == null) {
            additionalMenuDialog = new AdditionalMenuDialog(
                    getContext(), compactMode, new AdditionalMenuListener() {
                @Override
                public void onOpen() {}

                @Override
                public void onItemClick(CompositeButton button, int id) {
                    switch (id) {
                        case 0:     // how to play
                            logEvent("common_menu", "ITEM_TUTORIAL");
                            postMessageRes(R.string.tutorial_not_available_here, true);
                            break;
                        case 1:     // contact
                            logEvent("common_menu", "ITEM_CONTACT");
                            sendFeedbackEmail(R.string.contact_email_subject);
                            break;
                        case 2:     // faq link
                            logEvent("common_menu", "ITEM_FAQ");
                            openLink(R.string.app_faq_link);
                            break;
                        case 3:     // privacy policy
                            logEvent("common_menu", "ITEM_PRIVACY");
                            openLink(R.string.app_privacy_link);
                            break;
                        case 4:     // feedback/support request
                            logEvent("common_menu", "ITEM_SUPPORT");
                            sendFeedbackEmail(R.string.support_email_subject);
                            break;
                        case 5:     // terms of use
                            logEvent("common_menu", "ITEM_TERMS");
                            openLink(R.string.app_terms_link);
                            break;
                        case 7: // choose locale
                            logEvent("common_menu", "ITEM_LOCALE");
                            showLocaleDialog();
                            break;
                        case 8:
                            logEvent("common_menu", "ITEM_MUSIC_SOUND");
                            showSoundDialog();
                            break;
                        case 9:
                            logEvent("common_menu", "ITEM_SORT");
                            sortPuzzles();
                            break;
                    }
                    if (additionalMenuDialog != null)
                        additionalMenuDialog.dismiss();
                }
            });
        }
        additionalMenuDialog.show();
        logEvent("common_menu", "additional_menu");
    }

    private void sendFeedbackEmail(int subjectRes) {
        String emailTo = getResources().getString(R.string.support_email_to);
        String emailSubject = getResources().getString(subjectRes);
        String emailText = getResources().getString(R.string.support_email_body);
        String message = "";
        Uri logFile = null;

        message += buildDebugInfo() + emailText + "\n\n";
        if (Utility.isLoggingEnabled()) {
            logFile = createLogFileUri();
        }

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        try {
            List<ResolveInfo> emailClients = getActivity().getPackageManager()
                    .queryIntentActivities(emailIntent, 0);
            String packageName = "";
            String className = "";
            if (emailClients.size() == 0) {
                postMessageText("No Email app found!", false);
            } else {
                for (ResolveInfo info : emailClients) {
                    if (info.activityInfo.packageName.equalsIgnoreCase("com.google.android.gm")) {
                        packageName = info.activityInfo.packageName;
                        className = info.activityInfo.name;
                        break;
                    }
                }
                if (packageName.length() == 0) {
                    for (ResolveInfo info : emailClients) {
                        String id = info.activityInfo.packageName.toLowerCase();
                        if (id.indexOf("mail") > -1) {
                            packageName = info.activityInfo.packageName;
                            className = info.activityInfo.name;
                            break;
                        }
                    }
                }
                if (packageName.length() > 0) {
                    emailIntent.setComponent(new ComponentName(packageName, className));
                    if (logFile != null) {
                        emailIntent.putExtra(Intent.EXTRA_STREAM, logFile);
                    }
                }
            }
            // open picker dialog
            emailIntent.setAction(Intent.ACTION_SEND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                emailIntent.setType("message/rfc822");
            if(emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(emailIntent);
            }
        } catch (Exception error) {
            Utility.logException(error);
        }
        logEvent("common_menu", "feedback_open");
    }

    private void goHome() {
        logEvent("common_menu", "home_request");
        Intent intent = new Intent(getActivity(), PuzzleListActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
        ActivityCompat.finishAffinity(getActivity());
    }

    private void showSoundDialog() {
        if (soundDialog == null) {
            soundDialog = new SoundDialog(getContext(),
                    compactMode, false, new SoundListener() {
                @Override
                public void onOpen() {}

                @Override
                public void onChoice(String choice) {}
            });
        }
        soundDialog.show();
    }

    private void openHistory() {
        if (!(getActivity() instanceof PuzzleHistoryActivity_ND)) {
            Intent intent = new Intent(getContext(), PuzzleHistoryActivity_ND.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
        }
    }

    private void sortPuzzles() {
        if (getActivity() instanceof PuzzleListActivity) {
            ((PuzzleListActivity) getActivity()).showSortDialog();
        }
    }

    private void openLink(int linkRes) {
        try {
            String link = getResources().getString(linkRes);
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(link));
            startActivity(intent);
        } catch (Exception error) {
            Utility.logException(error);
        }
    }

    private void setNavigationEnabled() {
        if (getActivity() instanceof PuzzleActivity) {
            ((PuzzleActivity)getActivity()).setNavigationEnabled(true);
        }
    }

    private void setLoadingState(int messageRes, boolean showLoading) {
        if (getActivity() instanceof PuzzleActivity) {
            if (showLoading) {
                ((PuzzleActivity)getActivity()).showLoading(0);
            } else {
                ((PuzzleActivity)getActivity()).hideLoading(0);
            }
        } else if (getActivity() instanceof PuzzlePlayActivity) {
            // no loading indicator on the play screen
        }
    }

    private void showLogoutAndDeleteDialog() {
        try {
            if (logoutDialog == null) {
                logoutDialog = new MessageDialog(
                        getContext(), compactMode, new MessageListener() {
                    @Override
                    public void onDismissed() {}

                    @Override
                    public void onButtonClicked(String choice) {
                        if (logoutDialog != null) {
                            logoutDialog.dismiss();
                            if (choice.equalsIgnoreCase("Positive")) {
                                finishLogout(false);
                            } else if (choice.equalsIgnoreCase("Negative")) {
                                finishLogout(true);
                            }
                        }
                    }
                });
            }
            if (isLoggedIn()) {
                UserInfo user = GameStats.getInstance().getCurrentUser();
                int drawable = R.drawable.ic_person_outline_white_48dp;
                if (user != null) {
                    if (user.getProvider().equalsIgnoreCase("google")) {
                        drawable = R.drawable.ic_google_logo_48dp;
                    } else if (user.getProvider().equalsIgnoreCase("facebook")) {
                        drawable = R.drawable.ic_fb_logo_48dp;
                    }
                }
                logoutDialog.setContent(R.string.please_confirm,
                        R.drawable.ic_delete_forever_white_48dp,
                        R.string.agree_to_sign_out_and_delete_account,
                        R.string.log_out, drawable,
                        R.string.logout_and_delete,
                        R.drawable.ic_delete_forever_white_48dp,
                        -1, -1);
                logoutDialog.showIcons();
                logoutDialog.show();
            }
        } catch (Exception error) {
            Utility.logException(error);
        }
    }

    private void showLocaleDialog() {
        if (localeDialog == null) {
            localeDialog = new LocaleDialog(getContext(), new LocaleListener() {
                @Override
                public void onLocaleSelected(LocaleItem item) {
                    if (item != null) {
                        localeDialog.dismiss();
                        LocaleUtils.applyLocale(getActivity(), item.getLocaleCode());
                    }
                }
            });
        }
        localeDialog.show();
    }

    private void postMessageRes(final int messageRes, final boolean longDelay) {
        if (isMainThread()) {
            showMessageRes(messageRes, longDelay);
        } else {
            Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessageRes(messageRes, longDelay);
                }
            });
        }
    }

    private void postMessageText(final String messageText, final boolean longDelay) {
        if (isMainThread()) {
            showMessageText(messageText, longDelay);
        } else {
            Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessageText(messageText, longDelay);
                }
            });
        }
    }

    private void signOutGoogle() {
        ensureGoogleClient();
        googleSignInClient.signOut()
                .addOnCompleteListener(getActivity(), new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                    }
                });
    }

    private void loginWithFacebook() {
        try {
            final LoginManager loginManager = LoginManager.getInstance();
            facebookCallbackManager = CallbackManager.Factory.create();
            loginManager.unregisterCallback(facebookCallbackManager);

            loginManager.registerCallback(facebookCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            Utility.logInfo("AppCommonSettingsMenuFragment", "FB login onSuccess");
                            AccessToken accessToken = loginResult.getAccessToken();
                            if (accessToken != null && !accessToken.isExpired()) {
                                GraphRequest request = GraphRequest.newMeRequest(
                                        accessToken,
                                        new GraphRequest.GraphJSONObjectCallback() {
                                            @Override
                                            public void onCompleted(JSONObject object, GraphResponse response) {
                                                if (object != null) {
                                                    UserInfo userInfo = UserInfo.fromJson(object);
                                                    if (userInfo != null && userInfo.isValid()) {
                                                        GameStats.getInstance(getContext())
                                                                .saveUser(userInfo);

                                                        String userName = getUserName();
                                                        if (userName != null && userName.length() > 0) {
                                                            String welcome = getResources().getString(R.string.welcome);
                                                            postMessageText(welcome + " '" + userName + "'", true);
                                                        } else {
                                                            postMessageRes(R.string.you_are_logged_in, false);
                                                        }
                                                        // sign-in locally
                                                        logIn(new ResultCallback() {
                                                            @Override
                                                            public void onResult(Object data) {
                                                                setNavigationEnabled();
                                                            }
                                                        });
                                                    } else {
                                                        Utility.logInfo("AppCommonSettingsMenuFragment", "invalid userInfo");
                                                        postMessageRes(R.string.unable_to_login_other_errors, false);
                                                    }
                                                } else {
                                                    Utility.logInfo("AppCommonSettingsMenuFragment", "null GraphRequest");
                                                    postMessageRes(R.string.unable_to_login_other_errors, false);
                                                }
                                            }
                                        });

                                Bundle bundle = new Bundle();
                                bundle.putString("fields", "id,email,name,first_name,last_name");
                                request.setParameters(bundle);
                                request.executeAsync();
                            } else {
                                Utility.logInfo("AppCommonSettingsMenuFragment", "null accessToken or isExpired");
                                postMessageRes(R.string.unable_to_login_other_errors, false);
                            }
                        }

                        @Override
                        public void onCancel() {
                            Utility.logInfo("AppCommonSettingsMenuFragment", "FB login onCancel");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            String errorMessage = error.getLocalizedMessage();
                            Utility.logInfo("AppCommonSettingsMenuFragment", "FB login onError " + (errorMessage != null ? errorMessage : ""));
                            String message = getResources().getString(R.string.unable_to_login_other_errors) + (errorMessage != null ? "\n" + errorMessage : "");
                            postMessageText(message, true);
                        }
                    });
    
            loginManager.logInWithReadPermissions(this, 
                            Arrays.asList("public_profile", "email"));
            logEvent("common_menu", "login_open");
        } catch (Exception error) {
            Utility.logException(error);
        }
    }

    private void loginWithGoogle() {
        ensureGoogleClient();
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, googleSignInRequestCode);
        logEvent("common_menu", "login_open");
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        switch (item.getType()) {
            case LOGIN:
                showLoginDialog();
                break;
            case SHARE:
                shareApp();
                break;
            case RATE:
                showRateDialog(true);
                break;
            case HISTORY:
                setMenuExpanded(true, false);
                openHistory();
                break;
            case OTHER:
                setMenuExpanded(true, false);
                showAdditionalMenu();
                break;
            case EXIT:
                showExitDialog(false, true);
                break;
            default:
                break;
        }
    }

    public void showExitDialog(boolean canGoHome, boolean fullExit) {
        if (exitDialog == null) {
            exitDialog = new MessageDialog(getContext(), compactMode, new MessageListener() {
                @Override
                public void onDismissed() {}

                @Override
                public void onButtonClicked(String choice) {
                    if (exitDialog != null) {
                        if (choice.equalsIgnoreCase("Positive")) {
                            ActivityCompat.finishAffinity(getActivity());
                            exitDialog.setAllowDismiss(false);
                            Prefs.getInstance(getContext()).clear();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    System.exit(0);
                                }
                            }, 1750L);
                        } else if (choice.equalsIgnoreCase("Neutral")) {
                            goHome();
                            exitDialog.setAllowDismiss(false);
                        } else {
                            exitDialog.dismiss();
                        }
                    }
                }
            });
        }

        if (fullExit) {
            if (canGoHome) {
                exitDialog.setContent(
                        R.string.please_confirm,
                        R.drawable.ic_help_outline_white_48dp,
                        R.string.agree_to_leave_game,
                        R.string.exit,
                        R.drawable.ic_exit_to_app_white_48dp,
                        R.string.cancel,
                        R.drawable.ic_clear_white_48dp,
                        R.string.home,
                        R.drawable.ic_home_gold_48dp);
                exitDialog.showIcons();
                exitDialog.showButtonsRow();
            } else {
                exitDialog.setContent(
                        R.string.exit_confirm,
                        R.drawable.ic_exit_to_app_white_48dp,
                        R.string.agree_to_exit_app,
                        R.string.exit,
                        R.drawable.ic_exit_to_app_gold_48dp,
                        R.string.cancel,
                        R.drawable.ic_clear_white_48dp,
                        -1,
                        -1);
                exitDialog.setAlternateLayout();
                exitDialog.showButtons();
            }
        } else {
            if (canGoHome) {
                exitDialog.setContent(
                        R.string.please_confirm,
                        R.drawable.ic_help_outline_white_48dp,
                        R.string.agree_to_go_to_home_screen,
                        -1,
                        -1,
                        R.string.cancel,
                        R.drawable.ic_clear_white_48dp,
                        R.string.home,
                        R.drawable.ic_home_gold_48dp);
                exitDialog.showIcons();
                exitDialog.showButtonsRow();
            }
        }
        exitDialog.show();
    }

    public void showRateDialog(boolean requestFeedback) {
        if (requestFeedback) {
            if (rateDialog == null) {
                rateDialog = new MessageDialog(getContext(), compactMode, new MessageListener() {
                    @Override
                    public void onDismissed() {}

                    @Override
                    public void onButtonClicked(String choice) {
                        if (rateDialog != null) {
                            if (choice.equalsIgnoreCase("Neutral")) {
                                rateDialog.dismiss();
                                openPlayStoreRating();
                            } else if (choice.equalsIgnoreCase("Positive")) {
                                rateDialog.dismiss();
                                sendFeedbackEmail(R.string.support_email_subject);
                            } else if (choice.equalsIgnoreCase("Negative")) {
                                rateDialog.dismiss();
                                logEvent("common_menu", "ITEM_FAQ");
                                openLink(R.string.app_faq_link);
                            } else {
                                rateDialog.dismiss();
                            }
                        }
                    }
                });
            }
            rateDialog.setContent(
                    R.string.rate_us,
                    R.drawable.ic_grade_white_48dp,
                    R.string.rate_game_or_give_feedback,
                    R.string.support,
                    R.drawable.ic_communication_1_white_48dp,
                    R.string.faq,
                    R.drawable.ic_faq_icon_white_48dp,
                    R.string.rate,
                    R.drawable.ic_grade_gold_48dp);
            rateDialog.showIcons();
            rateDialog.showButtonsRow();
            rateDialog.setCancelableOnTouch(true);
            rateDialog.show();
        } else {
            openPlayStoreRating();
        }
        logEvent("common_menu", "rate_request");
    }

    public void shareApp() {
        // flag last share timestamp...
        Prefs prefs = Prefs.getInstance(getContext());
        long time = new Date().getTime();
        prefs.putString("LastSharedTime", String.valueOf(time));

        String text = getResources().getString(R.string.app_share_link);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        sendIntent.setType("text/plain");
        try {
            startActivity(sendIntent);
        } catch (Exception error) {
            Utility.logException(error);
        }
        logEvent("common_menu", "share_open");
    }

    public void showLoginDialog() {
        if (loginDialog == null) {
            loginDialog = new LoginDialog(getContext(), compactMode, new LoginListener() {
                @Override
                public void onOpen() {}

                @Override
                public void onChoice(String choice) {
                    if (loginDialog != null) {
                        if (choice.equalsIgnoreCase("Positive") || choice.equalsIgnoreCase("Negative")) {
                            if (isLoggedIn()) {
                                if (choice.equalsIgnoreCase("Positive")) {
                                    setMenuExpanded(true, false);
                                    loginDialog.dismiss();
                                    if (loginDialog.isDeleteOptionChecked()) {
                                        showLogoutAndDeleteDialog();
                                    } else {
                                        finishLogout(false);
                                    }
                                } else {
                                    loginDialog.dismiss();
                                }
                            } else {
                                if (choice.equalsIgnoreCase("Negative")) {
                                    loginWithFacebook();
                                } else {
                                    loginWithGoogle();
                                }
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setMenuExpanded(true, false);
                                        loginDialog.dismiss();
                                    }
                                }, 150L);
                            }
                        } else {
                            loginDialog.dismiss();
                        }
                    }
                }
            });
        }
        if (isLoggedIn()) {
            UserInfo user = GameStats.getInstance().getCurrentUser();
            int drawable = R.drawable.ic_person_outline_white_48dp;
            if (user != null) {
                if (user.getProvider().equalsIgnoreCase("google")) {
                    drawable = R.drawable.ic_google_logo_48dp;
                } else if (user.getProvider().equalsIgnoreCase("facebook")) {
                    drawable = R.drawable.ic_fb_logo_48dp;
                }
            }
            loginDialog.setContent(
                    R.string.log_out,
                    R.drawable.ic_account_circle_white_48dp,
                    R.string.agree_to_sign_out,
                    R.string.log_out,
                    drawable,
                    R.string.cancel,
                    R.drawable.ic_clear_white_48dp);

            String userName = getUserName();
            if (userName != null && userName.length() > 0) {
                String text = getResources().getString(R.string.logout) + " '" + userName + "'";
                loginDialog.setUserGreeting(text);
            }
            String detail = getResources().getString(R.string.agree_to_sign_out);
            if (user != null) {
                detail = detail.replace("XX", "(" + user.getEmail() + ")");
            } else {
                detail = detail.replace("XX", "");
            }
            loginDialog.setDeleteOption(R.string.delete_my_account, false, false);
            loginDialog.setDetailText(detail);
            loginDialog.showButtons();
        } else {
            loginDialog.setContent(
                    R.string.login_request,
                    R.drawable.ic_account_circle_white_48dp,
                    R.string.agree_to_sign_in_multiple_providers,
                    R.string.log_in_via_google,
                    R.drawable.ic_google_logo_48dp,
                    R.string.log_in_via_facebook,
                    R.drawable.ic_fb_logo_48dp);
            loginDialog.showButtons();
            String foot = getResources().getString(R.string.privacy_policy_foot_note);
            String privacyText = getResources().getString(R.string.privacy_policy);
            String termsText = getResources().getString(R.string.terms_of_use);
            String privacyLink = getResources().getString(R.string.app_privacy_link);
            String termsLink = getResources().getString(R.string.app_terms_link);
            String detail = "";
            String privacyAnchor = "<a href=\"" + privacyLink + "\">" + privacyText + "</a>";
            String termsAnchor = "<a href=\"" + termsLink + "\">" + termsText + "</a>";
            detail = foot.replace("XX", privacyAnchor).replace("YY", termsAnchor);
            loginDialog.setHtmlDetail(detail);
        }
        loginDialog.show();
        logEvent("common_menu", "login_request");
    }

    public void showMenu(View anchor) {
        if (menuLayout != null) {
            ArrayList<MenuItem> menuItems = buildMenuItems();
            menuAdapter.setItems(menuItems);
            menuLayout.showAt(anchor, 75L, true, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == googleSignInRequestCode) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                UserInfo userInfo = UserInfo.fromGoogleAccount(result.getSignInAccount());
                if (userInfo != null && userInfo.isValid()) {
                    GameStats.getInstance(getContext()).saveUser(userInfo);
                    String userName = getUserName();
                    if (userName != null && userName.length() > 0) {
                        String welcome = getResources().getString(R.string.welcome);
                        postMessageText(welcome + " '" + userName + "'", true);
                    } else {
                        postMessageRes(R.string.you_are_logged_in, false);
                    }
                    // sign-in locally
                    logIn(new ResultCallback() {
                        @Override
                        public void onResult(Object data) {
                            setNavigationEnabled();
                        }
                    });
                } else {
                    postMessageRes(R.string.unable_to_login_other_errors, false);
                }
            } else {
                if (result != null) {
                    if (result.getStatus() != null) {
                        if (result.getStatus().getStatusCode() == CommonStatusCodes.NETWORK_ERROR) {
                            postMessageRes(R.string.unable_to_login_no_internet_connection, false);
                        } else {
                            postMessageRes(R.string.unable_to_login_other_errors, false);
                        }
                    } else {
                        postMessageRes(R.string.unable_to_login_other_errors, false);
                    }
                } else {
                    postMessageRes(R.string.unable_to_login_other_errors, false);
                }
            }
        } else {
            // process FB login
            if (facebookCallbackManager != null)
                facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (menuLayout != null) {
            if (isVisible()) {
                setMenuExpanded(false, false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_common_settings_menu, container, false);
        initViews(view);
        return view;
    }   
}
