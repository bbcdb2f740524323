/*
 * Describes one stroke or shape drawn on the blackboard, as delivered by the blackboard endpoint.
 * The paint classes read shapeType to pick a drawer. They then map each entry of points through
 * BizTool into canvas coordinates. Text shapes carry their string in externs.
 */
package com.weldemex.eslive.athena.entity;

import java.io.Serializable;
import java.util.List;

public class BlackboardPath implements Serializable {
    private String color;

    private String externs;

    private int frame;

    private int lineType;

    private int page;

    /**
     * PaintFactory maps 0 to eraser, 1 to line, 2 to rectangle and 4 to text; any other value gets
     * no drawer.
     */
    private int shapeType;

    private float thick;

    private long time;

    /**
     * The line and eraser drawers join all points in order, the rectangle drawer needs exactly
     * two, and the text drawer uses only the first. The getter returns this list itself.
     */
    private List<Point> points;

    private long triggerTime;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getExterns() {
        return externs;
    }

    public void setExterns(String externs) {
        this.externs = externs;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getLineType() {
        return lineType;
    }

    public void setLineType(int lineType) {
        this.lineType = lineType;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getShapeType() {
        return shapeType;
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
    }

    public float getThick() {
        return thick;
    }

    public void setThick(float thick) {
        this.thick = thick;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTriggerTime() {
        return triggerTime;
    }

    public void setTriggerTime(long triggerTime) {
        this.triggerTime = triggerTime;
    }

    public List<Point> getPoints() {
        return points;
    }

    public void setPoints(List<Point> points) {
        this.points = points;
    }
}
