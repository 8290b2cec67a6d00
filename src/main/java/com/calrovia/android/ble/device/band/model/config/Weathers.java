/*
 * Turns a weather forecast into the PUSH_WEATHER payload. The forecast is either set directly or
 * parsed from a JSON response by fromJSONObject. The parser builds one Weather per entry of
 * data.weatherList, maps each icon code to a WeatherState, and takes the update time and first-day
 * AQI from the data object. createBuffer then writes the update time, an entry count and five
 * bytes per entry. WeatherState links the source icon codes to the one-byte weather command the
 * device receives.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Weathers extends AbstractConfig {

    /**
     * Must be non-null before createBuffer is called; the JSON parser always sets at least an
     * empty list.
     */
    private List<Weather> weatherList;
    /**
     * Seconds, when filled by fromJSONObject, which divides a millisecond value by 1000.
     */
    private int updateTime;

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    public void setWeatherList(List<Weather> weatherList) {
        this.weatherList = weatherList;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public List<Weather> getWeatherList() {
        return weatherList;
    }

    @Override
    public ByteBuffer createBuffer() {
        // Size is a 4-byte time, a 1-byte count and 5 bytes per entry; for example, three entries
        // need 20 bytes. More than 255 entries wraps the count byte.
        ByteBuffer byteBuffer = ByteBuffer.allocate(5 + weatherList.size() * 5).order(ByteOrder.BIG_ENDIAN)
                .putInt(updateTime)
                .put((byte) weatherList.size());
        Stream.of(weatherList).forEach(weather -> {
            // Per entry: the state command, then the low and high temperatures as signed bytes, so
            // -5 becomes 0xFB. The AQI follows as a big-endian short, so values above 32767 wrap.
            // A null weatherState throws NullPointerException.
            byteBuffer.put((byte) weather.getWeatherState().getCommand())
                    .put((byte) weather.getTemperatureLow())
                    .put((byte) weather.getTemperatureHigh())
                    .putShort((short) weather.getAqi());
        });
        // Returned with its position at the end of the written data.
        return byteBuffer;
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_WEATHER;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // An empty list, rather than a populated default, is the default configuration.
        return Collections.emptyList();
    }

    /**
     * One forecast entry, holding a weather state, a temperature range and an air-quality index.
     */
    public static class Weather {

        private WeatherState weatherState;
        private int temperatureLow;
        private int temperatureHigh;
        private int aqi;

        public void setAqi(int aqi) {
            this.aqi = aqi;
        }

        public void setTemperatureHigh(int temperatureHigh) {
            this.temperatureHigh = temperatureHigh;
        }

        public void setTemperatureLow(int temperatureLow) {
            this.temperatureLow = temperatureLow;
        }

        public void setWeatherState(WeatherState weatherState) {
            this.weatherState = weatherState;
        }

        public WeatherState getWeatherState() {
            return weatherState;
        }

        public int getTemperatureLow() {
            return temperatureLow;
        }

        public int getTemperatureHigh() {
            return temperatureHigh;
        }

        public int getAqi() {
            return aqi;
        }

        public static Weather fromJSONObject(JSONObject jsonObject) {
            if (null == jsonObject) {
                return null;
            }
            Weather weather = new Weather();
            // Missing keys read as 0 through optInt. Icon code 0 is in no list, so a missing icon
            // maps to UNKNOWN.
            weather.weatherState = WeatherState.fromIconCode(jsonObject.optInt("weatherIconCode"));
            weather.temperatureLow = jsonObject.optInt("tempMin");
            weather.temperatureHigh = jsonObject.optInt("tempMax");
            weather.aqi = jsonObject.optInt("aqi");
            return weather;
        }
    }

    /**
     * Returns null when the input or its "data" object is absent. A missing "weatherList" array
     * yields an empty list, not null.
     */
    public static Weathers fromJSONObject(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }

        JSONObject data = jsonObject.optJSONObject("data");
        if (null == data) {
            return null;
        }

        Weathers weathers = new Weathers();
        JSONArray weatherJSONArray = data.optJSONArray("weatherList");
        List<Weather> weatherList = new ArrayList<>();
        if (null != weatherJSONArray) {
            for (int i = 0; i < weatherJSONArray.length(); i++) {
                Weather weather = Weather.fromJSONObject(weatherJSONArray.optJSONObject(i));
                // Only the first entry's AQI is replaced by the top-level data.aqi. For example,
                // data.aqi 55 sets entry 0 to 55, while later entries keep the per-item "aqi".
                if (i == 0) {
                    weather.setAqi(data.optInt("aqi"));
                }
                weatherList.add(weather);
            }
        }
        weathers.weatherList = weatherList;
        // Milliseconds are converted to seconds by integer division, so 90500 becomes 90.
        weathers.updateTime = (int) (data.optLong("updateTime") / 1000);
        return weathers;
    }

    /**
     * 天气类型
     */
    public enum WeatherState {

        SUNNY_DAY(0, Arrays.asList(100, 102)),      //晴天
        SUNNY_NIGHT(1, Arrays.asList(150, 102)),    //晴夜
        CLOUDY(2, Arrays.asList(101)),              //多云
        FINE_CLOUDY_DAY(3, Arrays.asList(103)),     //晴间多云
        FINE_CLOUDY_NIGHT(4, Arrays.asList(153)),   //晴间多云
        MOST_CLOUDY_DAY(5, Arrays.asList()),        //大部多云
        MOST_CLOUDY_NIGHT(6, Arrays.asList()),      //大部多云
        OVERCAST(7, Arrays.asList(104)),            //阴
        /**
         * fromIconCode returns the first match in declaration order, so a code listed twice
         * resolves to the earlier constant; 102 maps to SUNNY_DAY.
         */
        SHOWER(8, Arrays.asList(300, 301, 399, 350, 351)),//阵雨
        THUNDER_SHOWER(9, Arrays.asList(302, 303)), //雷阵雨
        HAIL(10, Arrays.asList(304)),               //雷阵雨伴有冰雹
        RAIN_LIGHT(11, Arrays.asList(305, 309)),    //小雨
        RAIN_MODERATE(12, Arrays.asList(306, 314)), //中雨
        RAIN_HEAVY(13, Arrays.asList(307, 315)),    //大雨
        RAIN_STORM(14, Arrays.asList(310, 316)),    //暴雨
        RAIN_BIG_HEAVY(15, Arrays.asList(311, 317)),//大暴雨
        RAIN_SUPER_STORM(16, Arrays.asList(312, 308, 318)),//特大暴雨
        RAIN_ICE(17, Arrays.asList(313)),           //冻雨
        RAIN_SNOW(18, Arrays.asList(404, 405, 406, 456)),//雨夹雪
        SNOW_SHOWER(19, Arrays.asList(407, 499, 457)),//阵雪
        SNOW_LITTLE(20, Arrays.asList(400)),        //小雪
        SNOW_MODERATE(21, Arrays.asList(401, 408)), //中雪
        SNOW_HEAVY(22, Arrays.asList(402, 409)),    //大雪
        SNOW_STORM(23, Arrays.asList(403, 410)),    //暴雪
        DUST(24, Arrays.asList(504)),               //浮尘
        SAND_BLOWING(25, Arrays.asList(503)),       //扬沙
        SAND_STORM(26, Arrays.asList(507)),         //沙尘暴
        SAND_STRONG_STORM(27, Arrays.asList(508)),  //强沙尘暴
        FOG(28, Arrays.asList(500, 501, 509, 510, 514, 515)),//雾
        HAZE(29, Arrays.asList(502, 511, 512, 513)),       //霾
        WIND(30, Arrays.asList()),                  //风
        WIND_HIGH(31, Arrays.asList()),             //大风
        HURRICANE(32, Arrays.asList()),             //飓风
        TROPICAL_STORM(33, Arrays.asList()),        //热带风暴
        TORNADO(34, Arrays.asList()),               //龙卷风
        UNKNOWN(0xff, Arrays.asList()),
        ;

        private int command;
        /**
         * Source icon codes that map to this state. The list is empty for states such as WIND,
         * which fromIconCode never returns and only fromCommand can produce.
         */
        private List<Integer> iconCodes;

        WeatherState(int command, List<Integer> iconCodes) {
            this.command = command;
            this.iconCodes = iconCodes;
        }

        public int getCommand() {
            return command;
        }

        /**
         * Reverse lookup from the device byte. An unmatched value such as 35 falls back to UNKNOWN
         * (0xff).
         */
        public static WeatherState fromCommand(int command) {
            for (WeatherState value : WeatherState.values()) {
                if (value.command == command) {
                    return value;
                }
            }
            return UNKNOWN;
        }

        /**
         * Scans every constant's list in declaration order. The Integer is unboxed, so values are
         * compared, not references. No match returns UNKNOWN.
         */
        public static WeatherState fromIconCode(int iconCode) {
            for (WeatherState value : WeatherState.values()) {
                for (Integer code : value.iconCodes) {
                    if (iconCode == code) {
                        return value;
                    }
                }
            }
            return UNKNOWN;
        }
    }
}
