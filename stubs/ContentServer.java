/*
 * Stand-in for the app's content server (LotteryData.ORIGIN, https://api.example), which can't be
 * had here. Serves GET /api/history, /api/speetto and /api/ads/home from the data files beside it,
 * and /api/fortune worked out for today's date in Asia/Seoul, as application/json over HTTPS on
 * 127.0.0.1:443 with the self-signed key in api.example.p12; any other request gets 404.
 * Started by stubs/start from this folder.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {
    private static final String[] HEADLINES = {
            "작은 행운이 가까이 있어요", "차분하게 기다리면 좋은 소식이 와요", "새로운 시작에 힘이 실리는 날",
            "주변 사람과 나누면 복이 커져요", "계획한 일을 밀고 나가기 좋은 날"};
    private static final String[] TEXTS = {
            "익숙한 길에서 뜻밖의 기회를 만날 수 있어요. 서두르지 말고 주변을 살펴보세요.",
            "오늘은 무리한 결정보다 작은 정리가 도움이 돼요. 저녁에는 마음이 한결 가벼워져요.",
            "미뤄 둔 일을 하나 끝내면 흐름이 좋아져요. 가까운 사람의 말에 귀를 기울여 보세요.",
            "뜻이 맞는 사람과 함께하면 일이 쉽게 풀려요. 고마운 마음을 표현해 보세요.",
            "꾸준히 해 온 일이 빛을 보는 날이에요. 자신을 믿고 한 걸음 더 나아가 보세요."};

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("api.example.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ContentServer::answer);
        server.start();
        System.out.println("content server stand-in on https://api.example (127.0.0.1:443)");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        byte[] body = null;
        if ("GET".equals(exchange.getRequestMethod())) {
            switch (exchange.getRequestURI().getPath()) {
                case "/api/history": body = Files.readAllBytes(Path.of("history.json")); break;
                case "/api/speetto": body = Files.readAllBytes(Path.of("speetto.json")); break;
                case "/api/ads/home": body = Files.readAllBytes(Path.of("ads-home.json")); break;
                case "/api/fortune": body = fortune().getBytes(StandardCharsets.UTF_8); break;
                default: break;
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Today's card in Korea: headline, text and lucky number are all picked by the date. */
    private static String fortune() {
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Seoul"));
        long day = today.toEpochDay();
        return String.format("{\"date\":\"%s\",\"headline\":\"%s\",\"text\":\"%s\",\"number\":%d}",
                today, HEADLINES[(int) (day % HEADLINES.length)],
                TEXTS[(int) (day / 7 % TEXTS.length)], day * 7919 % 45 + 1);
    }
}
