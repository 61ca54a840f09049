/*
 * Turns the XML columns of a result-set row into plain strings in a document map. isXmlTypeColumn
 * decides from the column metadata. process reads the value, maps the column label to a field name
 * through the shared converter and stores the value under that name. Both take the same 1-based
 * column index, so a caller tests a column with the first method before handing it to the second.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.service.OpenSearchService;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Types;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the XML-typed columns of VAM source tables (JDBC SQLXML, or a vendor type named like
 * "XMLTYPE" or "xml") as their XML text, for replication jobs with a VAM organization.
 */
public class VamSpecificXmlTypeProcessor {

    private static final Logger LOGGER = LogManager.getLogger(VamSpecificXmlTypeProcessor.class);

    private final String targetIndex;
    private final DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter;

    /**
     * @param oss the OpenSearch service of the job; the XML text needs nothing of it
     * @param targetIndex the alias of the job's target index
     */
    public VamSpecificXmlTypeProcessor(OpenSearchService oss, String targetIndex, DbColumnNamesToOpenSearchFieldNamesConverter dbColumnNamesToOpenSearchFieldNamesConverter) {
        this.targetIndex = targetIndex;
        this.dbColumnNamesToOpenSearchFieldNamesConverter = dbColumnNamesToOpenSearchFieldNamesConverter;
    }

    /**
     * @param column the 1-based column index
     */
    public boolean isXmlTypeColumn(ResultSetMetaData metaData, int column) throws SQLException {
        // The JDBC SQLXML type code is checked first; drivers that report XML under another type
        // code fall back to the type name test.
        if (metaData.getColumnType(column) == Types.SQLXML) {
            return true;
        }
        String typeName = metaData.getColumnTypeName(column);
        // Matches "xml" in any case, or any type name ending in "XMLTYPE" such as "SYS.XMLTYPE";
        // toUpperCase here uses the default locale.
        return typeName != null && (typeName.equalsIgnoreCase("xml") || typeName.toUpperCase().endsWith("XMLTYPE"));
    }

    /**
     * Puts the XML text of the column (null for SQL NULL) into the document under its field name.
     *
     * @param column the 1-based column index
     */
    public void process(ResultSet rs, int column, Map<String, Object> document) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        // The label is used rather than the column name, so an alias in the query decides the
        // field name.
        String fieldName = dbColumnNamesToOpenSearchFieldNamesConverter.convert(metaData.getColumnLabel(column));
        String xml;
        // Only columns reported as SQLXML are read through getSQLXML; vendor XML types matched by
        // name are read as text with getString.
        if (metaData.getColumnType(column) == Types.SQLXML) {
            SQLXML sqlxml = rs.getSQLXML(column);
            xml = sqlxml == null ? null : sqlxml.getString();
        } else {
            xml = rs.getString(column);
        }
        LOGGER.trace("XML column '{}' for the index '{}' read", fieldName, targetIndex);
        // For SQL NULL the key is still put, with a null value.
        document.put(fieldName, xml);
    }

}
