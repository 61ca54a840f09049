/*
 * Runs one migration step. It creates a fresh index and lets a Migrator callback fill it through
 * the raw client. It then stamps the new model version, refreshes and flushes the index, moves the
 * alias from the old index to the new one and closes the old index. Any failure is rethrown as
 * IndexMigrationException.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.ResourceAlreadyExistsException;
import org.opensearch.client.RestHighLevelClient;

public class Migration {

    private static final Logger LOGGER = LogManager.getLogger(Migration.class);

    private final OpenSearchService oss;


    public Migration(final OpenSearchService oss) {
        this.oss = oss;
    }

    public OpenSearchService getOpenSearchService() {
        return oss;
    }


    /**
     * @throws IndexMigrationException when some error occurs
     */
    protected void migrate(final IndexToMigrate oldIndex, final IndexToMigrate newIndex, final int newModelVersion, final Migrator migrator) throws IndexMigrationException {
        LOGGER.info("migrate oldIndex={}, newIndex={}, newModelVersion={}, migrator={}", oldIndex, newIndex, newModelVersion, migrator);
        try {
            // Managed aliases get their index through the managed-indices handler; other aliases
            // get a plain index with the old index's mapping copied onto it.
            if (oss.getManagedIndicesHandler().isManagedIndex(newIndex.getAlias())) {
                oss.getManagedIndicesHandler().createManagedIndex(newIndex.getAlias(), newIndex.getName(), false);
            }
            else {
                oss.createIndex(newIndex.getName());
                oss.copyIndexMapping(oldIndex.getName(), newIndex.getName());
            }

            // Runs before the version stamp and the alias move, so a failing callback leaves the
            // alias on the old index.
            migrator.migrate(oss.getClient());

            oss.setModelVersion(newIndex.getName(), newModelVersion);

            // The new index is refreshed and flushed before the alias switches to it.
            oss.refreshIndices(newIndex.getName());
            oss.flushIndices(newIndex.getName());

            // this operation also removes the current link
            oss.moveAlias(oldIndex.getName(), newIndex.getName());
            // The old index is closed, not deleted.
            oss.closeIndex(oldIndex.getName());
        }
        catch (ResourceAlreadyExistsException ex) {
            // This catch has to come before the generic Exception catch; it reports that the
            // target index name is already taken.
            throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_INDEX_EXISTS_ALREADY,
                    "Index migration failed. New index '${newIndexName}' for alias '${aliasName}' exists already. Should not be possible!",
                    MapUtil.mapOf("aliasName", newIndex.getAlias(), "newIndexName", newIndex.getName()),
                    ex);
        }
        catch (Exception ex) {
            throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_UNEXPECTED_ERROR,
                    "Index migration failed: ${error}",
                    MapUtil.mapOf("error", ex.getLocalizedMessage()),
                    ex);
        }
    }


    public interface Migrator {

        void migrate(final RestHighLevelClient client) throws OpenSearchRelatedException;
    }
}
