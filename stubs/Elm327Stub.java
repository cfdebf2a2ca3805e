/*
 * ELM327 OBD2 adapter stand-in. The adapter is a device that these machines lack; this plain
 * replacement speaks the dialogue that ElmObd uses: AT commands, mode 01 PIDs encoded from the
 * engine values it holds, mode 03 with its stored trouble codes and mode 04 to clear them. Every
 * answer ends with the '>' prompt. It serves over TCP on 127.0.0.1 and over any stream pair.
 *
 * Start: mvn test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.Elm327Stub -Dexec.args="35000 P0171 P0420"
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Elm327Stub {
    public volatile int speed = 62, rpm = 2140, coolant = 88, iat = 31, load = 42, throttle = 18;
    /** Air flow in hundredths of a gram per second, as PID 10 carries it. */
    public volatile int maf = 1000;
    public volatile float volt = 13.8f;
    /** With the ignition off the car answers no OBD request, as a real ECU does. */
    public volatile boolean ignition = true;
    /** A CAN car puts the number of codes after the mode 03 byte and sends no 0000 filler. */
    public volatile boolean can;
    private final List<String> codes = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();
    private ServerSocket server;

    public Elm327Stub(String... codes) { for (String c : codes) this.codes.add(c); }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the port. */
    public int listen(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    synchronized (clients) { clients.add(s); }
                    serveInBackground(s.getInputStream(), s.getOutputStream());
                } catch (IOException e) { return; }
            }
        });
        t.setDaemon(true); t.start();
        return server.getLocalPort();
    }

    /** The adapter goes away: the port and every open connection close. */
    public void close() throws IOException {
        if (server != null) server.close();
        synchronized (clients) { for (Socket s : clients) s.close(); clients.clear(); }
    }

    public void serveInBackground(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> serve(in, out));
        t.setDaemon(true); t.start();
    }

    /** Answers each command, ended by a carriage return, until the stream ends. */
    public void serve(InputStream in, OutputStream out) {
        StringBuilder cmd = new StringBuilder();
        try {
            for (int ch; (ch = in.read()) >= 0; ) {
                if (ch != '\r') { if (ch != '\n') cmd.append((char) ch); continue; }
                out.write((answer(cmd.toString()) + "\r\r>").getBytes("US-ASCII"));
                out.flush();
                cmd.setLength(0);
            }
        } catch (IOException ignored) {}
    }

    public String answer(String c) {
        c = c.replace(" ", "").toUpperCase(Locale.ROOT);
        if (c.equals("ATZ")) return "ELM327 v1.5";
        if (c.equals("ATRV")) return String.format(Locale.US, "%.1fV", volt);
        if (c.startsWith("AT")) return "OK";
        if (!ignition && (c.startsWith("01") || c.startsWith("03") || c.startsWith("04"))) return "UNABLE TO CONNECT";
        if (c.startsWith("01") && c.length() == 4) {
            String p = c.substring(2);
            switch (p) {
                // Supported PIDs 01-20: 04, 05 / 0C, 0D, 0F, 10 / 11.
                case "00": return "41 00 18 1B 80 00";
                case "04": return "41 04 " + hex(load * 255 / 100);
                case "05": return "41 05 " + hex(coolant + 40);
                case "0C": return "41 0C " + hex(rpm * 4 / 256) + " " + hex(rpm * 4 % 256);
                case "0D": return "41 0D " + hex(speed);
                case "0F": return "41 0F " + hex(iat + 40);
                case "10": return "41 10 " + hex(maf / 256) + " " + hex(maf % 256);
                case "11": return "41 11 " + hex(throttle * 255 / 100);
                default: return "NO DATA";
            }
        }
        synchronized (codes) {
            if (c.equals("03")) {
                StringBuilder r = new StringBuilder("43");
                if (can) r.append(' ').append(hex(codes.size()));
                // Off CAN a line carries three codes, each further line led by 43 again, and the
                // rest of the last line is filled with 0000.
                for (int n = 0; n < codes.size(); n++) r.append(!can && n > 0 && n % 3 == 0 ? "\r43 " : " ").append(encode(codes.get(n)));
                for (int n = codes.size(); !can && (n == 0 || n % 3 != 0); n++) r.append(" 00 00");
                return r.toString();
            }
            if (c.equals("04")) { codes.clear(); return "44"; }
        }
        return "?";
    }

    /** "P0171" -> "01 71": two bits for the letter, two for the first digit, then hex digits. */
    static String encode(String code) {
        int b1 = ("PCBU".indexOf(code.charAt(0)) << 6) | ((code.charAt(1) - '0') << 4) | Integer.parseInt(code.substring(2, 3), 16);
        return hex(b1) + " " + code.substring(3, 5);
    }

    private static String hex(int v) { return String.format("%02X", Math.max(0, Math.min(255, v))); }

    public static void main(String[] a) throws Exception {
        String[] codes = a.length > 1 ? java.util.Arrays.copyOfRange(a, 1, a.length) : new String[0];
        Elm327Stub elm = new Elm327Stub(codes);
        int port = elm.listen(a.length > 0 ? Integer.parseInt(a[0]) : 35000);
        System.out.println("ELM327 stand-in on 127.0.0.1:" + port + ", codes " + elm.codes);
        // The engine idles and drives on, so the dashboard moves.
        for (double t = 0; ; t += 0.5) {
            elm.speed = (int) (50 + 40 * Math.sin(t / 8));
            elm.rpm = 900 + elm.speed * 30;
            elm.load = 25 + elm.speed / 3;
            elm.maf = 300 + elm.speed * 20;
            Thread.sleep(500);
        }
    }
}
