/*
 * Fetches live-room data over HTTP and passes each result to the player activity. Every request
 * builds an API client on mHttpUrl with mSocketToken as the Auth-Token header, runs on the IO
 * scheduler, delivers on the main thread, and is bound to the activity lifecycle so it is
 * unsubscribed at the matching end event. initLiveParams supplies the EntryParams that
 * initLiveMembers and joinLiveRoom take. joinLiveRoom sends no HTTP request; it sends a message
 * through the IM client to the chat room named by the conversation number.
 */
package com.weldemex.eslive.athena.presenter;

import com.weldemex.eslive.athena.api.Api;
import com.weldemex.eslive.athena.contract.LiveViewContract;
import com.weldemex.eslive.athena.entity.BlackboardPath;
import com.weldemex.eslive.athena.entity.CoursewarePath;
import com.weldemex.eslive.athena.entity.EntryParams;
import com.weldemex.eslive.athena.entity.LiveMembers;
import com.weldemex.eslive.athena.entity.MediaDocument;
import com.weldemex.eslive.athena.http.HttpUtils;
import com.weldemex.eslive.athena.http.SubscriberProcessor;
import com.weldemex.eslive.athena.ui.AthenaLivePlayerActivity;
import com.weldemex.eslive.athena.util.LiveImClient;
import com.weldemex.eslive.athena.util.SendEntityFactory;
import com.weldemex.kuozhi.imserver.SendEntity;
import com.trello.rxlifecycle.LifecycleProvider;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.navi.NaviLifecycle;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AthenaLivePlayerPresenter implements LiveViewContract.Presenter {

    /**
     * Receives every result through its show/init methods, and is also the context handed to the
     * IM client in joinLiveRoom.
     */
    private AthenaLivePlayerActivity mView;
    /**
     * Created once from the activity in the constructor; each request composes its bindToLifecycle
     * transformer.
     */
    private LifecycleProvider<ActivityEvent> mActivityLifeProvider;

    /**
     * These values are fixed at construction and reused on every request; role, nickname and
     * avatar are sent only by initLiveParams.
     */
    private String mHttpUrl;
    private String mSocketToken;
    private String mRole;
    private String mNickname;
    private String mAvatar;

    public AthenaLivePlayerPresenter(AthenaLivePlayerActivity view, String httpUrl, String socketToken, String role, String nickname, String avatar) {
        mView = view;
        mHttpUrl = httpUrl;
        mSocketToken = socketToken;
        mRole = role;
        mNickname = nickname;
        mAvatar = avatar;
        // The activity is passed as the Navi component whose lifecycle events drive the request
        // bindings.
        mActivityLifeProvider = NaviLifecycle.createActivityLifecycleProvider(view);
    }

    @Override
    public void initLiveParams() {
        // Requests the room entry parameters for this user's role, nickname and avatar.
        HttpUtils.getInstance()
                .baseOnLiveApi(mHttpUrl)
                .addHeader("Auth-Token", mSocketToken)
                .createApi(Api.class)
                .getLiveRoomParams(mRole, mNickname, mAvatar)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(mActivityLifeProvider.bindToLifecycle())
                .subscribe(new SubscriberProcessor<EntryParams>() {
                    @Override
                    public void onNext(EntryParams entryParams) {
                        // The view builds its modules from these parameters.
                        mView.initModules(entryParams);
                    }

                    @Override
                    public void onError(String message) {
                        // Defers to SubscriberProcessor's default error handling; the other
                        // requests here do not override it.
                        super.onError(message);
                    }
                });
    }

    @Override
    public void initLiveMembers(EntryParams entryParams) {
        // entryParams must not be null, since its room number is read at once.
        HttpUtils.getInstance()
                .baseOnLiveApi(mHttpUrl)
                .addHeader("Auth-Token", mSocketToken)
                .createApi(Api.class)
                .getLiveRoomMembers(entryParams.getRoomNo())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(mActivityLifeProvider.bindToLifecycle())
                .subscribe(new SubscriberProcessor<LiveMembers>() {
                    @Override
                    public void onNext(LiveMembers liveMembers) {
                        mView.initLiveMembers(liveMembers);
                    }
                });
    }

    @Override
    public void joinLiveRoom(EntryParams entryParams) {
        // The message is built from a fixed code string, the conversation number and the client
        // id, with null as the last argument.
        SendEntity sendEntity = SendEntityFactory.create(
                "0100000000001",
                entryParams.getConversationNo(),
                entryParams.getClientId(),
                null);

        // This call has no lifecycle binding or result callback, unlike the HTTP requests.
        LiveImClient.getIMClient(mView)
                .getChatRoom(entryParams.getConversationNo())
                .send(sendEntity);
    }

    @Override
    public void getCourseware(String roomNo, String mediaId) {
        // Fetches the media document for one room and media id and shows it.
        HttpUtils.getInstance()
                .baseOnLiveApi(mHttpUrl)
                .addHeader("Auth-Token", mSocketToken)
                .createApi(Api.class)
                .getMedia(roomNo, mediaId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(mActivityLifeProvider.bindToLifecycle())
                .subscribe(new SubscriberProcessor<MediaDocument>() {
                    @Override
                    public void onNext(MediaDocument mediaDocument) {
                        mView.showCourseware(mediaDocument);
                    }
                });
    }

    @Override
    public void getCoursewarePath(String roomNo, String mediaId) {
        // Uses the same room and media ids as getCourseware but fetches the list of courseware
        // paths.
        HttpUtils.getInstance()
                .baseOnLiveApi(mHttpUrl)
                .addHeader("Auth-Token", mSocketToken)
                .createApi(Api.class)
                .getCoursewarePaths(roomNo, mediaId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(mActivityLifeProvider.bindToLifecycle())
                .subscribe(new SubscriberProcessor<List<CoursewarePath>>() {
                    @Override
                    public void onNext(List<CoursewarePath> coursewarePaths) {
                        mView.showCoursewarePath(coursewarePaths);
                    }
                });
    }

    @Override
    public void getBlackboardPaths(String roomNo) {
        // Needs only the room number, and shows the returned blackboard path list.
        HttpUtils.getInstance()
                .baseOnLiveApi(mHttpUrl)
                .addHeader("Auth-Token", mSocketToken)
                .createApi(Api.class)
                .getBlackboardPaths(roomNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(mActivityLifeProvider.bindToLifecycle())
                .subscribe(new SubscriberProcessor<List<BlackboardPath>>() {
                    @Override
                    public void onNext(List<BlackboardPath> blackboardPaths) {
                        mView.showBlackboardPath(blackboardPaths);
                    }
                });
    }

}
