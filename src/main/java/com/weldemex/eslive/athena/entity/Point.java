package com.weldemex.eslive.athena.entity;

import java.io.Serializable;

/**
 * One point of a stroke, in board units: x and y are fractions that BizTool scales to pixels.
 */
public class Point implements Serializable {

    private float x;

    private float y;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
