package de.solnotor.bpc.stubs.opensearch.plugin;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.opensearch.client.Client;
import org.opensearch.cluster.metadata.IndexMetadata;
import org.opensearch.cluster.metadata.IndexNameExpressionResolver;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.network.NetworkService;
import org.opensearch.common.settings.Setting;
import org.opensearch.core.common.io.stream.NamedWriteableRegistry;
import org.opensearch.core.index.Index;
import org.opensearch.core.index.shard.ShardId;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.env.Environment;
import org.opensearch.env.NodeEnvironment;
import org.opensearch.index.IndexModule;
import org.opensearch.index.engine.Engine;
import org.opensearch.index.shard.IndexingOperationListener;
import org.opensearch.plugins.Plugin;
import org.opensearch.repositories.RepositoriesService;
import org.opensearch.script.ScriptService;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.watcher.ResourceWatcherService;

/**
 * Stands in for the product's own OpenSearch-side plugin ("os-bpc-plugin"), which coordinates the
 * BPC servers sharing one OpenSearch: a classpath plugin of the embedded server with a websocket
 * endpoint (see {@link BpcPluginWebsocketServer}) on the port of the node setting
 * {@value #PORT_SETTING_NAME} (0: any free port) and the host of {@code network.host}. It elects
 * the master among the connected servers, lists them, relays broadcast and action messages
 * between them ({@link BpcPluginHub}), reports document writes and deletes on the indices and
 * aliases a server registered filters for (an index operation listener), and tells the master
 * about deleted BPC indices.
 */
public class BpcPluginStub extends Plugin {

    public static final String PORT_SETTING_NAME = "bpc.plugin.websocket.port";

    public static final Setting<Integer> PORT_SETTING = Setting.intSetting(PORT_SETTING_NAME, 0, 0, 65535, Setting.Property.NodeScope);

    private final BpcPluginHub hub = new BpcPluginHub();
    private ClusterService clusterService;

    @Override
    public List<Setting<?>> getSettings() {
        return List.of(PORT_SETTING);
    }

    @Override
    public Collection<Object> createComponents(Client client, ClusterService clusterService, ThreadPool threadPool,
                                               ResourceWatcherService resourceWatcherService, ScriptService scriptService,
                                               NamedXContentRegistry xContentRegistry, Environment environment,
                                               NodeEnvironment nodeEnvironment, NamedWriteableRegistry namedWriteableRegistry,
                                               IndexNameExpressionResolver indexNameExpressionResolver,
                                               Supplier<RepositoriesService> repositoriesServiceSupplier) {
        this.clusterService = clusterService;
        clusterService.addListener(event -> {
            for (Index index : event.indicesDeleted()) {
                IndexMetadata metadata = event.previousState().metadata().index(index);
                if (metadata != null) {
                    hub.indexDeleted(index.getName(), metadata.getAliases().keySet());
                }
            }
        });
        List<String> hosts = NetworkService.GLOBAL_NETWORK_HOST_SETTING.get(environment.settings());
        String host = hosts.isEmpty() ? "127.0.0.1" : hosts.get(0);
        return List.of(new BpcPluginWebsocketServer(hub, host, PORT_SETTING.get(environment.settings())));
    }

    @Override
    public void onIndexModule(IndexModule indexModule) {
        indexModule.addIndexOperationListener(new IndexingOperationListener() {
            @Override
            public void postIndex(ShardId shardId, Engine.Index index, Engine.IndexResult result) {
                if (index.origin() == Engine.Operation.Origin.PRIMARY && result.getResultType() == Engine.Result.Type.SUCCESS) {
                    hub.indexOperation("index", index.id(), shardId.getIndexName(), aliasesOf(shardId));
                }
            }

            @Override
            public void postDelete(ShardId shardId, Engine.Delete delete, Engine.DeleteResult result) {
                if (delete.origin() == Engine.Operation.Origin.PRIMARY && result.getResultType() == Engine.Result.Type.SUCCESS && result.isFound()) {
                    hub.indexOperation("delete", delete.id(), shardId.getIndexName(), aliasesOf(shardId));
                }
            }
        });
    }

    private Set<String> aliasesOf(ShardId shardId) {
        IndexMetadata metadata = (clusterService == null) ? null : clusterService.state().metadata().index(shardId.getIndex());
        return (metadata == null) ? Set.of() : metadata.getAliases().keySet();
    }

}
