/*
 * Returns the column label unchanged as the field name; both the row converter and the mapping
 * updater call it, so their field names agree.
 */
package de.solnotor.bpc.core.replicator;

/**
 * Gives the OpenSearch field name for a database column of a replication job. The field is named
 * like the column label the database reports, so the documents keep the column names.
 */
public class DbColumnNamesToOpenSearchFieldNamesConverter {

    public String convert(String columnLabel) {
        return columnLabel;
    }

}
