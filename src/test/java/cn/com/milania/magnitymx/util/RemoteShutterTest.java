/*
 * Starts the main screen and its services, then talks to the UDP service on loopback port 8484 as
 * a remote shutter would. Three exchanges are checked byte for byte: discovery, keep-alive and
 * snap. Packets are built by a helper with a fixed 8-byte header. The test then waits for the snap
 * to leave one picture in the media folder, and tears down services and activity.
 */
package cn.com.milania.magnitymx.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MainActivity;
import cn.com.milania.magnitymx.service.UDPService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class RemoteShutterTest {

    @Test
    public void aSnapPacketToUdpPort8484TakesAPicture() throws Exception {
        ActivityController<MainActivity> controller = Host.launch();
        // Lets the main screen settle before the services start.
        Host.run(1500);
        // the system starts the services that MagApp asked for, the UDP service among them
        List<ServiceController<? extends Service>> services = Host.startServices();
        assertTrue(services.stream().anyMatch(service -> service.get() instanceof UDPService));
        Host.run(300);
        try (DatagramSocket remote = new DatagramSocket()) {
            // A lost reply fails receive after 5 s instead of hanging the test.
            remote.setSoTimeout(5000);
            // the controller's discovery is echoed with byte 13 cleared, a keep-alive answered in 20 bytes
            byte[] discovery = packet(14, 1, 1);
            byte[] answer = discovery.clone();
            // The 14-byte discovery comes back the same but with byte 13 set to 0.
            answer[13] = 0;
            assertArrayEquals(answer, exchange(remote, discovery));
            // A 13-byte keep-alive is answered in 20 bytes: the packet, zero padding, and byte 16
            // set to 1.
            answer = Arrays.copyOf(packet(13, 0, 0), 20);
            answer[16] = 1;
            assertArrayEquals(answer, exchange(remote, packet(13, 0, 0)));
            // The 14-byte snap with byte 13 = 2 is answered by the 13-byte header with byte 8 = 1,
            // zero-padded to 15 bytes.
            assertArrayEquals(Arrays.copyOf(packet(13, 1, 0), 15), exchange(remote, packet(14, 1, 2))); // snap
        }
        File media = FileUtils.getMediaStorageDirectory(controller.get());
        // The picture is saved after the reply, so this polls in 50 ms steps, up to 100 times.
        for (int i = 0; i < 100 && media.list().length == 0; i++) {
            Host.run(50);
        }
        assertEquals(1, media.list().length);
        services.forEach(ServiceController::destroy);
        controller.pause().stop().destroy();
    }

    /** A packet with a recognisable header: byte 8 and the last byte (13) as given. */
    private static byte[] packet(int length, int b8, int b13) {
        // Bytes 0 to 7 are 0x10 to 0x17. Byte 13 is only set when the length is over 13, so
        // packet(13, …) ends at byte 12.
        byte[] p = new byte[length];
        for (int i = 0; i < 8; i++) {
            p[i] = (byte) (0x10 + i);
        }
        p[8] = (byte) b8;
        if (length > 13) {
            p[13] = (byte) b13;
        }
        return p;
    }

    private static byte[] exchange(DatagramSocket remote, byte[] packet) throws Exception {
        remote.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), 8484));
        // 64-byte buffer; the reply is cut to its real length, so shorter answers compare exactly.
        DatagramPacket reply = new DatagramPacket(new byte[64], 64);
        remote.receive(reply);
        return Arrays.copyOf(reply.getData(), reply.getLength());
    }
}
