package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in for the ad server, a host this machine lacks. It listens on 127.0.0.1 at the port of
 * http.proxyPort, so that the code's fixed address reaches it through the proxy setting. It answers
 * the ad request (.../a/android/ad?zone=...) from an inventory file of ads by zone (204 for a zone
 * it lacks) and serves each .../img/WxH/name.png as a plain PNG of W×H, one colour a name, with the
 * name written on it.
 */
public class AdServer {
    private static final Pattern IMAGE = Pattern.compile(".*/img/(\\d+)x(\\d+)/(.+)\\.png");

    public static HttpServer start(String p_szInventory) throws IOException {
        Properties oInventory = new Properties();
        try (Reader oReader = new InputStreamReader(new FileInputStream(p_szInventory), StandardCharsets.UTF_8)) {
            oInventory.load(oReader);
        }
        HttpServer oServer = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(System.getProperty("http.proxyPort"))), 0);
        oServer.createContext("/", p_oExchange -> answer(p_oExchange, oInventory));
        oServer.start();
        return oServer;
    }

    private static void answer(HttpExchange p_oExchange, Properties p_oInventory) throws IOException {
        String szPath = p_oExchange.getRequestURI().getPath();
        Matcher oImage = IMAGE.matcher(szPath);
        byte[] baBody = null;
        int nCode = 404;
        if (szPath.endsWith("/a/android/ad")) {
            String szAd = p_oInventory.getProperty(queryValue(p_oExchange.getRequestURI().getRawQuery(), "zone"));
            baBody = szAd == null ? null : szAd.getBytes(StandardCharsets.UTF_8);
            nCode = szAd == null ? 204 : 200;
        } else if (oImage.matches()) {
            baBody = image(Integer.parseInt(oImage.group(1)), Integer.parseInt(oImage.group(2)), oImage.group(3));
            nCode = 200;
        }
        p_oExchange.sendResponseHeaders(nCode, baBody == null ? -1 : baBody.length);
        if (baBody != null) {
            p_oExchange.getResponseBody().write(baBody);
        }
        p_oExchange.close();
    }

    private static String queryValue(String p_szQuery, String p_szName) {
        for (String szPair : String.valueOf(p_szQuery).split("&")) {
            if (szPair.startsWith(p_szName + "=")) {
                return URLDecoder.decode(szPair.substring(p_szName.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static byte[] image(int p_nWidth, int p_nHeight, String p_szName) throws IOException {
        BufferedImage oImage = new BufferedImage(p_nWidth, p_nHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D oGraphics = oImage.createGraphics();
        Color oColor = new Color(p_szName.hashCode() & 0xffffff);
        oGraphics.setColor(oColor);
        oGraphics.fillRect(0, 0, p_nWidth, p_nHeight);
        boolean bLight = oColor.getRed() * 299 + oColor.getGreen() * 587 + oColor.getBlue() * 114 > 128000;
        oGraphics.setColor(bLight ? Color.BLACK : Color.WHITE);
        oGraphics.drawString(p_szName, 2, p_nHeight / 2 + 5);
        oGraphics.dispose();
        ByteArrayOutputStream oOut = new ByteArrayOutputStream();
        ImageIO.write(oImage, "png", oOut);
        return oOut.toByteArray();
    }
}
