/*
 * Runs a live class screen: it reads a ticket from the launching intent, gives its server address,
 * token and user role to a presenter, and waits for the presenter to call initModules with entry
 * parameters. Those parameters start an IM connection whose connect callback adds the chat
 * fragment; IM broadcasts then reach receiverSignal and receiverMessage, which switch on a type
 * code to update ban state, class status, the video stream, members, chat, courseware and
 * blackboard drawing. Courseware runs in a web player: showCourseware sends JSON to the page's
 * initView, and the page's "ready" post through JSInteraction shows the resource and fetches its
 * paths. The fields mServerStatus, isJoinInLiveRoom, mCurrentLiveUrl, mClientBan and mAllBan carry
 * state between messages, so the message type that sets isJoinInLiveRoom must arrive before stream
 * messages can start playback.
 */
package com.weldemex.eslive.athena.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.weldemex.eslive.R;
import com.weldemex.eslive.athena.contract.IMMessageListContract;
import com.weldemex.eslive.athena.contract.LiveViewContract;
import com.weldemex.eslive.athena.entity.AthenaMessage;
import com.weldemex.eslive.athena.entity.BlackboardPath;
import com.weldemex.eslive.athena.entity.ChatMessageEntity;
import com.weldemex.eslive.athena.entity.Courseware;
import com.weldemex.eslive.athena.entity.CoursewarePath;
import com.weldemex.eslive.athena.entity.EntryParams;
import com.weldemex.eslive.athena.entity.LiveMembers;
import com.weldemex.eslive.athena.entity.LiveMessageBody;
import com.weldemex.eslive.athena.entity.LiveTicket;
import com.weldemex.eslive.athena.entity.LiveUserEntity;
import com.weldemex.eslive.athena.entity.MediaDocument;
import com.weldemex.eslive.athena.entity.MediaDocumentPlayerParams;
import com.weldemex.eslive.athena.presenter.AthenaLivePlayerPresenter;
import com.weldemex.eslive.athena.receiver.AthenaIMBroadcastReceiver;
import com.weldemex.eslive.athena.receiver.NetworkChangeBroadcastReceiver;
import com.weldemex.eslive.athena.util.Constants;
import com.weldemex.eslive.athena.util.ESAlertDialog;
import com.weldemex.eslive.athena.util.GsonUtil;
import com.weldemex.eslive.athena.util.LiveImClient;
import com.weldemex.kuozhi.imserver.entity.MessageEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the media player activity, whose inherited mResourcePlayer, play, setStatus, draw and
 * blackboard methods this class drives, and implements the view side of the live contract plus the
 * mobile network listener.
 */
public class AthenaLivePlayerActivity extends PLMediaPlayerActivity implements LiveViewContract.View, NetworkChangeBroadcastReceiver.MobileConnectListener {

    public static final String COURSE_TITLE = "course_title";

    public static final String ACTION = "athena.ui.AthenaLivePlayerActivity";
    /**
     * Intent extra keys read by initLiveParams; LIVE_TICKET must hold a serializable LiveTicket
     * and COURSE_TITLE a non-empty string, or the screen only shows a toast.
     */
    public static final String LIVE_TICKET = "live_ticket";
    public static final String IS_MOBILE_NETWORK = "is_mobile_network";
    public static final String COVER = "cover";

    /**
     * Taken from the per-client ban field of incoming state; a value of 1 puts the chat into the
     * banned view.
     */
    private int mClientBan; // 0 没禁言, 1 禁言
    /**
     * While this room-wide flag is 1, the first state case skips the per-client ban update, so a
     * client update cannot lift a room-wide ban through that path.
     */
    private int mAllBan; //是否全员禁言
    /**
     * Becomes CONNECTED when ban or room state arrives and DISCONNECTED when a teacher member
     * leaves; a new stream is played only while it is CONNECTED.
     */
    private int mServerStatus = Constants.ServerStatus.DISCONNECTED; //服务器状态返回

    /**
     * Null until initModules gets non-null parameters; onResume registers receivers only once this
     * is set.
     */
    private EntryParams mEntryParams;
    /**
     * Last URL passed to play, compared by isAvailableLiveUrl so the same stream is not restarted.
     */
    private String mCurrentLiveUrl;
    /**
     * Set once room state arrives and never cleared in this class; stream messages before that are
     * ignored.
     */
    private boolean isJoinInLiveRoom;
    /**
     * When the intent marks a mobile network launch, the network change receiver is never
     * registered.
     */
    private boolean isMobileNetwork;

    private LiveViewContract.Presenter mLivePresenter;
    /**
     * Set in addChatRoomView after IM connects; ban, chat and connection state updates all go to
     * it.
     */
    private IMMessageListContract.View mMessageListFragment;

    private LiveTicket mLiveTicket;
    private String mCourseTitle;
    private MediaDocument mMediaDocument;
    /**
     * Member list from the presenter, changed in place by updateMembers; while null, role lookups
     * return an empty string and teacher-leave checks return false.
     */
    private List<LiveMembers.Member> mMembers;

    private AthenaIMBroadcastReceiver mIMReceiver;
    private NetworkChangeBroadcastReceiver mNetworkChangeBroadcastReceiver;
    /**
     * Built once with the connectivity action and reused on every registration.
     */
    private IntentFilter mIntentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created only when the ticket and title are valid, so all later
        // presenter calls depend on this step.
        initLiveParams();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first registration happens in initModules; after that, each resume registers both
        // receivers again to match the unregister in onPause.
        if (mEntryParams != null) {
            registerIMReceiver();
            registerNetworkChangeBroadcastReceiver();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Receivers are unregistered while paused and registered again in onResume, so no IM or
        // network broadcasts are handled in between.
        if (mIMReceiver != null) {
            unregisterReceiver(mIMReceiver);
        }

        if (mNetworkChangeBroadcastReceiver != null) {
            unregisterReceiver(mNetworkChangeBroadcastReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        // Tears down the shared IM client and the web resource player before the superclass
        // cleanup runs.
        LiveImClient liveImClient = LiveImClient.getIMClient(getApplicationContext());
        if (liveImClient != null) {
            liveImClient.destroy();
        }

        mResourcePlayer.destroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        invalidateOptionsMenu();
        super.onConfigurationChanged(newConfig);
    }

    private void initLiveParams() {
        // The instanceof check also rejects null; if the ticket is missing or of another type, the
        // ticket, title and network flag all stay at their defaults.
        if (getIntent().getSerializableExtra(LIVE_TICKET) != null && getIntent().getSerializableExtra(LIVE_TICKET) instanceof LiveTicket) {
            mLiveTicket = (LiveTicket) getIntent().getSerializableExtra(LIVE_TICKET);
            mCourseTitle = getIntent().getStringExtra(COURSE_TITLE);
            isMobileNetwork = getIntent().getBooleanExtra(IS_MOBILE_NETWORK, false);
        }

        // With no ticket or an empty title only a toast is shown; the presenter stays null and
        // nothing else is started.
        if (mLiveTicket == null || TextUtils.isEmpty(mCourseTitle)) {
            Toast.makeText(AthenaLivePlayerActivity.this, "直播数据初始化失败", Toast.LENGTH_SHORT).show();
        } else {
            // Passes the ticket's HTTP address, token, user role and nickname, plus an empty final
            // string.
            mLivePresenter = new AthenaLivePlayerPresenter(this,
                    mLiveTicket.getExtra().getHttpUrl(),
                    mLiveTicket.getExtra().getToken(),
                    mLiveTicket.getUser().role,
                    mLiveTicket.getUser().nickname,
                    "");
            mLivePresenter.initLiveParams();
            setLiveTitle(mCourseTitle);
            // Loads the document page into the resource player with JSInteraction as its
            // JavaScript bridge.
            mResourcePlayer.init(new JSInteraction(), Constants.DOC_HTML);
        }
    }

    @Override
    public void receiverSignal(MessageEntity message) {
        String cmd = message.getCmd();
        if ("connected".equals(cmd)) {
            mLivePresenter.joinLiveRoom(mEntryParams);
        } else if ("replace".equals(cmd)) {
            ESAlertDialog.newInstance(getString(R.string.account_error), getString(R.string.account_error_message), getString(R.string.confirm), null).
                    setConfirmListener(new ESAlertDialog.DialogButtonClickListener() {
                        @Override
                        public void onClick(DialogFragment dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    }).show(getSupportFragmentManager(), "ESAlertDialog");

        }
    }

    @Override
    public void initModules(final EntryParams entryParams) {
        if (entryParams.isNull()) {
            setStatus(Constants.ClassStatus.END);
            setLiveChatLoadShowStatus(View.INVISIBLE);
        } else {
            mEntryParams = entryParams;
            mLivePresenter.initLiveMembers(mEntryParams);
            connectServer(mEntryParams);
            registerIMReceiver();
            registerNetworkChangeBroadcastReceiver();
        }
    }

    /**
     * Replaces the member list used by getRole, isTeacherLeave and updateMembers.
     */
    public void initLiveMembers(LiveMembers liveMembers) {
        mMembers = liveMembers.getMembers();
    }

    private void connectServer(final EntryParams entryParams) {
        // Each server gets the socket token appended as a query parameter, e.g. server "h:80" and
        // token "abc" give "h:80?token=abc".
        ArrayList<String> hosts = new ArrayList<>();
        for (String server : entryParams.getSocketToken().getServers()) {
            hosts.add(server + "?token=" + entryParams.getSocketToken().getToken());
        }
        LiveImClient liveImClient = LiveImClient.getIMClient(this);
        // The chat fragment is added only after the client reports a connection, so
        // mMessageListFragment stays null until then.
        liveImClient.setOnConnectedCallback(new LiveImClient.OnConnectedCallback() {
            @Override
            public void onConnected() {
                setLiveChatLoadShowStatus(View.INVISIBLE);
                addChatRoomView(entryParams);
            }
        });
        String clientId = entryParams.getClientId();
        String clientName = entryParams.getClientName();
        // The client id must parse as an integer or parseInt throws NumberFormatException; an
        // empty list is passed as the third argument.
        liveImClient.start(Integer.parseInt(clientId), clientName, new ArrayList<Integer>(), hosts);
    }

    @Override
    public void showCourseware(MediaDocument mediaDocument) {
        mMediaDocument = mediaDocument;
        MediaDocumentPlayerParams.PlayInformation playInformation = new MediaDocumentPlayerParams.PlayInformation();
        playInformation.setMediaId(mediaDocument.getMediaId());
        playInformation.setPlayToken(mediaDocument.getPlayToken());
        playInformation.setPos(mediaDocument.getPosition());

        MediaDocumentPlayerParams.User user = new MediaDocumentPlayerParams.User();
        user.setId(mEntryParams.getClientId());
        user.setName(mEntryParams.getClientName());

        MediaDocumentPlayerParams mediaDocumentPlayerParams = new MediaDocumentPlayerParams();
        mediaDocumentPlayerParams.setSdkUrl("https://service-cdn.example/js-sdk/sdk-v1.js");
        mediaDocumentPlayerParams.setPlayServer(mEntryParams.getPlayServer());
        mediaDocumentPlayerParams.setPlayInformation(playInformation);
        mediaDocumentPlayerParams.setUser(user);

        String json = GsonUtil.parseString(mediaDocumentPlayerParams);
        Log.d("webview--", "initDocPlayer: initView");
        // The JSON is placed inline as the call argument, so the page receives it as an object
        // literal.
        mResourcePlayer.call("javascript:initView(" + json + ")");
    }

    @Override
    public void showCoursewarePath(List<CoursewarePath> coursewarePaths) {
        // Sends the whole list in one draw call; receiverMessage wraps single paths in a
        // one-element list to use this.
        String paths = GsonUtil.parseString(coursewarePaths);
        Log.d("webview--", "initDocPlayer: draw");
        mResourcePlayer.call("javascript:draw(" + paths + ")");
    }

    @Override
    public void showBlackboardPath(List<BlackboardPath> blackboardPaths) {
        // Hands the list to the inherited draw method.
        draw(blackboardPaths);
    }

    @Override
    public void setNetworkState(int state) {
        mMessageListFragment.setConnectState(state);
    }

    @Override
    public void receiverMessage(MessageEntity message) {
        LiveMessageBody liveMessageBody = new LiveMessageBody(message);
        AthenaMessage athenaMessage = GsonUtil.parseJson(liveMessageBody.getData(), AthenaMessage.class);
        Log.d("flag--", "isCurrentRoom: " + isCurrentLiveRoom(mEntryParams, message.getConvNo()));

        if (isCurrentLiveRoom(mEntryParams, message.getConvNo())) {
            LiveUserEntity liveUserEntity = GsonUtil.parseJson(message.getMsg(), LiveUserEntity.class);
            // Switches on the body type code; codes not listed here are ignored.
            switch (liveMessageBody.getType()) {
                case "0102000000001":
                    // The per-client ban applies only while no room-wide ban is set; non-student
                    // roles are always relieved, since only students get the banned view.
                    if (mAllBan != 1) {
                        mClientBan = liveUserEntity.getLiveState().getBan();
                        if (mClientBan == 1 && Constants.LiveRole.STUDENT.equals(mEntryParams.getCurrentRole())) {
                            mMessageListFragment.ban();
                        } else {
                            mMessageListFragment.relieve();
                        }
                    }
                    mServerStatus = Constants.ServerStatus.CONNECTED;
                    break;
                case "0102000400011":
                    // Only main-video streams are handled, and only after the room has been joined
                    // and the server status is CONNECTED.
                    if ("main-video".equals(athenaMessage.getUseFor())) {
                        if (isJoinInLiveRoom && mServerStatus == Constants.ServerStatus.CONNECTED
                                && isAvailableLiveUrl(athenaMessage.getPlayUrl() + athenaMessage.getPlayStream())) {
                            // Saving the URL before playing means a repeat of the same stream
                            // falls into the resync branch.
                            mCurrentLiveUrl = athenaMessage.getPlayUrl() + athenaMessage.getPlayStream();
                            play(mCurrentLiveUrl);
                        } else if (isJoinInLiveRoom && mServerStatus == Constants.ServerStatus.CONNECTED
                                && !isAvailableLiveUrl(athenaMessage.getPlayUrl() + athenaMessage.getPlayStream())) {
                            // same stream as the current one: only resync the position
                            syncLive(liveUserEntity.getLiveState().getTime());
                        }
                    }
                    break;
                case "0101000000001":
                    // Marks the room as joined, applies the room-wide ban for students, sets class
                    // status, then rebuilds the blackboard and requests its paths and the opened
                    // courseware.
                    isJoinInLiveRoom = true;
                    mAllBan = liveUserEntity.getLiveState().getBan();
                    if (mAllBan == 1 && Constants.LiveRole.STUDENT.equals(mEntryParams.getCurrentRole())) {
                        mMessageListFragment.allBan();
                    }
                    mServerStatus = Constants.ServerStatus.CONNECTED;
                    // Each known status maps to setStatus with the same constant; any other value
                    // leaves the shown status unchanged.
                    if (liveUserEntity.getLiveState().getClassStatus() == Constants.ClassStatus.NOT_START) {
                        setStatus(Constants.ClassStatus.NOT_START);
                    } else if (liveUserEntity.getLiveState().getClassStatus() == Constants.ClassStatus.PAUSE) {
                        setStatus(Constants.ClassStatus.PAUSE);
                    } else if (liveUserEntity.getLiveState().getClassStatus() == Constants.ClassStatus.END) {
                        setStatus(Constants.ClassStatus.END);
                    } else if (liveUserEntity.getLiveState().getClassStatus() == Constants.ClassStatus.LIVE) {
                        setStatus(Constants.ClassStatus.LIVE);
                    }

                    Log.d("webview--", "initDocPlayer: ");
                    // The blackboard is set up before sliding to the saved position and before the
                    // presenter fetches its paths.
                    initBlackboard();
                    if (liveUserEntity.getLiveState().getBlackboard().size() > 0 && liveUserEntity.getLiveState().getBlackboard().get("pos") != null) {
                        // The map stores the position as a string, parsed as a float; a
                        // non-numeric value throws NumberFormatException.
                        float pos = Float.parseFloat(liveUserEntity.getLiveState().getBlackboard().get("pos"));
                        slideBlackboard(pos);
                    }
                    setMainViewMode(liveUserEntity.getLiveState().getMainView());
                    mLivePresenter.getBlackboardPaths(mEntryParams.getRoomNo());
                    if (liveUserEntity.getLiveState().getCourseWare().size() > 0) {
                        // Only the first courseware with opened equal to 1 is requested.
                        for (Courseware courseware : liveUserEntity.getLiveState().getCourseWare()) {
                            if (courseware.getOpened() == 1) {
                                Log.d("webview--", "call getCourseware: ");
                                mLivePresenter.getCourseware(mEntryParams.getRoomNo(), courseware.getMediaId());
                                break;
                            }
                        }
                    }
                    break;
                case "0102000100001":
                    // Uses the same status mapping as the room state case.
                    if (liveUserEntity.getLiveState().getClassStatus() == Constants.ClassStatus.NOT_START) {
                        setStatus(Constants.ClassStatus.NOT_START);
                    } else if (liveUserEntity.getLiveState().getClassStatus() == Constants.ClassStatus.PAUSE) {
                        setStatus(Constants.ClassStatus.PAUSE);
                    } else if (liveUserEntity.getLiveState().getClassStatus() == Constants.ClassStatus.END) {
                        setStatus(Constants.ClassStatus.END);
                    } else if (liveUserEntity.getLiveState().getClassStatus() == Constants.ClassStatus.LIVE) {
                        setStatus(Constants.ClassStatus.LIVE);
                    }
                    break;
                case "0102000000011":
                    // Status becomes LEAVE and the server DISCONNECTED only when the leaving
                    // client is a known teacher member; with no member list nothing changes.
                    if (isTeacherLeave(liveUserEntity.getLiveState().getClientId(), mMembers)) {
                        mServerStatus = Constants.ServerStatus.DISCONNECTED;
                        setStatus(Constants.ClassStatus.LEAVE);
                    }
                    break;
                case "0102000000031":
                    // When a client takes the teacher role, a live class is shown as ELEVATE and
                    // the sender is set to guest in the member list; other roles update only the
                    // named client.
                    if (Constants.LiveRole.TEACHER.equals(liveUserEntity.getLiveState().getRole())) {
                        if (getLiveStatus() == Constants.ClassStatus.LIVE) {
                            setStatus(Constants.ClassStatus.ELEVATE);
                        }
                        updateMembers(liveUserEntity.getLiveState().getClientId(), liveUserEntity.getLiveState().getRole(), message.getFromId());
                    } else {
                        updateMembers(liveUserEntity.getLiveState().getClientId(), liveUserEntity.getLiveState().getRole(), null);
                    }
                    break;
                case "0102000500011":
                    // Messages whose sender id equals this client's id are skipped; others become
                    // chat entries, with the role looked up from the member list and empty when
                    // not found.
                    if (!message.getFromId().equals(mEntryParams.getClientId())) {
                        LiveUserEntity messageUserEntity = GsonUtil.parseJson(message.getMsg(), LiveUserEntity.class);
                        ChatMessageEntity chatMessageEntity = new ChatMessageEntity(true,
                                getRole(message.getFromId()),
                                message.getFromName(),
                                messageUserEntity.getLiveState().getText(),
                                message.getTime());
                        mMessageListFragment.receiver(chatMessageEntity);
                    }
                    break;
                case "0102000500021":
                    // Applies a ban only when it targets this client; unlike the first state case,
                    // it ignores the room-wide ban and the client's role.
                    if (mEntryParams.getClientId().equals(liveUserEntity.getLiveState().getClientId())) {
                        mClientBan = liveUserEntity.getLiveState().getBan();
                        if (mClientBan == 1) {
                            mMessageListFragment.ban();
                        } else {
                            mMessageListFragment.relieve();
                        }
                    }
                    break;
                case "0102000500031":
                    // The room-wide ban changes only if this client's role is in the message's
                    // role list; any value other than 1 calls relieve.
                    if (isRoleInBanList(mEntryParams.getCurrentRole(), liveUserEntity.getLiveState().getRoles())) {
                        mAllBan = liveUserEntity.getLiveState().getBan();
                        if (mAllBan == 1) {
                            mMessageListFragment.allBan();
                        } else {
                            mMessageListFragment.relieve();
                        }
                    }
                    break;
                case "0102000300051":
                    Log.d("webview--", "initDocPlayer: load(Constants.DOC_HTML)");
                    // Reloads the document page before fetching the courseware named in the data
                    // field; malformed JSON shows a toast.
                    mResourcePlayer.load(Constants.DOC_HTML);
                    try {
                        JSONObject jsonObject = new JSONObject(message.getMsg());
                        if (jsonObject.opt("data") != null) {
                            // opt returns null for a missing key, so a message without data only
                            // reloads the page.
                            Courseware courseware = GsonUtil.parseJson(jsonObject.opt("data").toString(), Courseware.class);
                            mLivePresenter.getCourseware(mEntryParams.getRoomNo(), courseware.getMediaId());
                        }
                    } catch (JSONException e) {
                        Toast.makeText(AthenaLivePlayerActivity.this, "数据接收出错", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "0102000100011":
                    // Switches the main view mode to the one in the message.
                    setMainViewMode(liveUserEntity.getLiveState().getMainView());
                    break;
                case "0102000300031":
                case "0102000300021":
                case "0102000300011":
                    // Three codes share this handler; each carries one courseware path, wrapped in
                    // a one-element list for showCoursewarePath.
                    try {
                        JSONObject jsonObject = new JSONObject(message.getMsg());
                        if (jsonObject.opt("data") != null) {
                            CoursewarePath coursewarePath = GsonUtil.parseJson(jsonObject.optString("data"), CoursewarePath.class);
                            List<CoursewarePath> list = new ArrayList<>();
                            list.add(coursewarePath);
                            showCoursewarePath(list);
                        }
                    } catch (JSONException e) {
                        Toast.makeText(AthenaLivePlayerActivity.this, "数据接收出错", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "0102000200011":
                    // Catches any exception, not just JSONException, so a failure while parsing
                    // the path also ends in the toast.
                    try {
                        JSONObject jsonObject = new JSONObject(message.getMsg());
                        if (jsonObject.opt("data") != null) {
                            BlackboardPath blackboardPath = GsonUtil.parseJson(jsonObject.optString("data"), BlackboardPath.class);
                            draw(blackboardPath);
                        }
                    } catch (Exception e) {
                        Toast.makeText(AthenaLivePlayerActivity.this, "数据接收出错", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "0102000200031":
                    // Clears all blackboard drawing.
                    clearBlackboard();
                    break;
                case "0102000200021":
                    // Moves the blackboard to the position carried in the state.
                    slideBlackboard(liveUserEntity.getLiveState().getPos());
                    break;
            }
        }
    }

    /**
     * Creates the receiver once and registers it for IM broadcasts on each call; onPause
     * unregisters it.
     */
    private void registerIMReceiver() {
        if (mIMReceiver == null) {
            mIMReceiver = new AthenaIMBroadcastReceiver(this);
        }
        registerReceiver(mIMReceiver, new IntentFilter(LiveImClient.ACTION_IM_MESSAGE));
    }

    private void registerNetworkChangeBroadcastReceiver() {
        SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        // Registers only when the launch was not on a mobile network and the saved offlineType is
        // not 1; -1 is the default when the key is unset.
        if (!isMobileNetwork && sp.getInt("offlineType", -1) != 1) {
            if (mNetworkChangeBroadcastReceiver == null) {
                mNetworkChangeBroadcastReceiver = new NetworkChangeBroadcastReceiver(this);
                mIntentFilter = new IntentFilter();
                mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            }
            registerReceiver(mNetworkChangeBroadcastReceiver, mIntentFilter);
        }
    }

    /**
     * True when the URL differs from the one playing; while nothing has played the current URL is
     * null, so any URL counts as available.
     */
    public boolean isAvailableLiveUrl(String url) {
        return !url.equals(mCurrentLiveUrl);
    }

    /**
     * Reuses a fragment already tagged im_container, such as one restored after recreation, or
     * adds a new one to chat_content; commitAllowingStateLoss lets the add go ahead even after
     * state is saved.
     */
    public void addChatRoomView(EntryParams entryParams) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("im_container");
        if (fragment != null) {
            mMessageListFragment = (AthenaMessageListFragment) fragment;
        } else {
            mMessageListFragment = AthenaMessageListFragment.newInstance(entryParams);
            fragmentTransaction.add(R.id.chat_content, (AthenaMessageListFragment) mMessageListFragment, "im_container");
            fragmentTransaction.commitAllowingStateLoss();
        }

    }

    /**
     * Searches members in order for the client id and returns the first match's role, or an empty
     * string when the list is null or no member matches.
     */
    private String getRole(String clientId) {
        String role = "";
        if (mMembers != null) {
            for (LiveMembers.Member member : mMembers) {
                if (member.getClientId().equals(clientId)) {
                    role = member.getCurrentRole();
                    break;
                }
            }
        }
        return role;
    }

    /**
     * True when currentRole equals any entry; a null list never matches.
     */
    private boolean isRoleInBanList(String currentRole, List<String> roleList) {
        if (roleList != null) {
            for (String role : roleList) {
                if (role.equals(currentRole)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True only when the id belongs to a member whose current role is the teacher constant.
     */
    private boolean isTeacherLeave(String id, List<LiveMembers.Member> members) {
        if (members != null) {
            for (LiveMembers.Member member : members) {
                if (member.getClientId().equals(id) && Constants.LiveRole.TEACHER.equals(member.getCurrentRole())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any member matching elevateClientId takes the new role; when fromId is given, that member
     * becomes guest, and if both ids name the same member, guest wins because it is set second.
     */
    private void updateMembers(String elevateClientId, String elevateCurrentRole, String fromId) {
        if (mMembers != null) {
            for (LiveMembers.Member member : mMembers) {
                if (member.getClientId().equals(elevateClientId)) {
                    member.setCurrentRole(elevateCurrentRole);
                }
                if (fromId != null && member.getClientId().equals(fromId)) {
                    member.setCurrentRole(Constants.LiveRole.GUEST);
                }
            }
        }
    }

    @Override
    public void invokeMobileNetwork() {
        ESAlertDialog.newInstance(null, getString(R.string.play_with_4g_info), getString(R.string.goon), getString(R.string.exit)).
                setConfirmListener(new ESAlertDialog.DialogButtonClickListener() {
                    @Override
                    public void onClick(DialogFragment dialog) {
                        dialog.dismiss();
                    }
                }).setCancelListener(new ESAlertDialog.DialogButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog) {
                finish();
            }
        }).show(getSupportFragmentManager(), "ESAlertDialog");
    }

    /**
     * Bridge for the document page; JavascriptInterface methods run on a WebView background
     * thread, so UI work is posted with runOnUiThread.
     */
    public class JSInteraction {

        @JavascriptInterface
        public void postMessage(final String message) {
            // 接收JavaScript message的地方
            if ("ready".equals(message)) {
                // Acts only after showCourseware has stored a document with a non-empty media id;
                // it then shows the resource on the UI thread and asks the presenter for that
                // document's paths.
                if (!TextUtils.isEmpty(mMediaDocument.getMediaId())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("webview--", "initDocPlayer: showResource");
                            mResourcePlayer.showResource();
                        }
                    });
                    mLivePresenter.getCoursewarePath(mEntryParams.getRoomNo(), mMediaDocument.getMediaId());
                }
            }
        }
    }

    /**
     * Matches the conversation number against the three conversation numbers in the entry
     * parameters; an empty number never matches.
     */
    private boolean isCurrentLiveRoom(EntryParams entryParams, String convNo) {
        return !TextUtils.isEmpty(convNo) && (convNo.equals(entryParams.getNormalConversationNo()) || convNo.equals(entryParams.getChatConversationNo())
                || convNo.equals(entryParams.getConversationNo()));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only finger-up events are checked; a touch on one of the chat fragment's listed views
        // passes on without hiding the keyboard.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (mMessageListFragment != null && isTouchView(ev, ((AthenaMessageListFragment) mMessageListFragment).getTouchViewIds())) {
                return super.dispatchTouchEvent(ev);
            }
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * True only when the focused view is an EditText and the touch falls outside it, edges
     * counting as outside; e.g. a field at left 10, top 100, 200 wide and 50 high keeps the
     * keyboard for x strictly between 10 and 210 and y strictly between 100 and 150.
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        boolean result = false;
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (!(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom)) {
                // 保留点击EditText的事件
                result = true;
            }
        }
        return result;
    }

    /**
     * HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
     */
    private void hideSoftInput(IBinder token) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Compares the event's x and y with each view's on-screen bounds, edges excluded; ids with no
     * view in the layout are skipped, and the first hit returns true.
     */
    private boolean isTouchView(MotionEvent event, int... viewIds) {
        int[] leftTop = new int[2];
        for (int id : viewIds) {
            View view = findViewById(id);
            if (view != null) {
                view.getLocationOnScreen(leftTop);
                int x = leftTop[0];
                int y = leftTop[1];
                if (event.getX() > x && event.getX() < x + view.getWidth()
                        && event.getY() > y && event.getY() < y + view.getHeight()) {
                    return true;
                }
            }
        }
        return false;
    }

}
