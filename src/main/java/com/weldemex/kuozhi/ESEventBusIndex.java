/*
 * Gives EventBus a prebuilt index of subscriber methods, so it can register these classes without
 * scanning them for annotated methods. The static block fills the map once when the class loads,
 * and getSubscriberInfo looks a class up in it. Each SimpleSubscriberInfo is built with true as
 * its second argument, which tells EventBus to check superclasses as well. Each
 * SubscriberMethodInfo gives a method name and event type, then optionally the thread mode,
 * priority and sticky flag. Classes that are not listed get null.
 */
package com.weldemex.kuozhi;

import com.weldemex.kuozhi.clean.bean.MessageEvent;
import com.weldemex.kuozhi.clean.module.base.BaseActivity;
import com.weldemex.kuozhi.clean.module.base.BaseFragment;
import com.weldemex.kuozhi.clean.module.classroom.ClassroomActivity;
import com.weldemex.kuozhi.clean.module.course.CourseProjectActivity;
import com.weldemex.kuozhi.clean.module.course.task.catalog.CourseTasksFragment;
import com.weldemex.kuozhi.clean.module.courseset.CourseUnLearnActivity;
import com.weldemex.kuozhi.v3.ui.DiscussDetailActivity;
import com.weldemex.kuozhi.v3.ui.LessonDownloadingActivity;
import com.weldemex.kuozhi.v3.ui.LoginActivity;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class ESEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by subscriber class; putIndex replaces any earlier entry for the same class.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The five-argument form sets delivery on the main thread, priority 0, and sticky true, so
        // the last sticky MessageEvent is delivered on registration.
        putIndex(new SimpleSubscriberInfo(CourseUnLearnActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLoginSuccess", MessageEvent.class, ThreadMode.MAIN, 0, true),
        }));

        // The three-argument form uses priority 0 and is not sticky, so only events posted after
        // registration arrive.
        putIndex(new SimpleSubscriberInfo(DiscussDetailActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onReceiveStickyNessage", MessageEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(ClassroomActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onReceiveStickyNessage", MessageEvent.class, ThreadMode.MAIN, 0, true),
        }));

        putIndex(new SimpleSubscriberInfo(CourseTasksFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onFinishTask", MessageEvent.class, ThreadMode.MAIN, 0, true),
        }));

        // The two-argument form uses the POSTING thread mode, so these methods run on whatever
        // thread posts the event.
        putIndex(new SimpleSubscriberInfo(BaseActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onReceiveMessage", MessageEvent.class),
            new SubscriberMethodInfo("onCredentialExpired", MessageEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(LessonDownloadingActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onReceiveMessage", MessageEvent.class, ThreadMode.MAIN),
        }));

        // Fully qualified because it shares its simple name with the imported BaseActivity, which
        // is a different class.
        putIndex(new SimpleSubscriberInfo(com.weldemex.kuozhi.v3.ui.base.BaseActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onReceiveStickyNessage", MessageEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(CourseProjectActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onReceiveStickyNessage", MessageEvent.class, ThreadMode.MAIN, 0, true),
        }));

        putIndex(new SimpleSubscriberInfo(LoginActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onReceiveStickyNessage", MessageEvent.class, ThreadMode.MAIN, 0, true),
        }));

        putIndex(new SimpleSubscriberInfo(BaseFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onReceiveMessage", MessageEvent.class),
        }));

    }

    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // A null result tells EventBus this index has no entry for the class.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
