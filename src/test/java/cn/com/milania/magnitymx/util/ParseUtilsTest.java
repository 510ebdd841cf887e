/*
 * Checks ParseUtils on real and plain files. A picture captured from camera 1 yields serial 16001
 * and an MD5 equal to one computed here. A saved picture with no camera data and a directory give
 * no serial, and a missing file gives no MD5. A text file's digest starting with zeros checks that
 * the hex form keeps all 32 digits.
 */
package cn.com.milania.magnitymx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MainActivity;
import cn.com.milania.magnitymx.media.Shots;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class ParseUtilsTest {

    @Test
    public void readsTheCameraSerialAndMd5OfACapturedPicture() throws Exception {
        // Capturing with camera 1 leaves exactly one file in the shots folder, taken on the next
        // line.
        ActivityController<MainActivity> main = Shots.capture(1);
        File picture = Shots.dir().listFiles()[0];
        assertEquals("16001", ParseUtils.calcSn(picture));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(picture.toPath()));
        // Signum 1 reads the digest as unsigned, and %032x pads to 32 hex digits, so zero bytes at
        // the front are kept.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), ParseUtils.calcMd5(picture));
        main.pause().stop().destroy();
    }

    @Test
    public void noSerialWithoutCameraDataAndMd5KeepsLeadingZeros() throws Exception {
        // Saving with null gives a picture with no camera data, so no serial can be read.
        File plain = new File(Shots.dir(), Shots.save(null));
        assertNull(ParseUtils.calcSn(plain));
        assertNull(ParseUtils.calcSn(Shots.dir()));
        assertNull(ParseUtils.calcMd5(new File(Shots.dir(), "missing.jpg")));
        File text = new File(Shots.dir(), "frame.txt");
        Files.write(text.toPath(), "frame 104".getBytes(StandardCharsets.US_ASCII));
        // The expected digest begins with 00, which a format without padding would drop.
        assertEquals("00c021ad099216fcf1099d24ccd5a790", ParseUtils.calcMd5(text));
    }
}
