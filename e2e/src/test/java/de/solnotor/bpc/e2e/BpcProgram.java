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
import java.util.concurrent.TimeUnit;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * The program under end-to-end test, started as the README says ({@code ./bpc start} at the repository
 * root) once for all tests of a run and stopped ({@code ./bpc stop}) when the JUnit launcher session
 * closes. Tests call {@link #start()} first and then talk HTTP to 127.0.0.1.
 */
public final class BpcProgram implements LauncherSessionListener {

    /** REST base URL of the program. */
    public static final String BASE_URL = "http://127.0.0.1:8181/cxf/";
    /** URL of the OpenSearch stand-in. */
    public static final String OPENSEARCH_URL = "http://127.0.0.1:9200/";

    private static final Path ROOT = Paths.get(System.getProperty("bpc.root", "..")).toAbsolutePath().normalize();
    private static final Path KARAF = ROOT.resolve("assembly/target/assembly");
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private static boolean started;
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
        Result result = bpc("start", 15);
        if (result.exitCode != 0) {
            startFailure = new IllegalStateException("./bpc start failed (" + result.exitCode + "):\n" + result.output);
            throw startFailure;
        }
    }

    /** Stops the program if this run started it. */
    public static synchronized void stop() {
        if (started) {
            started = false;
            Result result = bpc("stop", 3);
            if (result.exitCode != 0) {
                System.err.println("./bpc stop failed (" + result.exitCode + "):\n" + result.output);
            }
        }
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        stop();
    }

    /** Runs Karaf shell commands through {@code bin/client -b} and returns what it printed. */
    public static String karafCommands(String commands) {
        return run(30, commands, KARAF.resolve("bin/client").toString(), "-b").output;
    }

    /** GET on a URL of 127.0.0.1. */
    public static HttpResponse<String> get(String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).GET().build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static Result bpc(String command, int timeoutMinutes) {
        System.out.println("./bpc " + command);
        Result result = run(timeoutMinutes * 60, null, ROOT.resolve("bpc").toString(), command);
        System.out.print(result.output);
        return result;
    }

    private static Result run(int timeoutSeconds, String input, String... command) {
        try {
            Path out = Files.createTempFile("bpc-e2e", ".out");
            try {
                ProcessBuilder builder = new ProcessBuilder(command).directory(ROOT.toFile())
                        .redirectErrorStream(true).redirectOutput(out.toFile());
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
