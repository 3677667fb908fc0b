package com.altalix.smartlock.refleshlayout;

/**
 * The edges a SwipyRefreshLayout can be pulled from. The values match the srl_direction attribute
 * (top 0, bottom 1, both 2).
 */
public enum SwipyRefreshLayoutDirection {

    TOP(0),
    BOTTOM(1),
    BOTH(2);

    private int value;

    SwipyRefreshLayoutDirection(int value) {
        this.value = value;
    }

    public static SwipyRefreshLayoutDirection getFromInt(int value) {
        for (SwipyRefreshLayoutDirection direction : SwipyRefreshLayoutDirection.values()) {
            if (direction.value == value) {
                return direction;
            }
        }
        return BOTH;
    }
}
