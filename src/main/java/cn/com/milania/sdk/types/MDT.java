/*
 * Pairs five byte buffers and one ROI array with size fields that nothing here checks against
 * array lengths.
 */
package cn.com.milania.sdk.types;

public class MDT {
    public byte[] ddtBuf;
    public int ddtSize;
    public byte[] visBuf;
    public int visSize;
    public byte[] jpgBuf;
    public int jpgSize;
    public byte[] audBuf;
    public int audSize;
    public byte[] txtBuf;
    public int txtSize;
    public ROI[] labBuf;
    public int labSize;
}
