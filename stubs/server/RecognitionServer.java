// Stand-in for the recognition server, which can't be had here. It does no real face or age
// recognition: the background is the top-left pixel's colour, and each 4-connected region of at
// least 100 pixels that differ from it by more than 64 in some channel counts as a face. Its box is
// the region's bounds, its gender F when the region's mean red is above its mean blue, else M, and
// its age the region's mean green * 100 / 256. Run: java stubs/server/RecognitionServer.java PORT
package server;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.StringJoiner;
import javax.imageio.ImageIO;

public class RecognitionServer {
    public static void main(String[] args) throws IOException {
        System.out.println("Listening on " + start(Integer.parseInt(args[0])).getAddress());
    }

    /** Serves POST /recognition on 127.0.0.1 at that port (0: a free one) */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/recognition", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            BufferedImage image = null;
            if ("POST".equals(exchange.getRequestMethod()) && type != null && type.contains("boundary=")) {
                image = ImageIO.read(new ByteArrayInputStream(imagePart(body, type.substring(type.indexOf("boundary=") + 9))));
            }
            byte[] answer = image == null ? new byte[0] : faces(image).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(image == null ? 400 : 200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The content of the multipart part named "image", or nothing */
    static byte[] imagePart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("name=\"image\"");
        int start = text.indexOf("\r\n\r\n", name) + 4;
        int end = text.indexOf("\r\n--" + boundary, start);
        return name < 0 || end < 0 ? new byte[0] : Arrays.copyOfRange(body, start, end);
    }

    static boolean differs(int rgb, int background) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((rgb >> shift & 255) - (background >> shift & 255)) > 64) return true;
        }
        return false;
    }

    /** The faces as a JSON array: one per region that stands out from the background */
    static String faces(BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight(), background = image.getRGB(0, 0);
        boolean[] seen = new boolean[width * height];
        StringJoiner json = new StringJoiner(",", "[", "]");
        for (int first = 0; first < seen.length; first++) {
            if (seen[first] || !differs(image.getRGB(first % width, first / width), background)) continue;
            int x1 = width, y1 = height, x2 = 0, y2 = 0, count = 0;
            long red = 0, green = 0, blue = 0;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(first);
            seen[first] = true;
            while (!queue.isEmpty()) {
                int p = queue.poll(), x = p % width, y = p / width, rgb = image.getRGB(x, y);
                count++;
                red += rgb >> 16 & 255;
                green += rgb >> 8 & 255;
                blue += rgb & 255;
                x1 = Math.min(x1, x);
                y1 = Math.min(y1, y);
                x2 = Math.max(x2, x);
                y2 = Math.max(y2, y);
                int[] neighbours = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, p - width, p + width};
                for (int q : neighbours) {
                    if (q >= 0 && q < seen.length && !seen[q] && differs(image.getRGB(q % width, q / width), background)) {
                        seen[q] = true;
                        queue.add(q);
                    }
                }
            }
            if (count >= 100) {
                json.add(String.format("{\"box\":[%d,%d,%d,%d],\"gender\":\"%s\",\"age\":%d}",
                        x1, y1, x2, y2, red > blue ? "F" : "M", green * 100 / 256 / count));
            }
        }
        return json.toString();
    }
}
