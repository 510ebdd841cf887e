/*
 * Plain data record for one region of interest, with its shape, points, temperatures, colour and
 * alarm limits, that can travel in Intents and Bundles as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel must handle the same fields in the same order, since a Parcel is read
 * back by position.
 */
package cn.com.milania.magnitymx;

import android.os.Parcel;
import android.os.Parcelable;

public class ROICompat implements Parcelable {
    /**
     * Shape codes; RoiNone is -1, outside the 0 to 4 range of the shape values.
     */
    public static final int RoiNone = -1;
    public static final int RoiPoint = 0;
    public static final int RoiLine = 1;
    public static final int RoiRect = 2;
    public static final int RoiCircle = 3;
    public static final int RoiEllipse = 4;

    public int type;            //点，线，矩形，椭圆，圆
    public int targetType;
    public int maxTemp;
    public int minTemp;
    public int aveTemp;
    public int maxPos;
    public int minPos;
    public int x0;
    public int y0;
    public int x1;
    public int y1;
    public int color;
    public float emissivity;
    public int lowerAlarmTemp;
    public int upperAlarmTemp;
    public String name;
    public int reserved1;       //保留
    public int reserved2;       //保留
    public int reserved3;       //保留
    public int reserved4;       //保留

    /**
     * Reads back in exactly the order writeToParcel writes: eleven ints, emissivity as the one
     * float, the two alarm limits, the name string, then the four reserved ints. Adding a field in
     * one method but not at the same spot in the other shifts every later read.
     */
    public static final Creator<ROICompat> CREATOR = new Creator<ROICompat>() {
        public ROICompat createFromParcel(Parcel in) {

            ROICompat roiCompat = new ROICompat();
            roiCompat.type = in.readInt();
            roiCompat.targetType = in.readInt();
            roiCompat.maxTemp = in.readInt();
            roiCompat.minTemp = in.readInt();
            roiCompat.aveTemp = in.readInt();
            roiCompat.maxPos = in.readInt();
            roiCompat.minPos = in.readInt();
            roiCompat.x0 = in.readInt();
            roiCompat.y0 = in.readInt();
            roiCompat.x1 = in.readInt();
            roiCompat.y1 = in.readInt();
            roiCompat.color = in.readInt();
            roiCompat.emissivity = in.readFloat();
            roiCompat.lowerAlarmTemp = in.readInt();
            roiCompat.upperAlarmTemp = in.readInt();
            roiCompat.name = in.readString();
            roiCompat.reserved1 = in.readInt();
            roiCompat.reserved2 = in.readInt();
            roiCompat.reserved3 = in.readInt();
            roiCompat.reserved4 = in.readInt();

            return roiCompat;
        }

        public ROICompat[] newArray(int size) {

            return new ROICompat[size];
        }
    };

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(type);
        dest.writeInt(targetType);
        dest.writeInt(maxTemp);
        dest.writeInt(minTemp);
        dest.writeInt(aveTemp);
        dest.writeInt(maxPos);
        dest.writeInt(minPos);
        dest.writeInt(x0);
        dest.writeInt(y0);
        dest.writeInt(x1);
        dest.writeInt(y1);
        dest.writeInt(color);
        dest.writeFloat(emissivity);
        dest.writeInt(lowerAlarmTemp);
        dest.writeInt(upperAlarmTemp);
        // writeString accepts null and readString returns it as null, so name may be null after a
        // round trip.
        dest.writeString(name);
        dest.writeInt(reserved1);
        dest.writeInt(reserved2);
        dest.writeInt(reserved3);
        dest.writeInt(reserved4);
    }
}
