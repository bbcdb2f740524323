/*
 * Describes one courseware annotation event from the courseware endpoint: its media id, page
 * number, type and trigger time, plus an Option block with drawing attributes such as color, font,
 * size, text and points. Sizes, colors and the Position coordinates are kept as strings, and the
 * shown classes declare no getters or setters for any of these fields.
 */
package com.weldemex.eslive.athena.entity;

import java.io.Serializable;
import java.util.List;

public class CoursewarePath implements Serializable {

    private String mediaId;

    private Option options;

    private String pageNum;

    private long triggerTime;

    private String type;

    public static class Option implements Serializable {

        private String color;

        private String font;

        private String height;

        private String lineHeight;

        private String lineWidth;

        private Position position;

        private String size;

        private String text;

        private String width;

        private List<Point> points;

        public static class Position implements Serializable{

            private String x;

            private String y;
        }
    }
}
