/*
 * Reads entries of one resource folder in the jar by path. Every call opens a new stream from the
 * class's resources, so the folder path is the only state and close has nothing to release.
 * getText and getImage both build on getBytes, and all three return null for a missing entry.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A resource package "/X.pak" in the jar. Its entries are files in the folder of that name, so
 * new ListBox("/0.pak").getBytes("/0.map") reads "/0.pak/0.map".
 */
public class ListBox {
    private String path;

    public ListBox(String path) {
        this.path = path;
    }

    // 0 when the package holds the entry, -1 when it doesn't
    public int indexOf(String name) {
        InputStream in = open(name);
        if (in == null) {
            return -1;
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        return 0;
    }

    // The entry's bytes, or null when it is missing
    public byte[] getBytes(String name) {
        InputStream in = open(name);
        if (in == null) {
            return null;
        }
        try {
            // The buffer doubles as soon as it is full, so each read always has room; e.g. after
            // 1024 bytes it becomes 2048.
            byte[] data = new byte[1024];
            int size = 0;
            for (int n; (n = in.read(data, size, data.length - size)) > 0; ) {
                size += n;
                if (size == data.length) {
                    byte[] bigger = new byte[data.length * 2];
                    System.arraycopy(data, 0, bigger, 0, size);
                    data = bigger;
                }
            }
            in.close();
            // The result is trimmed to the bytes actually read.
            byte[] result = new byte[size];
            System.arraycopy(data, 0, result, 0, size);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // The entry as UTF-8 text, or null when it is missing
    public String getText(String name) {
        byte[] data = getBytes(name);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default charset if UTF-8 is not supported.
            return new String(data);
        }
    }

    // The entry as an image, or null when it is missing
    public Image getImage(String name) {
        byte[] data = getBytes(name);
        if (data == null) {
            System.out.println("Not find Image " + path + name);
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    public void close() {
    }

    private InputStream open(String name) {
        // A name without a leading slash gets one, so "0.map" and "/0.map" open the same entry.
        return getClass().getResourceAsStream(path + (name.startsWith("/") ? name : "/" + name));
    }
}
