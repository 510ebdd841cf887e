/*
 * Plain data holder for automatic-enlarge enhancement settings, extending ImageEnhancement.
 */
package cn.com.milania.sdk.types;

public class AutoEnlargeEnhancement extends ImageEnhancement {
    public int brightness;
    public int contrast;
    public int range;
}
