/*
 * Places one pattern-lock cell on a grid, turning its top-left corner, size and padding into the
 * circular hit area inherited from HitArea.
 */
package com.altalix.smartlock.patternlock;

/**
 * PatternCell类
 *
 */
public class PatternCell extends HitArea {
    
    protected int gridX;
    protected int gridY;

    protected int cellSize;
    protected int padding;
    
    /**
     * 构造函数
     */
    public PatternCell(int x, int y, int cellSize, int padding, String label) {
        gridX = x;
        gridY = y;
        
        this.label = label;
        
        // Inputs are clamped: size at least 20, padding at least 4, radius at least 8. When the
        // radius floor applies, padding is recomputed to fit, so size 20 with padding 4 gives
        // radius 6, raised to 8, and padding becomes 2.
        if (cellSize < 20) 
            cellSize = 20;
        this.cellSize = cellSize;
        
        if (padding < 4)
            padding = 4;
        
        radius = this.cellSize / 2 - padding;
        
        if (radius < 8) {
            radius = 8;
            padding = this.cellSize / 2 - radius;
        }
        
        this.padding = padding;
        
        // The center is the cell's top-left plus half the size, so x 100 with size 60 gives
        // centerX 130.
        centerX = this.cellSize / 2 + x;
        centerY = this.cellSize / 2 + y;
        
        index = 0;
    }
}
