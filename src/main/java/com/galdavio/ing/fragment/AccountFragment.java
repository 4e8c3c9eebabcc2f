/*
 * Drives the login screen: a username and password form, Weibo and QQ sign-in, registration and
 * browsing without an account. Each sign-in path ends in a Volley request returning a Session,
 * which is stored through ThingsApp, returned to the caller under key_session with
 * RESULT_FIRST_USER, and followed by the main or confirm screen before the host activity finishes.
 * QQ SDK results travel as an OpenIdLoginEvent over the event bus, which the fragment joins from
 * attach to detach; web OAuth fallbacks and registration come back through onActivityResult. Views
 * are bound in onCreateView, listeners in onViewCreated.
 */
package com.galdavio.ing.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.Views;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talderex.amonsul.MobileStat;
import com.talderex.volley.OkRequest;
import com.talderex.volley.toolbox.ApiError;
import com.talderex.volley.toolbox.LoginRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.talderex.volley.toolbox.Session;
import com.nineoldandroids.animation.ObjectAnimator;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.BaseFragment;
import com.galdavio.ing.R;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.event.EventBusUtils;
import com.galdavio.ing.event.OpenIdLoginEvent;
import com.galdavio.ing.network.NetworkErrorHelper;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.utils.MiscUtils;
import com.galdavio.ing.utils.PreferenceUtils;
import com.galdavio.ing.utils.RequestUtils;
import com.galdavio.ing.utils.StringUtils;
import com.galdavio.ing.utils.Utils;
import com.galdavio.ing.utils.ViewUtils;
import com.galdavio.ing.view.SizeChangeView;

import natalya.log.NLog;

import org.json.JSONObject;

/**
 * Implements Utils.OnAuthSuccessCallback so that Utils.afterOAuth, called from onActivityResult,
 * can report web authorization results into onWeiboSuccess and onQQSuccess.
 */
public class AccountFragment extends BaseFragment implements Utils.OnAuthSuccessCallback {

    private static final String TAG = AccountFragment.class.getName();

    /**
     * Root scroll container; its size-change listener scrolls the form back into view when the
     * view gets shorter.
     */
    @InjectView(R.id.scroll_view)
    SizeChangeView  mScroll;
    /**
     * Username and password form, swapped with mLoginSelectLayout by the form button and by the
     * back key handler.
     */
    @InjectView(R.id.douban_login_layout)
    ViewGroup mDoubanLoginLayout;
    @InjectView(R.id.login_select_layout)
    ViewGroup mLoginSelectLayout;
    @InjectView(R.id.username)
    EditText  mEditUsername;
    @InjectView(R.id.password)
    EditText  mEditPassword;
    @InjectView(R.id.btn_login)
    Button    mBtnLogin;
    @InjectView(R.id.btn_douban_login)
    Button    mBtnDouban;
    @InjectView(R.id.btn_weibo_login)
    Button    mBtnWeibo;
    @InjectView(R.id.btn_qq_login)
    Button    mBtnQQ;
    @InjectView(R.id.register)
    TextView  mRegister;
    @InjectView(R.id.explore)
    TextView  mExplore;

    /**
     * Shared Volley queue from OkVolley, fetched in onCreateView; every login request in this
     * class is added to it.
     */
    private RequestQueue mRequestQueue;

    private LoginRequest mLoginRequest;


    /**
     * Created once per fragment instance at construction, with the application object as context;
     * the QQ button and QQUiListener read the open id and token from it.
     */
    Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", ThingsApp.getApp());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so layout parameters on the layout's root are not resolved
        // against container.
        View view = inflater.inflate(R.layout.frag_account, null);
        // Fills every @InjectView field through AccountFragment$$ViewInjector; the fields are null
        // before this call.
        Views.inject(this, view);

        mRequestQueue = OkVolley.getInstance().getRequestQueue();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView runs here rather than in onCreateView because it calls getView, which returns
        // null until onCreateView has returned.
        initView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels queued requests whose tag equals this fragment once the view is gone.
        mRequestQueue.cancelAll(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBusUtils.unregister(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paired with the unregister in onDetach, so onEventMainThread receives events only while
        // attached; EventBusUtils drops any exception, so a failed register goes unnoticed.
        EventBusUtils.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Wires the size, click and key listeners; it dereferences the injected fields and getView, so
     * it must run after Views.inject and onCreateView.
     */
    private void initView() {
        // 软键盘
        mScroll.setOnSizeChangedListener(new SizeChangeView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                // A height drop, as when the soft keyboard opens, scrolls down; e.g. oldh 1200 and
                // h 700 scrolls by 1000 pixels, while equal or growing height does nothing.
                if (oldh > h) {
                    mScroll.scrollBy(0, 1000);
                }
            }
        });

        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields must be non-empty after trimming; e.g. a username of three spaces
                // fails and shows the alert in the else branch instead of sending a request.
                if (mEditUsername.getText() != null
                        && !TextUtils.isEmpty(mEditUsername.getText().toString().trim())
                        && mEditPassword.getText() != null
                        && !TextUtils.isEmpty(mEditPassword.getText().toString().trim())) {

                    // clearDialog runs before mDialog is reassigned, here and in the else branch,
                    // and again at the start of each response handler.
                    clearDialog();

                    mDialog = ProgressDialog.show(getActivity(), null, getString(R.string.login_ing));
                    mDialog.show();

                    // 把中文全角转换为英文的格式
                    String username = mEditUsername.getText().toString().trim()
                            .replace("＠", "@").replace("。", ".");

                    // The username is trimmed but the password is sent as typed; e.g. a password "
                    // a " passes the emptiness check and is sent with its spaces.
                    OkRequest<Session> request = OkVolley.getInstance().getLoginRequest().login(
                            username,
                            mEditPassword.getText().toString(),
                            new Response.Listener<Session>() {
                                @Override
                                public void onResponse(Session response) {
                                    // An exception in this block skips its remaining steps, but
                                    // the statistics event and finish after it still run.
                                    try {
                                        // Stores the Session before the confirmation check below
                                        // reads getCurrentUserId.
                                        ThingsApp.getApp().login(response);

                                        Toast.makeText(getActivity(), R.string.login_ok, Toast.LENGTH_LONG).show();

                                        Intent result = new Intent();

                                        ((BaseActivity) getActivity()).hideIme(getActivity().getCurrentFocus());

                                        result.putExtra("key_session", response);
                                        getActivity().setResult(Activity.RESULT_FIRST_USER, result);

                                        MobileStat.onBind(ThingsApp.getApp(), response.userId);
                                        clearDialog();
                                        // 登陆成功后的下一步
                                        if (PreferenceUtils.getUserConfirm(ThingsApp.getApp().getCurrentUserId())) {
                                            // Opens the main screen only when
                                            // MiscUtils.getTaskActivityCount reports at most one;
                                            // e.g. a count of 2 skips it and only finish runs.
                                            if (MiscUtils.getTaskActivityCount() <= 1) {
                                                IntentUtils.goMain(getActivity());
                                            }

                                        } else {
                                            // A user without a stored confirmation goes to the
                                            // confirm screen whatever the activity count.
                                            IntentUtils.goConfirm(getActivity());
                                        }

                                    } catch (Exception e) {

                                    }
                                    MobileStat.onEvent(getActivity(), "Douban Login Success");
                                    // Runs even when the try block threw, so the activity closes
                                    // after every successful server response.
                                    getActivity().finish();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    clearDialog();
                                    // An ApiError's code is mapped to text by NetworkErrorHelper,
                                    // a NoConnectionError shows its own message, and any other
                                    // error shows the generic string.
                                    if (error instanceof ApiError) {
                                        Toast.makeText(getActivity(), NetworkErrorHelper.getErrorString(((ApiError) error).code),
                                                Toast.LENGTH_LONG).show();
                                    } else if (error instanceof NoConnectionError) {
                                        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                                    }

                                }
                            }
                    );

                    mRequestQueue.add(request);

                } else {
                    clearDialog();
                    mDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(null)
                            .setMessage(R.string.error_username_or_password_is_empty)
                            .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    mDialog.show();
                }
            }

        });

        mBtnDouban.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before Honeycomb the panels swap by visibility alone; from Honeycomb on they
                // slide horizontally through ViewUtils using translationX animators.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    mLoginSelectLayout.setVisibility(View.GONE);
                    mDoubanLoginLayout.setVisibility(View.VISIBLE);
                } else {
                    // The choice panel moves from 0 to minus the scroll width while the form
                    // enters from the right; e.g. at width 720 the panel goes 0 to -720 and the
                    // form 720 to 0.
                    ViewUtils.hideView(mLoginSelectLayout, ObjectAnimator.ofFloat(mLoginSelectLayout, "translationX",
                                    0, -mScroll.getWidth()), 300,
                            null);
                    ViewUtils.showView(mDoubanLoginLayout, ObjectAnimator.ofFloat(mDoubanLoginLayout, "translationX",
                                    mScroll.getWidth(), 0), 300,
                            null);
                }

                MobileStat.onEvent(getActivity(), "Douban Login");
            }
        });


        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentUtils.goRegister(getActivity());
            }
        });

        mExplore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentUtils.goMain(getActivity());
            }
        });


        // Lets the root view hold focus in touch mode, which it needs to receive key events
        // through the listener below.
        getView().setFocusableInTouchMode(true);
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed only while the form is visible, returning to the choice panel;
                // otherwise returning false leaves back handling to the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK && mDoubanLoginLayout.getVisibility() == View.VISIBLE) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        mDoubanLoginLayout.setVisibility(View.GONE);
                        mLoginSelectLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Mirror of the forward slide: the form leaves from 0 to the width, and
                        // the choice panel returns from minus the width to 0.
                        ViewUtils.hideView(mDoubanLoginLayout, ObjectAnimator.ofFloat(mDoubanLoginLayout, "translationX",
                                        0, mScroll.getWidth()), 300,
                                null);
                        ViewUtils.showView(mLoginSelectLayout, ObjectAnimator.ofFloat(mLoginSelectLayout, "translationX",
                                        -mScroll.getWidth(), 0), 300,
                                null);
                    }
                    return true;
                }
                return false;
            }

        });


        mBtnWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WeiboAuth and SsoHandler are built on the first click and reused;
                // onActivityResult needs mSsoHandler to pass the SSO result back.
                if (mWeiboAuth == null) {
                    WeiboAuth.AuthInfo authInfo = new WeiboAuth.AuthInfo(getActivity(), "YOUR_WEIBO_APP_KEY", "http://login.example/oauth2/callback", "");
                    mWeiboAuth = new WeiboAuth(getActivity(), authInfo);
                    mSsoHandler = new SsoHandler(getActivity(), mWeiboAuth);
                }
                mSsoHandler.authorize(new AuthListener());
                MobileStat.onEvent(getActivity(), "Weibo Login");
            }
        });

        mBtnQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTencent != null) {
                    mTencent.login(getActivity(), "all", new QQUiListener());
                }
                // The click is counted even when mTencent is null and no login starts.
                MobileStat.onEvent(getActivity(), "QQ Login");
            }
        });

    }

    /**
     * Handles the Weibo SDK result: a valid token continues to the server login with type 104, and
     * an SDK exception falls back to web authorization.
     */
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            NLog.d(TAG, "weibo login complete");
            Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                onWeiboSuccess(mAccessToken.getUid(), mAccessToken.getToken(), mAccessToken.getRefreshToken(), mAccessToken.getExpiresTime());
            } else {
                String code = values.getString("code");
                String message = getString(R.string.connect_fail);
                if (!StringUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
            }
        }

        @Override
        public void onCancel() {
            NLog.d(TAG, "cancel weibo login");
        }

        @Override
        public void onWeiboException(WeiboException e) {
            NLog.e(TAG, e);
            // The web authorization result comes back in onActivityResult, which hands it to
            // Utils.afterOAuth.
            Utils.openWeiboOAuth(getActivity());
        }
    }

    /**
     * On success posts an OpenIdLoginEvent of type 103 instead of calling onOpenIdLogin directly,
     * so the login runs from onEventMainThread on the main thread.
     */
    private class QQUiListener implements IUiListener {
        protected void doComplete(JSONObject values) {
            // The response JSON is not read; the open id and token come from mTencent.
            String uid = mTencent.getOpenId();
            String accessToken = mTencent.getAccessToken();
            EventBusUtils.post(new OpenIdLoginEvent("103", uid, accessToken));
        }

        @Override
        public void onComplete(Object response) {
            doComplete((JSONObject) response);
        }

        @Override
        public void onError(UiError e) {
            // An SDK error falls back to web authorization for QQ, whose result returns through
            // onActivityResult.
            Utils.openQQOAuth(getActivity());
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Request code 32973 goes to mSsoHandler when it exists, a RESULT_OK result for 262 goes to
     * handleRegisterIntent, and every result, matched or not, goes to Utils.afterOAuth with this
     * fragment as callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mSsoHandler != null && requestCode == 32973) {
            // 通过SSO回到授权页面，执行回调方法
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

        // 注册
        if (resultCode == Activity.RESULT_OK && requestCode == 262) {
            handleRegisterIntent(data, true);
        }

        // 网页授权 (258 Weibo, 259 QQ)
        Utils.afterOAuth(getActivity(), requestCode, resultCode, data, this);

    }

    /**
     * Null until the first Weibo click builds them, which is why onActivityResult checks
     * mSsoHandler.
     */
    WeiboAuth mWeiboAuth;
    SsoHandler mSsoHandler;

    /**
     * Shared finish for Weibo and QQ: logs a statistic by type, then sends the token to the
     * server; on success it stores the Session, sets the activity result and navigates like the
     * password login, but with no try block and no keyboard hiding.
     */
    private void onOpenIdLogin(String type, String uid, String accessToken) {
        getProgressDialog(getString(R.string.login_ing)).show();

        // Any other type code logs no statistic but still sends the request.
        if (type.equals("104")) {
            MobileStat.onEvent(getActivity(), "Weibo Login Success");

        } else if (type.equals("103")) {
            MobileStat.onEvent(getActivity(), "QQ Login Success");
        }


        OkRequest<Session> request = RequestUtils.loginOAuthRequest(type, uid, accessToken,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        ThingsApp.getApp().login(response);

                        Toast.makeText(getActivity(), R.string.login_ok, Toast.LENGTH_LONG).show();

                        Intent result = new Intent();
                        result.putExtra("key_session", response);
                        getActivity().setResult(Activity.RESULT_FIRST_USER, result);

                        MobileStat.onBind(getActivity(), response.userId);

                        clearDialog();
                        // 登陆成功后的下一步
                        if (PreferenceUtils.getUserConfirm(ThingsApp.getApp().getCurrentUserId())) {
                            if (MiscUtils.getTaskActivityCount() <= 1) {
                                IntentUtils.goMain(getActivity());
                            }

                        } else {
                            IntentUtils.goConfirm(getActivity());
                        }
                        getActivity().finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        clearDialog();
                        // Every error kind goes through the VolleyError overload of
                        // getErrorString, unlike the three-way split in the password and code
                        // logins.
                        Toast.makeText(getActivity(), NetworkErrorHelper.getErrorString(error), Toast.LENGTH_LONG).show();
                    }
                }
        );

        mRequestQueue.add(request);
    }

    private void onWeiboSuccess(final String uid, String accessToken, String refreshToken, long expireIn) {
        // Continues with type 104 and only the uid and access token.
        onOpenIdLogin("104", uid, accessToken);
    }

    @Override
    public void onWeiboSuccess(String accessToken, String expiresIn, String refreshToken, String uid) {
        onWeiboSuccess(uid, accessToken, refreshToken, StringUtils.isNumeric(expiresIn) ? Long.parseLong(expiresIn) : 0);
    }

    @Override
    public void onWeiboAuthCanceled() {
    }

    @Override
    public void onQQSuccess(String accessToken, final String uid) {
        onOpenIdLogin("103", uid, accessToken);
    }

    @Override
    public void onQQAuthCanceled() {
    }

    /**
     * Acts only on a URI whose scheme and host match the literals below and whose login_code is
     * non-empty; e.g. host activated with login_code=abc calls loginWithCode("abc"), and any other
     * URI is ignored.
     */
    private void handleRegisterIntent(Intent intent, Boolean isOnResult) {
        Uri uri = intent.getData();
        if (uri != null) {
            if ("doubanthings".equals(uri.getScheme()) && "activated".equals(uri.getHost())) {
                String loginCode = uri.getQueryParameter("login_code");
                if (!TextUtils.isEmpty(loginCode)) {
                    loginWithCode(loginCode);
                }
            }
        }
    }

    /**
     * Signs in with the code carried back from registration using the same handlers as the
     * password login, except that a confirmed user always opens the main screen, with no
     * activity-count check.
     */
    private void loginWithCode(String loginCode) {
        OkRequest<Session> request = OkVolley.getInstance().getLoginRequest().loginWithCode(
                loginCode,
                new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session response) {
                        try {
                            ThingsApp.getApp().login(response);

                            Toast.makeText(getActivity(), R.string.login_ok, Toast.LENGTH_LONG).show();

                            Intent result = new Intent();

                            ((BaseActivity) getActivity()).hideIme(getActivity().getCurrentFocus());

                            result.putExtra("key_session", response);
                            getActivity().setResult(Activity.RESULT_FIRST_USER, result);

                            MobileStat.onBind(ThingsApp.getApp(), response.userId);
                            clearDialog();

                            // 登陆成功后的下一步
                            if (PreferenceUtils.getUserConfirm(ThingsApp.getApp().getCurrentUserId())) {
                                IntentUtils.goMain(getActivity());
                            } else {
                                IntentUtils.goConfirm(getActivity());
                            }

                        } catch (Exception e) {

                        }

                        // Runs after success and after a caught exception alike.
                        getActivity().finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        clearDialog();
                        if (error instanceof ApiError) {
                            Toast.makeText(getActivity(), NetworkErrorHelper.getErrorString(((ApiError) error).code),
                                    Toast.LENGTH_LONG).show();
                        } else if (error instanceof NoConnectionError) {
                            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                        }

                    }
                }
        );

        mRequestQueue.add(request);
    }

    /**
     * EventBus dispatches here on the main thread by this method's name; an event whose open id or
     * access token is empty is dropped without feedback.
     */
    public void onEventMainThread(OpenIdLoginEvent openIdLoginEvent) {
        if (StringUtils.isNotEmpty(openIdLoginEvent.getOpenId())
                && StringUtils.isNotEmpty(openIdLoginEvent.getAccessToken())) {
            onOpenIdLogin(openIdLoginEvent.getType(), openIdLoginEvent.getOpenId(),
                    openIdLoginEvent.getAccessToken());
        }
    }

}
