/*
 * Returns one fixed colour constant, named for temperature text.
 */
package com.brinedor.weather.widget.util;

/**
 * Widget 的颜色
 */
public class ColorUtils {

    public static int getTemperatureColor() {
        return 0xFFFF8F00;
    }
}
