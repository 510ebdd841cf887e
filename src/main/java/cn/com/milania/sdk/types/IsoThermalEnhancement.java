/*
 * Isothermal enhancement variant carrying only upper and lower temperature limits.
 */
package cn.com.milania.sdk.types;

public class IsoThermalEnhancement extends ImageEnhancement {
    public int upperLimitTemp;
    public int lowerLimitTemp;
}
