/*
 * Stand-in for the device's image class under the name that the code imports: a thin class
 * that hands every call on to MicroEmulator's javax.microedition.lcdui.Image.
 */
package javax.microedition.a;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class f {
    final Image image;

    private f(Image image) {
        this.image = image;
    }

    public static f a(String name) throws IOException {
        return new f(Image.createImage(name));
    }

    public static f a(byte[] data, int offset, int length) {
        return new f(Image.createImage(data, offset, length));
    }

    public static f a(int width, int height) {
        return new f(Image.createImage(width, height));
    }

    public e a() {
        return new e(image.getGraphics());
    }

    public int b() {
        return image.getHeight();
    }

    public int c() {
        return image.getWidth();
    }
}
