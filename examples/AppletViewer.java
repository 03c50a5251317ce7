/*
 * Example applet host: does what a browser's Java plug-in or appletviewer would do for a page,
 * since none of them runs on this Java. It reads an HTML page and, for each <applet>, creates the
 * class, hands it a stub that answers the page's <param> values, shows it in a window of the
 * given size and drives init/start/stop/destroy from that window.
 *
 *   java -cp target/classes examples/AppletViewer.java examples/sunny.html
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer {
    /**
     * Group 1 is the tag's attribute text and group 2 its body. DOTALL lets the body span lines,
     * and the lazy .*? stops at the nearest </applet>, so each applet on a page is matched on its
     * own.
     */
    static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    /**
     * A value in double quotes lands in group 2 and one in single quotes in group 3. A bare value
     * lands in group 4 and runs up to whitespace or '>'. For example, width='600' gives group 3 =
     * 600.
     */
    static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    static int windows;

    static Map<String, String> attributes(String tag) {
        Map<String, String> map = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(tag);
        while (m.find()) {
            // Exactly one of groups 2 to 4 takes part in a match. A quoted empty value gives ""
            // rather than null.
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            // Attribute names are lowercased, so CODE= and code= both reach tag.get("code").
            // Values keep their case, and a repeated attribute keeps its last value.
            map.put(m.group(1).toLowerCase(), value);
        }
        return map;
    }

    public static void main(String[] args) throws Exception {
        File page = new File(args[0]);
        URL documentBase = page.toURI().toURL();
        Matcher applets = APPLET.matcher(Files.readString(page.toPath()));
        while (applets.find()) {
            Map<String, String> tag = attributes(applets.group(1));
            Map<String, String> params = new HashMap<>();
            Matcher m = PARAM.matcher(applets.group(2));
            while (m.find()) {
                Map<String, String> param = attributes(m.group(1));
                // Only the attribute names are lowercased, not the param's name value, so
                // getParameter lookups are case-sensitive. A <param> without name is stored under
                // the null key, and a repeated name keeps the last value.
                params.put(param.get("name"), param.get("value"));
            }
            show(tag, params, documentBase);
        }
    }

    static void show(Map<String, String> tag, Map<String, String> params, URL documentBase) throws Exception {
        // code="Foo.class" becomes the class name Foo. A tag without code throws
        // NullPointerException here.
        String code = tag.get("code").replaceAll("\\.class$", "");
        // Needs a no-argument constructor on the class path; otherwise reflection throws and main
        // stops before later applets.
        Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        Frame frame = new Frame(code);
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                // The applet counts as active only while its frame is on screen.
                return frame.isShowing();
            }

            public URL getDocumentBase() {
                return documentBase;
            }

            public URL getCodeBase() {
                return documentBase;
            }

            public String getParameter(String name) {
                return params.get(name);
            }

            public AppletContext getAppletContext() {
                // Applets that ask for a context get null.
                return null;
            }

            public void appletResize(int width, int height) {
                applet.setSize(width, height);
            }
        });
        // Missing width or height makes parseInt(null) throw NumberFormatException.
        applet.setPreferredSize(new Dimension(Integer.parseInt(tag.get("width")), Integer.parseInt(tag.get("height"))));
        frame.add(applet);
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            public void windowIconified(WindowEvent e) {
                applet.stop();
            }

            public void windowDeiconified(WindowEvent e) {
                applet.start();
            }

            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                frame.dispose();
                // windows counts open frames, so closing one of several leaves the JVM running,
                // and closing the last exits it.
                if (--windows == 0)
                    System.exit(0);
            }
        });
        windows++;
        frame.setVisible(true);
        // init runs after the frame is shown, so components it adds are laid out by the validate
        // that follows, before start.
        applet.init();
        frame.validate();
        applet.start();
    }
}
