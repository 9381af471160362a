/*
 * Turns Unix seconds into a short weekday name in the default locale and time zone.
 */
package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化
 */
public class DateFormatter {

    /**
     * @param dt Unix时间（秒）
     * @return 星期的简称，如 "Mon"
     */
    public static String formatWeekday(long dt) {
        // Seconds times 1000 gives the milliseconds Date expects; a new formatter on each call
        // shares no state between threads.
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
    }
}
