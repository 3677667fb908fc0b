/*
 * Describes a circular touch target by its center and radius, with a label and an index for
 * subclasses to fill in; isHit tests a point by its Euclidean distance from the center.
 */
package com.altalix.smartlock.patternlock;

/**
 * 可点击的圆形区域
 *
 */
public abstract class HitArea {
    protected int centerX;
    protected int centerY;
    protected int radius;
    protected String label;
    public int index;
    
    public int getCenterX() {
        return centerX;
    }
    
    public int getCenterY() {
        return centerY;
    }
    
    /**
     * The comparison is strict, so a point exactly on the rim misses: center (50,50), radius 20
     * and point (70,50) give distance 20 and return false.
     */
    public boolean isHit(double x, double y) {
        double distance = Math.sqrt(Math.pow(centerX - x, 2) + Math.pow(centerY - y, 2));

        return radius > distance;
    }

    public int getRadius() {
        return radius;
    }
}
