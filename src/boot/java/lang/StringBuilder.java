package java.lang;

/**
 * Build-time declaration only: javac turns string concatenation into StringBuilder calls, which
 * the CLDC 1.1 API jar does not declare. It is compiled onto the boot class path of the main
 * compile and never packaged; at run time the host JVM's own StringBuilder is used.
 */
public final class StringBuilder {
    public StringBuilder() {
    }

    public StringBuilder(String s) {
    }

    /**
     * Declared native so no bodies are needed; javac only needs the signatures it calls when
     * compiling concatenation.
     */
    public native StringBuilder append(String s);

    public native StringBuilder append(Object o);

    public native StringBuilder append(char c);

    public native StringBuilder append(int i);

    public native StringBuilder append(long l);

    public native StringBuilder append(boolean b);

    public native StringBuilder append(float f);

    public native StringBuilder append(double d);

    public native String toString();
}
