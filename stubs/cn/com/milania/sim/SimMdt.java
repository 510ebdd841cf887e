// Stand-in for the MDT picture container of both SDK stand-ins (coresdk MagDevice.saveMDT/loadMDT and
// the sdk's nativeSaveMDT/nativeLoadMDT): the JPEG first and unchanged, then the DDT, visible JPEG,
// text, audio and labels, then a 12-byte trailer (JPEG length, body length, "SMDT"), so image readers
// still open the file as the JPEG. Works on either SDK's MDT and ROI, whose fields have the same names.
package cn.com.milania.sim;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class SimMdt {
    private static final int MAGIC = 0x534D4454; // "SMDT"
    private static final String[] BUFFERS = {"ddt", "vis", "txt", "aud"};
    private static final String[] ROI_INTS = {"type", "targetType", "maxTemp", "minTemp", "aveTemp", "maxPos",
            "minPos", "x0", "y0", "x1", "y1", "color", "lowerAlarmTemp", "upperAlarmTemp", "reserved1", "reserved2",
            "reserved3", "reserved4"};

    private SimMdt() {
    }

    /** Writes the container; sizes come from the array lengths, a null buffer is stored empty. */
    public static boolean save(Object mdt, String path) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            for (String name : BUFFERS) {
                byte[] buffer = (byte[]) SimCamera.get(mdt, name + "Buf");
                out.writeInt(buffer == null ? 0 : buffer.length);
                if (buffer != null) {
                    out.write(buffer);
                }
            }
            Object[] labels = (Object[]) SimCamera.get(mdt, "labBuf");
            out.writeInt(labels == null ? 0 : labels.length);
            for (int i = 0; labels != null && i < labels.length; i++) {
                for (String name : ROI_INTS) {
                    out.writeInt((Integer) SimCamera.get(labels[i], name));
                }
                out.writeFloat((Float) SimCamera.get(labels[i], "emissivity"));
                String name = (String) SimCamera.get(labels[i], "name");
                out.writeBoolean(name != null);
                if (name != null) {
                    out.writeUTF(name);
                }
            }
            byte[] jpg = (byte[]) SimCamera.get(mdt, "jpgBuf");
            try (DataOutputStream file = new DataOutputStream(new FileOutputStream(path))) {
                if (jpg != null) {
                    file.write(jpg);
                }
                body.writeTo(file);
                file.writeInt(jpg == null ? 0 : jpg.length);
                file.writeInt(body.size());
                file.writeInt(MAGIC);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Fills every buffer (null with size 0 when empty) and the labels (null when none); false if not an MDT. */
    public static boolean load(String path, Object mdt) {
        try {
            byte[] file;
            try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
                file = new byte[(int) in.length()];
                in.readFully(file);
            }
            DataInputStream in = body(file);
            if (in == null) {
                return false;
            }
            int jpgSize = ByteBuffer.wrap(file).getInt(file.length - 12);
            SimCamera.set(mdt, "jpgBuf", jpgSize == 0 ? null : Arrays.copyOf(file, jpgSize));
            SimCamera.set(mdt, "jpgSize", jpgSize);
            for (String name : BUFFERS) {
                byte[] buffer = read(in);
                SimCamera.set(mdt, name + "Buf", buffer);
                SimCamera.set(mdt, name + "Size", buffer == null ? 0 : buffer.length);
            }
            int count = in.readInt();
            Class<?> roiType = mdt.getClass().getField("labBuf").getType().getComponentType();
            Object[] labels = count == 0 ? null : (Object[]) Array.newInstance(roiType, count);
            for (int i = 0; i < count; i++) {
                Object roi = roiType.getDeclaredConstructor().newInstance();
                for (String name : ROI_INTS) {
                    SimCamera.set(roi, name, in.readInt());
                }
                SimCamera.set(roi, "emissivity", in.readFloat());
                SimCamera.set(roi, "name", in.readBoolean() ? in.readUTF() : null);
                labels[i] = roi;
            }
            SimCamera.set(mdt, "labBuf", labels);
            SimCamera.set(mdt, "labSize", count);
            return true;
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** The DDT inside the bytes of an MDT file, or null when they are not an MDT or hold none. */
    public static byte[] ddtOf(byte[] file) {
        try {
            DataInputStream in = body(file);
            return in == null ? null : read(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static DataInputStream body(byte[] file) {
        int n = file == null ? 0 : file.length;
        if (n < 12) {
            return null;
        }
        ByteBuffer trailer = ByteBuffer.wrap(file, n - 12, 12);
        int jpgSize = trailer.getInt(), bodySize = trailer.getInt();
        if (trailer.getInt() != MAGIC || jpgSize < 0 || bodySize < 0 || (long) jpgSize + bodySize + 12 != n) {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream(file, jpgSize, bodySize));
    }

    private static byte[] read(DataInputStream in) throws IOException {
        int size = in.readInt();
        if (size < 0 || size > in.available()) {
            throw new IOException("bad MDT section");
        }
        byte[] buffer = size == 0 ? null : new byte[size];
        if (buffer != null) {
            in.readFully(buffer);
        }
        return buffer;
    }
}
