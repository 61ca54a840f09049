/*
 * Keeps a table of three OpenSearch index aliases and upgrades the index behind one of them step
 * by step. Each entry holds the lowest model version that can still be migrated and the version
 * this code expects. isMigratableIndex and mustBeMigrated look a single alias up in the table and
 * compare the version stored through OpenSearchService with the expected one. Each migrate method
 * resolves its alias to exactly one index and reads its model version, stopping early if it
 * already matches and refusing versions that are too new or too old. It then feeds an
 * IndexToMigrate through a chain of one-version step migrations and returns the name of the index
 * the chain ends on, or null when the alias does not exist.
 */
package de.solnotor.bpc.core.opensearch.migration;

import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.ListUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BpcIndicesMigrator {

    private static final Logger LOGGER = LogManager.getLogger(BpcIndicesMigrator.class);

    /**
     * Used for every existence, alias and version lookup, and handed to each step migration
     * constructed below.
     */
    private final OpenSearchService oss;
    /**
     * Lookup table for the alias-based queries; filled once in the constructor and scanned in
     * order by alias.
     */
    private final List<MigratableIndex> migratableIndices;


    /**
     * One table entry: the alias name plus its lowest and latest model versions.
     */
    private record MigratableIndex(String aliasOfIndex, int lowestSupportedModelVersion, int latestModelVersion) {
    }


    /**
     * Builds the table from the static version getters, so changing a getter's return value
     * changes both the table and the matching migrate method.
     */
    public BpcIndicesMigrator(final OpenSearchService oss) {
        this.oss = oss;

        // indices handled by this migrator; each one needs its own migrations
        this.migratableIndices = ListUtil.listOf(
                new MigratableIndex("bpc-configuration", getLowestSupportedModelVersionOfBpcConfigurationIndex(), getCurrentModelVersionOfBpcConfigurationIndex()),
                new MigratableIndex("bpc-notification", getLowestSupportedModelVersionOfBpcNotificationIndex(), getCurrentModelVersionOfBpcNotificationIndex()),
                new MigratableIndex("bpc-auditlog", getLowestSupportedModelVersionOfBpcAuditlogIndex(), getCurrentModelVersionOfBpcAuditlogIndex())
        );
    }

    /**
     * True only when the set holds exactly one alias and that alias is in the table; a set of two
     * aliases gives false even if one of them is known.
     */
    public boolean isMigratableIndex(Set<String> aliasesOfIndex) {
        return getMigratableIndex(aliasesOfIndex) != null;
    }

    /**
     * Reads the stored version of the known alias through the service and answers true only when
     * it is below the table's latest version. For example, a bpc-notification index at version 1
     * against latest 2 gives true, while an equal or higher version gives false. Unknown or
     * multi-alias sets return false without asking OpenSearch.
     */
    public boolean mustBeMigrated(Set<String> aliasesOfIndex) {
        final MigratableIndex migratableIndex = getMigratableIndex(aliasesOfIndex);
        if (migratableIndex==null) {
            return false;
        }

        // check modelversion
        final int currentModelVersion = oss.getModelVersion(migratableIndex.aliasOfIndex());
        return currentModelVersion < migratableIndex.latestModelVersion();
    }

    /**
     * Accepts only a non-null set of size one; anything else maps to null, which callers treat as
     * not migratable.
     */
    private MigratableIndex getMigratableIndex(Set<String> aliasesOfIndex) {
        if (aliasesOfIndex==null) {
            return null;
        }
        if (aliasesOfIndex.size()!=1) {
            // atm only one alias is supported
            return null;
        }
        return getMigratableIndex(aliasesOfIndex.iterator().next());
    }

    /**
     * A null or empty alias returns null; otherwise each entry is compared with an exact
     * String.equals match, and the first hit wins.
     */
    private MigratableIndex getMigratableIndex(String aliasOfIndex) {
        if (StringUtil.isNullOrEmpty(aliasOfIndex)) {
            return null;
        }
        for (MigratableIndex migratableIndex : migratableIndices) {
            if (aliasOfIndex.equals(migratableIndex.aliasOfIndex())) {
                return migratableIndex;
            }
        }
        return null;
    }

    /**
     * Migrates the index behind the default bpc-configuration alias.
     */
    public String migrateBpcConfigurationIndex() throws IndexMigrationException, OpenSearchRelatedException {
        LOGGER.info("migrateBpcConfigurationIndex");
        return migrateBpcConfigurationIndex("bpc-configuration");
    }

    /**
     * Oldest bpc-configuration version that has a step chain; lower versions are rejected by
     * checkLowestModelVersion.
     */
    public static int getLowestSupportedModelVersionOfBpcConfigurationIndex() {
        return 6;
    }

    /**
     * Target version; the chain in migrateBpcConfigurationIndex must end with a step that reaches
     * this number.
     */
    public static int getCurrentModelVersionOfBpcConfigurationIndex() {
        return 25;
    }

    /**
     * Returns null when the alias is absent, the existing index name when the index is already at
     * version 25, and otherwise the name of the index produced by the last step.
     */
    public String migrateBpcConfigurationIndex(final String aliasName) throws IndexMigrationException, OpenSearchRelatedException {
        LOGGER.info("migrateBpcConfigurationIndex aliasName={}", aliasName);
        final int toModelVersion = getCurrentModelVersionOfBpcConfigurationIndex();
        if (!oss.existsIndex(aliasName)) {
            LOGGER.info("Migration not necessary for [{}]. Does not exist.", aliasName);
            return null;
        }
        // Resolved before the version check, so an alias that points at zero or several indices
        // fails even when no migration would be needed.
        final String indexName = getTheOneAndOnlyIndexNameForAlias(aliasName);

        int currentModelVersion = oss.getModelVersion(aliasName);
        // Only exact equality skips the work; a higher version falls through to
        // checkFutureModelVersion, which throws.
        if (currentModelVersion==toModelVersion) {
            LOGGER.info("Migration not necessary for [{}]. Uses already the required model version: {}", aliasName, toModelVersion);
            return indexName;
        }

        // make sure to not downgrade
        checkFutureModelVersion(aliasName, currentModelVersion, toModelVersion);
        // The future check runs first, then versions below 6 are rejected, so only versions 6 to
        // 24 reach the chain.
        checkLowestModelVersion(aliasName, currentModelVersion, getLowestSupportedModelVersionOfBpcConfigurationIndex());

        LOGGER.warn("Migration necessary. The current [{}] model version is '{}' and required is '{}'.", aliasName, currentModelVersion, toModelVersion);

        // Start of the chain: the alias and its current concrete index. Each step returns the
        // IndexToMigrate for the index it created, and that becomes the input of the next step.
        IndexToMigrate nextIndexToMigrate = new IndexToMigrate(aliasName, indexName);

        // The ifs are not exclusive: each step increments currentModelVersion, so the following if
        // matches too and the chain runs from the stored version up to 25. For example, a stored
        // version of 20 runs the steps 20→21, 21→22, 22→23, 23→24 and 24→25, which is five
        // migrations. A version 26 needs both a new getter value and a new if after the 24 block.
        if (currentModelVersion == 6) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion6To7(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        if (currentModelVersion == 7) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion7To8(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        if (currentModelVersion == 8) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion8To9(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        if (currentModelVersion == 9) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion9To10(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        if (currentModelVersion == 10) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion10To11(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        if (currentModelVersion == 11) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion11To12(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        if (currentModelVersion == 12) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion12To13(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        if (currentModelVersion == 13) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion13To14(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        if (currentModelVersion == 14) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion14To15(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        if (currentModelVersion == 15) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion15To16(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        if (currentModelVersion == 16) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion16To17(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        if (currentModelVersion == 17) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion17To18(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        if (currentModelVersion == 18) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion18To19(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        if (currentModelVersion == 19) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion19To20(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        if (currentModelVersion == 20) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion20To21(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        if (currentModelVersion == 21) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion21To22(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        if (currentModelVersion == 22) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion22To23(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        if (currentModelVersion == 23) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion23To24(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        if (currentModelVersion == 24) {
            nextIndexToMigrate = new BpcConfigurationIndexMigrationFromModelVersion24To25(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        // The index the alias points to after the last step ran.
        return nextIndexToMigrate.getName();
    }

    /**
     * Default-alias entry point for bpc-notification.
     */
    public String migrateBpcNotificationIndex() throws IndexMigrationException, OpenSearchRelatedException {
        LOGGER.info("migrateBpcNotificationIndex");
        return migrateBpcNotificationIndex("bpc-notification");
    }

    /**
     * bpc-notification spans versions 1 to 2, so at most one step can run.
     */
    public static int getLowestSupportedModelVersionOfBpcNotificationIndex() {
        return 1;
    }

    public static int getCurrentModelVersionOfBpcNotificationIndex() {
        return 2;
    }

    /**
     * Same flow as the configuration migration: null when the alias is absent, the unchanged name
     * when the index is already at 2, and otherwise one step from 1 to 2.
     */
    public String migrateBpcNotificationIndex(final String aliasName) throws IndexMigrationException, OpenSearchRelatedException {
        LOGGER.info("migrateBpcNotificationIndex aliasName={}", aliasName);
        final int toModelVersion = getCurrentModelVersionOfBpcNotificationIndex();
        if (!oss.existsIndex(aliasName)) {
            LOGGER.info("Migration not necessary for [{}]. Does not exist.", aliasName);
            return null;
        }
        final String indexName = getTheOneAndOnlyIndexNameForAlias(aliasName);

        int currentModelVersion = oss.getModelVersion(aliasName);
        if (currentModelVersion==toModelVersion) {
            LOGGER.info("Migration not necessary for [{}]. Uses already the required model version: {}", aliasName, toModelVersion);
            return indexName;
        }

        // make sure to not downgrade
        checkFutureModelVersion(aliasName, currentModelVersion, toModelVersion);

        LOGGER.warn("Migration necessary. The current [{}] model version is '{}' and required is '{}'.", aliasName, currentModelVersion, toModelVersion);

        // Versions below 1 fail here, and equal or newer versions were already handled above, so
        // only version 1 reaches the step.
        checkLowestModelVersion(aliasName, currentModelVersion, getLowestSupportedModelVersionOfBpcNotificationIndex());

        IndexToMigrate nextIndexToMigrate = new IndexToMigrate(aliasName, indexName);

        if (currentModelVersion == 1) {
            nextIndexToMigrate = new BpcNotificationIndexMigrationFromModelVersion1To2(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        return nextIndexToMigrate.getName();
    }

    /**
     * Default-alias entry point for bpc-auditlog.
     */
    public String migrateBpcAuditlogIndex() throws IndexMigrationException, OpenSearchRelatedException {
        LOGGER.info("migrateBpcAuditlogIndex");
        return migrateBpcAuditlogIndex("bpc-auditlog");
    }

    /**
     * bpc-auditlog spans versions 1 to 2, the same range as bpc-notification.
     */
    public static int getLowestSupportedModelVersionOfBpcAuditlogIndex() {
        return 1;
    }

    public static int getCurrentModelVersionOfBpcAuditlogIndex() {
        return 2;
    }

    /**
     * Same flow as for notifications: only a stored version of 1 leads to a step migration into a
     * new index.
     */
    public String migrateBpcAuditlogIndex(final String aliasName) throws IndexMigrationException, OpenSearchRelatedException {
        LOGGER.info("migrateBpcAuditlogIndex aliasName={}", aliasName);
        final int toModelVersion = getCurrentModelVersionOfBpcAuditlogIndex();
        if (!oss.existsIndex(aliasName)) {
            LOGGER.info("Migration not necessary for [{}]. Does not exist.", aliasName);
            return null;
        }
        final String indexName = getTheOneAndOnlyIndexNameForAlias(aliasName);

        int currentModelVersion = oss.getModelVersion(aliasName);
        if (currentModelVersion==toModelVersion) {
            LOGGER.info("Migration not necessary for [{}]. Uses already the required model version: {}", aliasName, toModelVersion);
            return indexName;
        }

        // make sure to not downgrade
        checkFutureModelVersion(aliasName, currentModelVersion, toModelVersion);

        LOGGER.warn("Migration necessary. The current [{}] model version is '{}' and required is '{}'.", aliasName, currentModelVersion, toModelVersion);

        checkLowestModelVersion(aliasName, currentModelVersion, getLowestSupportedModelVersionOfBpcAuditlogIndex());

        IndexToMigrate nextIndexToMigrate = new IndexToMigrate(aliasName, indexName);

        if (currentModelVersion == 1) {
            nextIndexToMigrate = new BpcAuditlogIndexMigrationFromModelVersion1To2(oss).migrateIndex(nextIndexToMigrate);
            currentModelVersion++;
        }

        return nextIndexToMigrate.getName();
    }

    /**
     * Asks the service for every index carrying the alias and requires exactly one. Zero or
     * several raise INDEX_MIGRATION_ALIAS_WITH_MULTIPLE_INDICES, whose map keys match the
     * ${aliasName} and ${indexNames} placeholders in the message.
     */
    private String getTheOneAndOnlyIndexNameForAlias(String aliasName) throws OpenSearchRelatedException, IndexMigrationException {
        LOGGER.info("getIndexNameForAlias aliasName={}", aliasName);
        final Set<String> indexNames = oss.getIndexNamesWithAlias(aliasName);
        if (indexNames.size()!=1) {
            // we need exact one
            throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_ALIAS_WITH_MULTIPLE_INDICES,
                    "Index migration failed. Please have a look why the index alias '${aliasName}' is assigned to multiple indices: ${indexNames}",
                    MapUtil.mapOf("aliasName", aliasName, "indexNames", ""+indexNames));
        }
        // The size is 1 here, so the single element is the concrete index name.
        return indexNames.iterator().next();
    }

    /**
     * Rejects an index older than the lowest supported version, because no steps exist below it.
     */
    private void checkLowestModelVersion(String aliasName, int currentModelVersion, int lowestModelVersion) throws IndexMigrationException {
        // The comparison is strict: a bpc-configuration index at version 5 throws, while one at 6
        // passes.
        if (currentModelVersion < lowestModelVersion) {
            throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_NOT_ALLOWED_VERSION,
                    "The '${indexName}' index has the model version ${indexModelVersion}, which is older than the oldest one this BPC can migrate (${lowestModelVersion}).",
                    MapUtil.mapOf("indexName", aliasName, "indexModelVersion", currentModelVersion, "lowestModelVersion", lowestModelVersion));
        }
    }

    /**
     * Prevents a downgrade: a stored version above the target, such as 26 against 25, throws
     * INDEX_MIGRATION_NOT_ALLOWED_VERSION instead of running any steps.
     */
    private void checkFutureModelVersion(String aliasName, int currentModelVersion, int toModelVersion) throws IndexMigrationException {
        if (currentModelVersion > toModelVersion) {
            throw new IndexMigrationException(CoreErrorCode.INDEX_MIGRATION_NOT_ALLOWED_VERSION,
                    "You are trying to use a '${indexName}' index which is from a newer BPC version. This is not possible!",
                    MapUtil.mapOf("indexName", aliasName, "indexModelVersion", currentModelVersion, "bpcModelVersion", toModelVersion));
        }
    }

}
