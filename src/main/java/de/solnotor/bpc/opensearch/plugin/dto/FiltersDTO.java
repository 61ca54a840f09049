/*
 * Collects the filters of one server in a mutable list. Code fills it with addFilter; Jackson uses
 * the default constructor, since no creator is declared, and fills it through setFilters.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * All filters of one BPC server; registering them replaces the filters the server registered before.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FiltersDTO {

    private final List<FilterDTO> filters = new ArrayList<>();

    public void addFilter(FilterDTO filter) {
        // Null and duplicate filters are added without a check.
        filters.add(filter);
    }

    public List<FilterDTO> getFilters() {
        // The live list is returned, so changes by the caller change this object.
        return filters;
    }

    /**
     * Used by Jackson when reading the filters.
     */
    public void setFilters(List<FilterDTO> filters) {
        // The elements of the passed list are copied into the final list, and null just empties
        // it.
        this.filters.clear();
        if (filters != null) {
            this.filters.addAll(filters);
        }
    }

    @Override
    public String toString() {
        return "FiltersDTO{filters=" + filters + "}";
    }

}
