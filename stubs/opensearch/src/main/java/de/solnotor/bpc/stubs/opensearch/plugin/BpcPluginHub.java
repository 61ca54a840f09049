package de.solnotor.bpc.stubs.opensearch.plugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.common.xcontent.XContentHelper;
import org.opensearch.common.xcontent.json.JsonXContent;
import org.opensearch.core.common.bytes.BytesReference;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * The state and the message handling of the os-bpc-plugin stand-in, apart from the transport:
 * the connected BPC servers in the order they connected, with the state info, loaded modules and
 * filters each sent, and the master among them.
 * <p>
 * Each message is a JSON object {@code {"type": <kind>, "msg": <payload>}}. From a server:
 * {@code ServerStateInfo} (a ServerStateInfoDTO, plus {@code loadedModules}), {@code RegisterFilters}
 * (a FiltersDTO {@code {"filters": [{"indexName", "includeAliases"}]}}, replacing the server's
 * filters), {@code UnregisterAllFilters}, {@code BroadcastMessage} (relayed to all other servers)
 * and the actions (kinds ending in "Action", relayed to the server {@code serverUUID} of the
 * envelope, else to the master). To a server: {@code SetAsMasterServer} ({@code {"serverUUID"}}),
 * {@code ConnectedServers} (a ConnectedServersDTO, after each change), {@code IndexOperation}
 * ({@code {"operation", "documentId", "indexAndAliasNames"}}), {@code IndexDeleted}
 * ({@code {"aliasOfBpcIndex"}}, to the master) and {@code Error} ({@code {"message"}}).
 * <p>
 * A server counts as connected once it sent its state info. The first such server becomes master;
 * when the master leaves, the first remaining server becomes master and all servers are told.
 */
public final class BpcPluginHub {

    private static final Logger LOGGER = LogManager.getLogger(BpcPluginHub.class);

    static final String SERVER_STATE_INFO = "ServerStateInfo";
    static final String REGISTER_FILTERS = "RegisterFilters";
    static final String UNREGISTER_ALL_FILTERS = "UnregisterAllFilters";
    static final String BROADCAST_MESSAGE = "BroadcastMessage";
    static final String SET_AS_MASTER_SERVER = "SetAsMasterServer";
    static final String CONNECTED_SERVERS = "ConnectedServers";
    static final String INDEX_OPERATION = "IndexOperation";
    static final String INDEX_DELETED = "IndexDeleted";
    static final String ERROR = "Error";

    /** The prefix of the aliases of the BPC indices, reported when such an index is deleted. */
    static final String BPC_INDEX_PREFIX = "bpc-";

    /**
     * One websocket connection of a BPC server.
     */
    public interface Peer {

        void send(String text);

    }

    private static final class Server {

        private Map<String, Object> stateInfo;
        private Map<String, Object> loadedModules = new LinkedHashMap<>();
        private List<Map<String, Object>> filters = new ArrayList<>();

        String uuid() {
            return (stateInfo == null) ? null : (String) stateInfo.get("serverUUID");
        }
    }

    private final Map<Peer, Server> servers = new LinkedHashMap<>();
    private String masterUUID;

    public synchronized void connected(Peer peer) {
        servers.put(peer, new Server());
    }

    public synchronized void disconnected(Peer peer) {
        Server server = servers.remove(peer);
        if (server == null) {
            return;
        }
        String uuid = server.uuid();
        LOGGER.info("BPC server {} disconnected", uuid);
        if (uuid != null && uuid.equals(masterUUID) && peersOf(uuid).isEmpty()) {
            masterUUID = null;
            electMaster();
        }
        if (uuid != null) {
            sendConnectedServers();
        }
    }

    public synchronized void received(Peer peer, String text) {
        Server server = servers.get(peer);
        if (server == null) {
            return;
        }
        String type = null;
        try {
            Map<String, Object> envelope = XContentHelper.convertToMap(JsonXContent.jsonXContent, text, true);
            type = (String) envelope.get("type");
            Object msg = envelope.get("msg");
            if (type == null) {
                throw new IllegalArgumentException("the message has no type");
            }
            switch (type) {
                case SERVER_STATE_INFO -> stateInfo(peer, server, asMap(msg), envelope.get("loadedModules"));
                case REGISTER_FILTERS -> server.filters = filtersOf(asMap(msg));
                case UNREGISTER_ALL_FILTERS -> server.filters = new ArrayList<>();
                case BROADCAST_MESSAGE -> {
                    for (Map.Entry<Peer, Server> entry : servers.entrySet()) {
                        if (entry.getKey() != peer && entry.getValue().uuid() != null) {
                            entry.getKey().send(text);
                        }
                    }
                }
                default -> {
                    if (!type.endsWith("Action")) {
                        throw new IllegalArgumentException("unknown message type '" + type + "'");
                    }
                    String target = (envelope.get("serverUUID") != null) ? envelope.get("serverUUID").toString() : masterUUID;
                    List<Peer> targets = (target == null) ? List.of() : peersOf(target);
                    if (targets.isEmpty()) {
                        throw new IllegalArgumentException("no server to take the action '" + type + "'");
                    }
                    targets.forEach(target1 -> target1.send(text));
                }
            }
        } catch (Exception ex) {
            LOGGER.warn("Could not handle the message {}: {}", type, ex.toString());
            peer.send(message(ERROR, Map.of("message", "Could not handle the message " + type + ": " + ex.getMessage())));
        }
    }

    /**
     * Reports a document operation to the servers with a filter for the index or one of its
     * aliases.
     */
    public synchronized void indexOperation(String operation, String documentId, String index, Collection<String> aliases) {
        Set<String> names = new LinkedHashSet<>();
        names.add(index);
        names.addAll(aliases);
        String text = null;
        for (Map.Entry<Peer, Server> entry : servers.entrySet()) {
            if (matches(entry.getValue().filters, index, aliases)) {
                if (text == null) {
                    Map<String, Object> msg = new LinkedHashMap<>();
                    msg.put("operation", operation);
                    msg.put("documentId", documentId);
                    msg.put("indexAndAliasNames", new ArrayList<>(names));
                    text = message(INDEX_OPERATION, msg);
                }
                entry.getKey().send(text);
            }
        }
    }

    /**
     * Tells the master about each BPC alias the deleted index had.
     */
    public synchronized void indexDeleted(String index, Collection<String> aliases) {
        if (masterUUID == null) {
            return;
        }
        for (String alias : aliases) {
            if (alias.startsWith(BPC_INDEX_PREFIX)) {
                LOGGER.info("BPC index {} with the alias {} was deleted", index, alias);
                String text = message(INDEX_DELETED, Map.of("aliasOfBpcIndex", alias));
                peersOf(masterUUID).forEach(peer -> peer.send(text));
            }
        }
    }

    public synchronized String getMasterUUID() {
        return masterUUID;
    }

    private void stateInfo(Peer peer, Server server, Map<String, Object> stateInfo, Object loadedModules) {
        if (stateInfo == null || !(stateInfo.get("serverUUID") instanceof String)) {
            throw new IllegalArgumentException("the state info has no serverUUID");
        }
        boolean first = server.uuid() == null;
        server.stateInfo = stateInfo;
        if (loadedModules instanceof Map) {
            server.loadedModules = asMap(loadedModules);
        }
        if (first) {
            LOGGER.info("BPC server {} connected ({}:{})", server.uuid(), stateInfo.get("serverAddress"), stateInfo.get("serverHttpPort"));
        }
        if (masterUUID == null) {
            electMaster();
        } else if (first) {
            peer.send(message(SET_AS_MASTER_SERVER, Map.of("serverUUID", masterUUID)));
        }
        sendConnectedServers();
    }

    /**
     * Makes the first connected server master and tells all servers.
     */
    private void electMaster() {
        for (Server server : servers.values()) {
            if (server.uuid() != null) {
                masterUUID = server.uuid();
                LOGGER.info("BPC server {} is the master now", masterUUID);
                sendToAll(message(SET_AS_MASTER_SERVER, Map.of("serverUUID", masterUUID)));
                return;
            }
        }
    }

    private void sendConnectedServers() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Server server : servers.values()) {
            if (server.uuid() != null) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("serverStateInfo", server.stateInfo);
                entry.put("loadedModules", server.loadedModules);
                list.add(entry);
            }
        }
        sendToAll(message(CONNECTED_SERVERS, Map.of("servers", list)));
    }

    private void sendToAll(String text) {
        for (Map.Entry<Peer, Server> entry : servers.entrySet()) {
            if (entry.getValue().uuid() != null) {
                entry.getKey().send(text);
            }
        }
    }

    private List<Peer> peersOf(String uuid) {
        List<Peer> peers = new ArrayList<>();
        for (Map.Entry<Peer, Server> entry : servers.entrySet()) {
            if (Objects.equals(uuid, entry.getValue().uuid())) {
                peers.add(entry.getKey());
            }
        }
        return peers;
    }

    private static boolean matches(List<Map<String, Object>> filters, String index, Collection<String> aliases) {
        for (Map<String, Object> filter : filters) {
            Object name = filter.get("indexName");
            if (index.equals(name) || (Boolean.TRUE.equals(filter.get("includeAliases")) && aliases.contains(name))) {
                return true;
            }
        }
        return false;
    }

    private static List<Map<String, Object>> filtersOf(Map<String, Object> msg) {
        List<Map<String, Object>> filters = new ArrayList<>();
        Object list = (msg == null) ? null : msg.get("filters");
        if (list instanceof List<?> entries) {
            for (Object entry : entries) {
                if (entry instanceof Map) {
                    filters.add(asMap(entry));
                }
            }
        }
        return filters;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        if (value != null && !(value instanceof Map)) {
            throw new IllegalArgumentException("not a JSON object: " + value);
        }
        return (Map<String, Object>) value;
    }

    static String message(String type, Object msg) {
        try {
            Map<String, Object> envelope = new LinkedHashMap<>();
            envelope.put("type", type);
            envelope.put("msg", msg);
            XContentBuilder builder = XContentFactory.jsonBuilder().map(envelope);
            return BytesReference.bytes(builder).utf8ToString();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

}
