/*
 * Converts blackboard coordinates to view coordinates by multiplying by 1000 and a ratio from
 * Constants.
 */
package com.weldemex.eslive.athena.util;

public class BizTool {

    public static float getRealX(float x) {
        return Constants.BLACKBOARD_RATIO * x * Constants.RATIO_WIDTH;
    }

    public static float getRealY(float y) {
        return Constants.BLACKBOARD_RATIO * y * Constants.RATIO_HEIGHT;
    }

}
