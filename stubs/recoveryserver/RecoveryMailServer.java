// Replacement for the recovery e-mail server, which can't be had here: not the real service.
// It takes the app's POST /recovery/code {email, code} and, instead of sending the mail, writes the
// mail it would send into an outbox folder, one file per mail. Start it by hand:
//   java -cp target/classes:$(cat target/cp.txt) recoveryserver.RecoveryMailServer [port] [outbox]
package recoveryserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

public class RecoveryMailServer {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final HttpServer server;
    private final File outbox;
    private int sent;

    public RecoveryMailServer(int port, File outbox) throws IOException {
        this.outbox = outbox;
        outbox.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/recovery/code", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String answer;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = "method not allowed";
        } else {
            JsonObject request;
            try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                request = new JsonParser().parse(reader).getAsJsonObject();
            } catch (RuntimeException e) {
                request = null;
            }
            String email = request != null && request.has("email") && !request.get("email").isJsonNull()
                    ? request.get("email").getAsString() : null;
            if (email == null || !EMAIL.matcher(email).matches() || !request.has("code")) {
                status = 400;
                answer = "email and code required";
            } else {
                writeMail(email, request.get("code").getAsInt());
                status = 200;
                answer = "sent";
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized void writeMail(String email, int code) throws IOException {
        String mail = "To: " + email + "\n"
                + "Subject: Your App Locker recovery code\n\n"
                + "Enter this code in App Locker to set a new PIN or pattern: " + code + "\n";
        File file = new File(outbox, String.format("mail-%d-%04d.txt", System.currentTimeMillis(), ++sent));
        Files.write(file.toPath(), mail.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File outbox = new File(args.length > 1 ? args[1] : "target/outbox");
        RecoveryMailServer server = new RecoveryMailServer(port, outbox);
        server.start();
        System.out.println("Recovery mail server on http://localhost:" + server.getPort() + "/, outbox " + outbox.getAbsolutePath());
    }
}
