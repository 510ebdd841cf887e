/*
 * Filter settings: a temperature band, length and area bounds, joint distances, and a range given
 * by left/right/top/bottom positions.
 */
package cn.com.milania.sdk.types;

public class FilterPara {
    public int targetLowTemp;
    public int targetHighTemp;
    public int targetMinLength;
    public int targetMinArea;
    public int targetMaxArea;
    public int minHorJointDist;
    public int minVerJointDist;
    public int rangeLeftPos;
    public int rangeRightPos;
    public int rangeTopPos;
    public int rangeBottomPos;
}
