/*
 * Holds shared constants for the live player: a blackboard scale factor, the document page
 * locations, two mutable screen ratios, and integer or string codes for class, server and network
 * state, live roles and the main view.
 */
package com.weldemex.eslive.athena.util;

public class Constants {
    public final static float BLACKBOARD_RATIO = 1000f;
    public final static String DOC_SDK_URL = "https://service-cdn.docsdk.example/js-sdk/sdk-v1.js";
    public final static String DOC_HTML = "file:///android_asset/docPlayer.html";

    /**
     * These two are mutable statics that stay 0 until assigned; BizTool multiplies by them, so
     * while they are unset every point maps to 0.
     */
    public static float RATIO_WIDTH;
    public static float RATIO_HEIGHT;

    // 课堂状态
    public static final class ClassStatus {
        /**
         * Integer codes compared against class state; LEAVE and ELEVATE follow END in sequence.
         */
        public final static int NOT_START = 0; // 未开始
        public final static int LIVE = 1; // 直播中
        public final static int PAUSE = 2; // 暂停
        public final static int END = 3; // 结束
        public final static int LEAVE = 4;
        public final static int ELEVATE = 5;
    }

    // 服务器状态
    public static final class ServerStatus {
        public final static int DISCONNECTED = 0;
        public final static int CONNECTED = 1;
    }

    // 直播角色
    public static final class LiveRole {
        /**
         * Role strings, one of which the presenter sends as mRole.
         */
        public final static String STUDENT = "student"; // 学生
        public final static String TEACHER = "teacher"; // 老师
        public final static String GUEST = "guest"; // 游客
        public final static String ASSISTANT = "assistant"; // 助教
    }

    // 主视图状态
    public static final class MainViewState {
        public final static int BLACKBOARD = 0; // 黑板
        public final static int DOC = 1; // 文档
    }

    // 网络状态
    public static final class NetworkState {
        public final static int DISCONNECTED = 0;
        public final static int CONNECTED = 1;
    }

}
