/*
 * Mutable builder whose with-methods each set one field and return the same builder, so calls
 * chain in any order. build passes the current values straight to the BpcDataFilter constructor.
 * Unset fields reach the filter as null, and invert as false. The values array is passed on by
 * reference, not copied.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

/**
 * Collects the parts of a {@link BpcDataFilter} one by one (used while reading a filter from
 * JSON).
 */
public class BpcDataFilterBuilder {

    private String property;
    private String value;
    private String[] values;
    private String operator;
    private String source;
    private boolean invert;

    public BpcDataFilterBuilder() {
    }

    public BpcDataFilterBuilder withProperty(String property) {
        this.property = property;
        return this;
    }

    public BpcDataFilterBuilder withValue(String value) {
        this.value = value;
        return this;
    }

    public BpcDataFilterBuilder withValues(String[] values) {
        this.values = values;
        return this;
    }

    public BpcDataFilterBuilder withOperator(String operator) {
        this.operator = operator;
        return this;
    }

    public BpcDataFilterBuilder withSource(String source) {
        this.source = source;
        return this;
    }

    public BpcDataFilterBuilder withInvert(boolean invert) {
        this.invert = invert;
        return this;
    }

    public BpcDataFilter build() {
        // Each call creates a new filter from the current fields, so the builder can be changed
        // and built again.
        return new BpcDataFilter(property, value, values, operator, source, invert);
    }

}
