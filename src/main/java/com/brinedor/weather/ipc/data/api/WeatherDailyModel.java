/*
 * Holds the forecast days as a serializable list, each day with its Unix time, Celsius high and
 * low, and an icon id. The Fahrenheit getters convert on every read through
 * WeatherModel.toFahrenheit, so only Celsius is stored and sent.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

/**
 * 每日天气预报，第一项为今天
 */
public class WeatherDailyModel implements Serializable {

    private final List<WeatherDailyInfo> weathers;

    /**
     * The list is kept as given, not copied, so the caller and this model share any later changes
     * to it.
     */
    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        this.weathers = weathers;
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    /**
     * 一天的预报，dt为Unix时间（秒），气温以摄氏度保存
     */
    public static class WeatherDailyInfo implements Serializable {

        private final long dt;
        private final double tempMax;
        private final double tempMin;
        private final int weatherIconID;

        public WeatherDailyInfo(long dt, double tempMax, double tempMin, int weatherIconID) {
            this.dt = dt;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
            this.weatherIconID = weatherIconID;
        }

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        /**
         * Example: a high of 19.4 gives 19.4 * 9 / 5 + 32 = 66.92.
         */
        public double getTempMaxFah() {
            return WeatherModel.toFahrenheit(tempMax);
        }

        public double getTempMinFah() {
            return WeatherModel.toFahrenheit(tempMin);
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
