/*
 * Groups the View and Presenter interfaces of the live room screen, so the presenter can drive the
 * screen through an interface rather than a concrete class. The View callbacks take the same
 * entity types that the Api endpoints return (EntryParams, the blackboard and courseware path
 * lists, MediaDocument). They also receive incoming IM messages and signals, and a network state
 * code.
 */
package com.weldemex.eslive.athena.contract;

import com.weldemex.eslive.athena.entity.BlackboardPath;
import com.weldemex.eslive.athena.entity.CoursewarePath;
import com.weldemex.eslive.athena.entity.EntryParams;
import com.weldemex.eslive.athena.entity.MediaDocument;
import com.weldemex.kuozhi.imserver.entity.MessageEntity;

import java.util.List;

public class LiveViewContract {
    public interface View {
        void initModules(EntryParams entryParams);

        void showBlackboardPath(List<BlackboardPath> blackboardPaths);

        void showCourseware(MediaDocument mediaDocument);

        void showCoursewarePath(List<CoursewarePath> courseware);

        void receiverMessage(MessageEntity messageEntity);

        void receiverSignal(MessageEntity messageEntity);

        void setNetworkState(int state);
    }

    public interface Presenter {
        void initLiveParams();
        void joinLiveRoom(EntryParams entryParams);
        void initLiveMembers(EntryParams entryParams);
        void getBlackboardPaths(String roomNo);
        void getCoursewarePath(String roomNo, String pageNum);
        void getCourseware(String roomNo, String mediaId);
    }
}
