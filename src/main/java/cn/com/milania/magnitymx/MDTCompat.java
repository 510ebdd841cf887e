/*
 * Pairs each buffer with a separate size field; nothing here keeps the two in step, so set both.
 */
package cn.com.milania.magnitymx;

public class MDTCompat {
    public int jpgSize;
    public byte[] jpgBuf;

    public int visSize;
    public byte[] visBuf;

    public int ddtSize;
    public byte[] ddtBuf;

    public int labSize;
    public ROICompat[] labBuf;

    public int audSize;
    public byte[] audBuf;

    public int txtSize;
    public byte[] txtBuf;
}
