/*
 * Manual enlarge variant: two temperature limits plus two gray-scale values, stored unchecked.
 */
package cn.com.milania.sdk.types;

public class ManualEnlargeEnhancement extends ImageEnhancement {
    public int upperLimitTemp;
    public int lowerLimitTemp;
    public int grayScale1;
    public int grayScale2;
}
