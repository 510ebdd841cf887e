// Stand-in for MDT of the camera SDK cn.com.milania.coresdk, which cannot be had here: the parts of a saved picture (JPEG, DDT, visible JPEG, text, audio, labels).
package cn.com.milania.coresdk.types;

public class MDT {
    public byte[] jpgBuf;
    public int jpgSize;
    public byte[] ddtBuf;
    public int ddtSize;
    public byte[] visBuf;
    public int visSize;
    public byte[] txtBuf;
    public int txtSize;
    public byte[] audBuf;
    public int audSize;
    public ROI[] labBuf;
    public int labSize;
}
