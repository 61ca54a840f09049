package de.solnotor.bpc.e2e;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * The program under end-to-end test, started as the README says ({@code ./bpc start} at the repository
 * root) once for all tests of a run and stopped ({@code ./bpc stop}) when the JUnit launcher session
 * closes, unless it was running already. Tests call {@link #start()} first and then talk HTTP to
 * 127.0.0.1. The instance of {@code ./bpc} is the system property {@code bpc.instance} or the
 * environment variable {@code BPC_INSTANCE} (default 1; {@code bpc.opensearch.instance} or
 * {@code BPC_OPENSEARCH_INSTANCE} likewise); {@link #startInstance} starts further instances.
 */
public final class BpcProgram implements LauncherSessionListener {

    /** The {@code ./bpc} instance of the program (1..9). */
    public static final int INSTANCE = setting("bpc.instance", "BPC_INSTANCE", 1);
    /** The instance whose OpenSearch the program uses. */
    public static final int OPENSEARCH_INSTANCE = setting("bpc.opensearch.instance", "BPC_OPENSEARCH_INSTANCE", INSTANCE);
    /** REST base URL of the program. */
    public static final String BASE_URL = baseUrl(INSTANCE);
    /** URL of the OpenSearch stand-in. */
    public static final String OPENSEARCH_URL = "http://127.0.0.1:" + (9199 + OPENSEARCH_INSTANCE) + "/";

    private static final Path ROOT = Paths.get(System.getProperty("bpc.root", "..")).toAbsolutePath().normalize();
    private static final Path KARAF = ROOT.resolve(INSTANCE == 1 ? "run/karaf" : "run/" + INSTANCE + "/karaf");
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private static boolean started;
    private static boolean stopAtEnd = true;
    private static RuntimeException startFailure;

    /** Starts the program unless this run did already; a failed start fails every later call too. */
    public static synchronized void start() {
        if (startFailure != null) {
            throw startFailure;
        }
        if (started) {
            return;
        }
        started = true;
        if (answers(BASE_URL)) {
            System.out.println("instance " + INSTANCE + " runs already; it is left running at the end");
            stopAtEnd = false;
            return;
        }
        Result result = bpc(INSTANCE, OPENSEARCH_INSTANCE, "start", 15);
        if (result.exitCode != 0) {
            startFailure = new IllegalStateException("./bpc start failed (" + result.exitCode + "):\n" + result.output);
            throw startFailure;
        }
    }

    /** Stops the program if this run started it. */
    public static synchronized void stop() {
        if (started && stopAtEnd) {
            started = false;
            stopInstance(INSTANCE, OPENSEARCH_INSTANCE);
        }
    }

    /** REST base URL of an instance. */
    public static String baseUrl(int instance) {
        return "http://127.0.0.1:" + (8180 + instance) + "/cxf/";
    }

    /**
     * The instance for a further start: the system property {@code bpc.second.instance} or the
     * environment variable {@code BPC_SECOND_INSTANCE}, else the first from 9 down, other than the
     * program's, on whose Karaf and OpenSearch HTTP ports nothing answers.
     */
    public static int freeInstance() {
        int chosen = setting("bpc.second.instance", "BPC_SECOND_INSTANCE", 0);
        for (int instance = 9; chosen == 0 && instance > 1; instance--) {
            if (instance != INSTANCE && instance != OPENSEARCH_INSTANCE && !answers(baseUrl(instance))
                    && !answers("http://127.0.0.1:" + (9199 + instance) + "/")) {
                chosen = instance;
            }
        }
        if (chosen == 0) {
            throw new IllegalStateException("no free ./bpc instance");
        }
        return chosen;
    }

    /** Starts a further instance with {@code ./bpc start}; fails when that fails. */
    public static void startInstance(int instance, int openSearchInstance) {
        Result result = bpc(instance, openSearchInstance, "start", 15);
        if (result.exitCode != 0) {
            throw new IllegalStateException("./bpc start of instance " + instance + " failed (" + result.exitCode + "):\n" + result.output);
        }
    }

    /** Stops an instance with {@code ./bpc stop}. */
    public static void stopInstance(int instance, int openSearchInstance) {
        Result result = bpc(instance, openSearchInstance, "stop", 3);
        if (result.exitCode != 0) {
            System.err.println("./bpc stop of instance " + instance + " failed (" + result.exitCode + "):\n" + result.output);
        }
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        stop();
    }

    /** Runs Karaf shell commands through {@code bin/client -b} and returns what it printed. */
    public static String karafCommands(String commands) {
        return run(30, commands, Map.of(), KARAF.resolve("bin/client").toString(), "-b").output;
    }

    /** GET on a URL of 127.0.0.1. */
    public static HttpResponse<String> get(String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).GET().build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static int setting(String property, String variable, int fallback) {
        String value = System.getProperty(property, System.getenv(variable));
        return value == null || value.isBlank() ? fallback : Integer.parseInt(value.trim());
    }

    private static boolean answers(String url) {
        try {
            get(url);
            return true;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static Result bpc(int instance, int openSearchInstance, String command, int timeoutMinutes) {
        System.out.println("BPC_INSTANCE=" + instance + " BPC_OPENSEARCH_INSTANCE=" + openSearchInstance + " ./bpc " + command);
        Result result = run(timeoutMinutes * 60, null, Map.of("BPC_INSTANCE", "" + instance, "BPC_OPENSEARCH_INSTANCE", "" + openSearchInstance),
                ROOT.resolve("bpc").toString(), command);
        System.out.print(result.output);
        return result;
    }

    private static Result run(int timeoutSeconds, String input, Map<String, String> environment, String... command) {
        try {
            Path out = Files.createTempFile("bpc-e2e", ".out");
            try {
                ProcessBuilder builder = new ProcessBuilder(command).directory(ROOT.toFile())
                        .redirectErrorStream(true).redirectOutput(out.toFile());
                builder.environment().putAll(environment);
                if (input == null) {
                    builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
                }
                Process process = builder.start();
                if (input != null) {
                    try (var stdin = process.getOutputStream()) {
                        stdin.write((input + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                }
                if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    return new Result(-1, Files.readString(out) + "\n(timed out after " + timeoutSeconds + "s)");
                }
                return new Result(process.exitValue(), Files.readString(out));
            } finally {
                Files.deleteIfExists(out);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot run " + String.join(" ", command), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted running " + String.join(" ", command), e);
        }
    }

    private record Result(int exitCode, String output) {
    }
}
