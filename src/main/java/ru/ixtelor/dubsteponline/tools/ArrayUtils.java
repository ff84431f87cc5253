package ru.ixtelor.dubsteponline.tools;

/**
 * Equalizer settings as one string: the band values, then the gain, separated by ';'.
 */
public class ArrayUtils {

    public static String serializeEQParams(float[] bands, float gain) {
        StringBuilder sb = new StringBuilder();
        for (float band : bands)
            sb.append(band).append(';');
        return sb.append(gain).toString();
    }

    /**
     * Fills bands from the string and returns the gain; throws on a malformed string.
     */
    public static float deserializeEQParams(String params, float[] bands) {
        String[] values = params.split(";");
        for (int i = 0; i < bands.length; i++)
            bands[i] = Float.parseFloat(values[i]);
        return Float.parseFloat(values[bands.length]);
    }
}
