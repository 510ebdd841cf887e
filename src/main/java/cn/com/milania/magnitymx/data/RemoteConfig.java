/*
 * Declares an empty configuration class holding no state or methods.
 */
package cn.com.milania.magnitymx.data;

public class RemoteConfig {
}
