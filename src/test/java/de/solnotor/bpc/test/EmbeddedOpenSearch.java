/*
 * Starts the OpenSearchStub node on two free ports with its data in a temporary directory. It then
 * starts an EmbeddedFramework and builds an OpenSearchServiceImpl on its context, aimed at the
 * node's HTTP port on 127.0.0.1. close works in reverse: the service, then the framework, then the
 * node, and finally the directory is deleted.
 */
package de.solnotor.bpc.test;

import de.solnotor.bpc.core.service.OpenSearchHostImpl;
import de.solnotor.bpc.core.service.OpenSearchServiceImpl;
import de.solnotor.bpc.stubs.opensearch.OpenSearchStub;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;

/**
 * An embedded OpenSearch node (the stub) on free ports with its data in a temp dir, and an
 * OpenSearchServiceImpl talking to it, created with a real embedded Felix framework.
 */
public final class EmbeddedOpenSearch implements AutoCloseable {

    private final Path home;
    private final OpenSearchStub node;
    private final EmbeddedFramework framework;
    private final OpenSearchServiceImpl openSearchService;

    public EmbeddedOpenSearch() throws Exception {
        home = Files.createTempDirectory("opensearch");
        // Two ports from freePorts, passed to the stub in the order returned.
        int[] ports = freePorts();
        node = OpenSearchStub.start(home, ports[0], ports[1]);
        framework = new EmbeddedFramework();
        openSearchService = new OpenSearchServiceImpl(framework.getBundleContext(),
                List.of(new OpenSearchHostImpl("http", "127.0.0.1", node.getHttpPort())), null, null);
    }

    public OpenSearchServiceImpl getOpenSearchService() {
        return openSearchService;
    }

    /** The websocket URL of the os-bpc-plugin stand-in. */
    public String getPluginUrl() {
        return node.getPluginUrl();
    }

    /**
     * The framework's system bundle; its resources are those of the test class path, so it stands
     * for the core bundle when reading bundle resources.
     */
    public Bundle getSystemBundle() {
        return framework.getBundleContext().getBundle();
    }

    @Override
    public void close() throws Exception {
        openSearchService.shutdownService();
        framework.close();
        node.close();
        try (Stream<Path> paths = Files.walk(home)) {
            // Reverse order deletes files before their directories; the result of each delete is
            // not checked.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    private static int[] freePorts() throws IOException {
        // Both sockets are open at once, so the ports differ. They are free only until the sockets
        // close, before the stub binds them.
        try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(0)) {
            return new int[] {first.getLocalPort(), second.getLocalPort()};
        }
    }
}
