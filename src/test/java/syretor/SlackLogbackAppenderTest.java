/*
 * Tests an appender configured through Logback XML against a loopback HTTP server that parses each
 * POST body as JSON with clojure.data.json and records it. The SLACK_WEBHOOK system property
 * points at that server, so ${SLACK_WEBHOOK} in a configuration resolves to it. Each test rebuilds
 * the shared context with configure, logs through the "app" logger, then checks the captured maps,
 * the Content-Type header or the context's status list. The static posts, status and contentType
 * are shared with the server, and status chooses the server's reply.
 */
package syretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.status.Status;
import clojure.lang.RT;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SlackLogbackAppenderTest {

    /**
     * String.format puts extra appender elements (nothing or a filter) at %s and turns %%msg into
     * the pattern %msg, so the posted text is the bare message.
     */
    private static final String CONFIG = "<configuration><appender name='SLACK' class='syretor.SlackLogbackAppender'>"
            + "<webhook>${SLACK_WEBHOOK}</webhook><channel>#ops</channel>%s"
            + "<encoder class='ch.qos.logback.classic.encoder.PatternLayoutEncoder'><pattern>%%msg</pattern></encoder>"
            + "</appender><root level='INFO'><appender-ref ref='SLACK'/></root></configuration>";

    private static HttpServer server;
    /**
     * Handler threads write these fields and the test thread reads them, so the list is
     * copy-on-write and the scalars volatile to keep those writes visible.
     */
    private static final List<Map<?, ?>> posts = new CopyOnWriteArrayList<>();
    private static volatile int status;
    private static volatile String contentType;
    private final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    private final Logger logger = LoggerFactory.getLogger("app");

    @BeforeAll
    static void startCaptureServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the property is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posts.add((Map<?, ?>) RT.var("clojure.data.json", "read-str").invoke(body));
            // Any status other than 200 answers "no_service", the text the 404 test expects in the
            // error status.
            byte[] answer = (status == 200 ? "ok" : "no_service").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // This must be set before any configure call, because the placeholder is substituted when
        // the XML is parsed.
        System.setProperty("SLACK_WEBHOOK", "http://localhost:" + server.getAddress().getPort() + "/hook");
    }

    @AfterAll
    static void stopCaptureServer() {
        server.stop(0);
    }

    @BeforeEach
    void reset() {
        posts.clear();
        status = 200;
    }

    private void configure(String xml) throws Exception {
        // Resetting drops the previous test's appender, so each event is posted once and not by
        // stale appenders.
        context.reset();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void exampleConfigurationPostsEachEventWithItsSettingsAndMention() throws Exception {
        configure(Files.readString(Path.of("example/logback.xml")));

        logger.info("Deploy finished");
        logger.error("Deploy failed");

        // The checks run right after logging, so they rely on each post finishing before the log
        // call returns.
        assertEquals(2, posts.size());
        assertEquals("application/json", contentType);
        Map<?, ?> first = posts.get(0);
        assertEquals("#deploys", first.get("channel"));
        assertEquals("logback", first.get("username"));
        assertEquals(":robot_face:", first.get("icon_emoji"));
        // The mention comes first, then a newline, then the pattern output: "INFO" padded to five
        // characters plus a space gives two spaces, while "ERROR" fills five and gets one.
        assertEquals("<!channel>\nINFO  app - Deploy finished", first.get("text"));
        assertEquals("<!channel>\nERROR app - Deploy failed", posts.get(1).get("text"));
    }

    @Test
    void withoutMentionTheTextIsTheEventAlone() throws Exception {
        configure(String.format(CONFIG, ""));
        logger.warn("Disk almost full");
        assertEquals("Disk almost full", posts.get(0).get("text"));
    }

    @Test
    void webhookErrorAnswerBecomesAnErrorStatus() throws Exception {
        configure(String.format(CONFIG, ""));
        status = 404;
        logger.info("lost");
        // The event is still sent once; the failure appears only as an ERROR status carrying both
        // the code and the reply body.
        assertEquals(1, posts.size());
        assertTrue(context.getStatusManager().getCopyOfStatusList().stream().anyMatch(s ->
                s.getLevel() == Status.ERROR && s.getMessage().contains("404") && s.getMessage().contains("no_service")));
    }

    @Test
    void deniedEventIsNotPosted() throws Exception {
        configure(String.format(CONFIG,
                "<filter class='ch.qos.logback.classic.filter.ThresholdFilter'><level>ERROR</level></filter>"));
        logger.info("filtered");
        assertTrue(posts.isEmpty());
    }

    @Test
    void mainLogsItsWordsAsOneEventAndNothingWithoutWords() throws Exception {
        configure(String.format(CONFIG, ""));
        // The two words are joined with a space into one event, and the empty call adds nothing,
        // so exactly one post is expected.
        SlackLogbackAppender.main(new String[] {"Deploy", "finished"});
        SlackLogbackAppender.main(new String[0]);
        assertEquals(1, posts.size());
        assertEquals("Deploy finished", posts.get(0).get("text"));
    }
}
