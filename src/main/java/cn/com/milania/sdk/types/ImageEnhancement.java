/*
 * Empty abstract base so one reference can hold the auto-enlarge, manual-enlarge or isothermal
 * variant.
 */
package cn.com.milania.sdk.types;

public abstract class ImageEnhancement {
}
