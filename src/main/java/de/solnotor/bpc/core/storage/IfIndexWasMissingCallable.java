/*
 * Hook that runs with the index name right after createIndexIfMissing has created an index that
 * did not exist.
 */
package de.solnotor.bpc.core.storage;

/**
 * Called by {@link StoragePersistenceHandler#createIndexIfMissing} after it has created a missing
 * store index.
 */
public interface IfIndexWasMissingCallable {

    void doSomethingWithTheMissingIndex(String indexName);

}
