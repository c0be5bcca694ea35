/*
 * Stand-in for the ad server, for local runs and tests only (not part of the game or the SDK).
 * Run the emulator JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>: the SDK's POST to its fixed
 * host then arrives here in absolute form. Every URL in the answer is http://127.0.0.1:<port>/... (no proxy).
 * Zone id image | text | form | video picks the ad (any other zone: image; slow: an image ad after 25 s). Paths: POST /delivery/adapi.php
 * (the ad), /ad.png, /ad.3gp, /n/<name> (tracking), /ping, /form, /landing.
 * Plain sockets, not com.sun.net.httpserver: HttpServer rewrites header names ("X-vserv-uid"), and the SDK
 * keeps only sticky headers named "X-VSERV-..." or "x-vserv-...". Every answer has a Content-Length.
 * Usage: java -cp <dir> adserver.AdServer 18080. Tests: AdServer s = AdServer.start(0); s.getPort();
 * AdServer.log(); s.stop().
 */
package adserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.*;
import javax.imageio.ImageIO;

public final class AdServer {

    /** Path of the SDK's fixed ad request URL. */
    public static final String AD_PATH = "/delivery/adapi.php";

    /** Only a 3GP file-type box and an empty media box: the right type, not a playable clip. */
    private static final byte[] THREE_GP = {0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4', 0, 0, 2, 0,
        '3', 'g', 'p', '4', 'i', 's', 'o', 'm', 0, 0, 0, 8, 'm', 'd', 'a', 't'};

    private static final List<String> LOG = new ArrayList<String>();

    private final ServerSocket socket = new ServerSocket();
    private final String base;
    private final byte[] png = makePng();

    private AdServer(int port) throws IOException {
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        base = "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port); it runs on a daemon thread. */
    public static AdServer start(int port) throws IOException {
        final AdServer server = new AdServer(port);
        Thread t = new Thread(server::acceptLoop, "adserver");
        t.setDaemon(true);
        t.start();
        log("listening on " + server.base);
        return server;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** A copy of every line logged so far. */
    public static synchronized List<String> log() {
        return new ArrayList<String>(LOG);
    }

    static synchronized void log(String line) {
        LOG.add(line);
        System.out.println(line);
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        Thread.currentThread().join(); // until killed
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                final Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s), "adserver-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException closedByStop) {
                // loop ends
            }
        }
    }

    /** One request per connection, answered with "Connection: close". */
    private void serve(Socket conn) {
        try (Socket s = conn) {
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] request = readLine(in).split(" ");
            String method = request[0], target = request.length > 1 ? request[1] : "/";
            Map<String, String> headers = new HashMap<String, String>();
            StringBuilder vserv = new StringBuilder();
            for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String name = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
                    headers.put(name.toLowerCase(), value);
                    if (name.toLowerCase().startsWith("x-vserv-")) {
                        vserv.append(' ').append(name).append(": ").append(value);
                    }
                }
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("ISO-8859-1"));
            }
            byte[] raw = new byte[headers.containsKey("content-length")
                    ? Integer.parseInt(headers.get("content-length")) : 0];
            new DataInputStream(in).readFully(raw);
            String body = new String(raw, "ISO-8859-1"), bodyLog = body.isEmpty() ? "" : " body=" + body;
            if (target.startsWith("http://") || target.startsWith("https://")) { // absolute form, via the proxy
                int slash = target.indexOf('/', target.indexOf("://") + 3);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q), query = q < 0 ? "" : target.substring(q + 1);

            if (path.equals(AD_PATH)) {
                Map<String, String> form = parseForm(body);
                String zone = form.containsKey("zoneid") ? form.get("zoneid") : query;
                log("ad " + method + " zone=" + zone + " showat=" + form.get("showat") + " sw=" + form.get("sw")
                        + " sh=" + form.get("sh") + " ua=" + form.get("ua") + vserv);
                if (zone.equals("slow")) { // answers after the SDK's own 20 s timeout
                    Thread.sleep(25000);
                    log("late answer zone=slow");
                }
                send(out, 200, "text/xml", adXml(zone), "X-VSERV-UID: u-1\r\n");
            } else if (path.equals("/ad.png") || path.equals("/ad.3gp")) {
                log("media " + method + " " + path);
                boolean image = path.equals("/ad.png");
                send(out, 200, image ? "image/png" : "video/3gpp", image ? png : THREE_GP, "");
            } else if (path.startsWith("/n/")) {
                log("notify " + method + " " + path.substring(3) + bodyLog);
                send(out, 200, "text/plain", "", ""); // empty: "Thank You" if the SDK shows it
            } else if (path.equals("/ping")) {
                log("ping " + method + bodyLog);
                send(out, 200, "text/plain", "Thanks, we will call you back.", "");
            } else if (path.equals("/form")) {
                log("form " + method + bodyLog + " decoded=" + decode(body));
                send(out, 200, "text/plain", "Thank you, your details were sent.", "");
            } else if (path.equals("/landing")) {
                log("landing " + method);
                send(out, 200, "text/html", "<html><head><title>Landing</title></head>"
                        + "<body><p>Ad landing page (stand-in).</p></body></html>", "");
            } else {
                log("404 " + method + " " + path);
                send(out, 404, "text/plain", "not found", "");
            }
        } catch (Exception e) {
            log("error " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private static void send(OutputStream out, int code, String type, Object body, String extra)
            throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes("ISO-8859-1");
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + bytes.length + "\r\n" + extra + "Connection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.write(bytes);
        out.flush();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        return form;
    }

    /** URL-decodes, or returns the text as it is (the SDK's own encoding is partial). */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "ISO-8859-1");
        } catch (Exception e) {
            return s;
        }
    }

    private String n(String tag, String name) {
        return "    <" + tag + ">" + base + "/n/" + name + "</" + tag + ">\n";
    }

    /** The answer for a zone, in the shape parseConfig reads. */
    String adXml(String zone) {
        String b = base, k = zone.matches("text|form|video") ? zone : "image";
        String render = n("notify-once", k + "-render-once") + n("notify", k + "-render") + "  </render>\n";
        String key0, duration = "";
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<ad>\n"
                + "  <style background-color=\"000033\"/>\n  <style background-color=\"000033\" foreground-color="
                + "\"000000\" highlight-color=\"FFCC00\" font-face=\"proportional\" font-style=\"bold\"/>\n");
        if (k.equals("text")) { // stays until Skip: no display-duration
            x.append("  <render type=\"text\" data=\"Race on! Get the full game with 10 new tracks.\" label=\"Offer\""
                    + " style=\"1\">\n" + render
                    + "  <action type=\"wap\" data=\"" + b + "/landing\" label=\"Visit site\">\n"
                    + n("notify", "text-action-wap") + "  </action>\n"
                    + "  <action type=\"voice call\" data=\"+15550100\" label=\"Call us\"/>\n"
                    + "  <action type=\"sms\" data=\"+15550101\" detail=\"GAME\" label=\"Send SMS\"/>\n"
                    + "  <action type=\"ping\" data=\"" + b + "/ping\" label=\"Call me back\">\n"
                    + n("notify-once", "text-action-ping-once") + "  </action>\n"
                    + "  <menu><item action=\"0\"/><item action=\"1\"/><item action=\"2\"/>"
                    + "<item action=\"3\"/></menu>\n");
            key0 = "<key label=\"Options\" only-first=\"false\" menu=\"0\"/>";
        } else if (k.equals("form")) { // submit and close first: they make no form item
            x.append("  <render type=\"form\" data=\"" + b + "/form\" title=\"Win a prize\" label=\"Sign up\">\n"
                    + "    <form-elements form-element=\"submit\" label=\"Send\"/>\n"
                    + "    <form-elements form-element=\"close\" label=\"Back\"/>\n"
                    + "    <form-elements form-element=\"TextField\" label=\"Name\" max-size=\"20\" constraints=\"any\""
                    + " is-required=\"true\" error-message=\"Please enter your name\"/>\n"
                    + "    <form-elements form-element=\"ChoiceGroup\" label=\"Age\" choice-type=\"exclusive\">\n"
                    + "      <element-data>under 18</element-data>\n      <element-data>18 to 30</element-data>\n"
                    + "      <element-data>over 30</element-data>\n    </form-elements>\n"
                    + "    <form-elements form-element=\"DateField\" label=\"Born\" date-type=\"date\"/>\n" + render
                    + "  <menu><item render=\"0\"/></menu>\n");
            key0 = "<key label=\"Sign up\" only-first=\"false\" menu=\"0\"/>";
        } else if (k.equals("video")) { // the SDK ignores display-duration for video
            x.append("  <render type=\"video\" data=\"" + b + "/ad.3gp\" width=\"176\" height=\"144\" label=\"Trailer\""
                    + " replay=\"Replay\" resume=\"Resume\">\n" + render
                    + "  <action type=\"wap\" data=\"" + b + "/landing\" label=\"Visit site\"/>\n"
                    + "  <menu><item action=\"0\"/></menu>\n");
            key0 = "<key label=\"Options\" only-first=\"false\" menu=\"0\"/>";
        } else { // closes by itself after 8 s (then timeout-notify and skip)
            x.append("  <render type=\"image\" data=\"" + b + "/ad.png\" label=\"Banner\">\n" + render
                    + "  <action type=\"wap\" data=\"" + b + "/landing\" label=\"Visit\">\n"
                    + n("notify", "image-action-wap") + "  </action>\n  <menu><item action=\"0\"/></menu>\n");
            key0 = "<key label=\"Visit\" only-first=\"true\" menu=\"0\"/>";
            duration = " display-duration=\"8\"";
        }
        return x.append("  <advs render=\"0\"" + duration + " style=\"0\">\n    " + key0
                + "\n    <key hide=\"false\"/>\n"
                + n("notify-once", k + "-adv-once") + n("notify", k + "-adv") + n("timeout-notify", k + "-timeout")
                + "  </advs>\n</ad>\n").toString();
    }

    /** A 120x60 banner drawn with shapes only (no fonts needed). */
    private static byte[] makePng() throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x1A237E));
        g.fillRect(0, 0, 120, 60);
        g.setColor(new Color(0xFFCC00));
        g.fillOval(8, 8, 44, 44);
        g.fillRect(60, 16, 52, 10);
        g.fillRect(60, 34, 36, 10);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }
}
