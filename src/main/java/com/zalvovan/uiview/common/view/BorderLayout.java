package com.zalvovan.uiview.common.view;

/**
 * Interface which supports rounding corners.
 */
public interface BorderLayout {
    /**
     * set border visible
     * @param border {Gravity#LEFT, Gravity#TOP, Gravity#RIGHT or Gravity#BOTTOM}
     * @param visible true or false
     */
    void setBorderVisible(int border, boolean visible);

    /**
     * get border visible
     * @param border {Gravity#LEFT, Gravity#TOP, Gravity#RIGHT or Gravity#BOTTOM}
     * @return border visible
     */
    boolean isBorderVisible(int border);

    /**
     * get border radius
     * @return border radius
     */
    float getBorderRadius();

    /**
     * get border color
     * @return color border color
     */
    int getBorderColor();

    /**
     * get border width
     * @return width border width
     */
    float getBorderWidth();

    /**
     * set border radius
     * @param radius border radius.
     */
    void setBorderRadius(int radius);

    /**
     * set border color
     * @param color border color
     */
    void setBorderColor(int color);

    /**
     * set border width
     * @param width border width
     */
    void setBorderWidth(int width);
}
