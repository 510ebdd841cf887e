package cn.com.milania.sdk.types;

/**
 * Remote camera settings. Each IP address is packed into one int, and this class does not fix its
 * byte order.
 */
public class RemoteInfo {
    public int dwMulticastIp; // multicast image ip address
    public int intDetailRatio; // Reserved, don't use
    public int intEX; // Reserved, don't use
    public int intPaletteIndex; // 0:gray, 1:rainbow, 2:ironbow, 3:sepia
    public int intAutoEnlargeRange; // 0:1, 1:2, 2:3, 3:4, 4:5, range from 1 to 5 std
    public int byteEnlargeY1;
    public int byteEnlargeY2;
    public int intEnlargeX1;
    public int intEnlargeX2;
    public boolean bUseStaticIp;
    /**
     * Stored as a boolean, so false and true stand for the 0 and 1 above. The same holds for the
     * other boolean flags.
     */
    public boolean bMulticastImg; // 0:disable, 1:enable
    public int intFFCFrameTrigger; // Frame count between two FFCs
    public int intFFCTemperatureTrigger; // temperature change between two FFCs
    /**
     * These three static fields go together with bUseStaticIp.
     */
    public int dwStaticIp; // IP address for static
    public int dwStaticNetMask; // Net mask for static
    public int dwStaticGateWay; // Gate way for static
    public int intTVStandard; // 0:PAL 1:NTSC
    public int intAlarmTemp;
    public boolean bSubSectionEnlarge;
    public boolean bColorBar;
    public int intAnalogPlot; // drawing ROI on analog output
    // (1:enable, 0:disable)
    public int dwSerialBaudRate;

    public int dwPartnerVisibleIp; // partner Visible image ip address in jc2000 plus

    public boolean bAlwaysAnalogOutput; // 0:(never), 1:(always)
    /**
     * Test single bits. For example, (dwSerialFeature & 0x10) != 0 means b4 is set, so RS422 is
     * opened.
     */
    public int dwSerialFeature; // effective only for Apollo 2075S
    // b0:0: 0 <= RS485 <= 54000 ;
    // 1: 9600(default) <= RS485 <= 115200;
    // b1:0: RS485 Reset;
    // 1: RS422 reset;
    // b2:0: multiplex port; 1: single port
    // b3  : reserved
    // b4:0: RS422 closed; 1: RS422 opened;
    // b5:0: RS485 closed; 1: RS485 opened;
    // b6:0:(Normal), 1:(Compatible with old version)
    // b7:0:(cycle capture), 1:(single capture)

    public int dwSN; // Camera SN

    /**
     * Java strings count chars, not bytes, so non-ASCII names reach 31 bytes with fewer chars.
     */
    public String charName; // max length is 31 bytes

    public boolean bCheckHeartBeat; // 0:(no check), 1:(enable check heart beat)
    public int intAccResponse; // 检测到加速度时的响应
    // 0：关闭相机
    // 1：执行FFC
    // 2：冻结画面3秒至30秒
    // 3：不响应

    public int intInputIoFunction; // defined input io function
    // 0: no definition
    // 1: AGL mode, AGL=0: gain, AGL=1: auto enlarge
    // 2: Video source, 0: OSD, 1: video 1, 2: video 2
    // 3: ImageEnhancement, 0:L1, 1:L2, 2:L3
    // 4: Reserved
    // 5: FFC, perform FFC
    // 6: temp, switch temperature
    // 7: Reserved
    public int intCurrentLensIndex;
}
