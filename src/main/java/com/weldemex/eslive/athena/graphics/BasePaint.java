/*
 * Common drawing contract: each shape drawer renders its own blackboard path when draw is called.
 */
package com.weldemex.eslive.athena.graphics;

public interface BasePaint {
    void draw();
}
