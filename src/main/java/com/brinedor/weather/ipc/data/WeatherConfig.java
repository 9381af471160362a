/*
 * Carries the main app's temperature unit across the provider call as a serializable bundle value,
 * read under the key "config".
 */
package com.brinedor.weather.ipc.data;

import java.io.Serializable;

/**
 * 主天气app的设置
 */
public class WeatherConfig implements Serializable {

    /**
     * 0 为摄氏度，其他为华氏度
     */
    private final int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
