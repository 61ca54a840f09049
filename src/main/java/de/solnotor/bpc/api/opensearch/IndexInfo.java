/*
 * Plain mutable bean for one row of the index listing; nothing here validates or derives values,
 * so every field holds exactly what was last set. Both constructors leave unset fields at Java
 * defaults: null strings and aliases, zero counts and false flags. A zero can therefore mean
 * either an empty index or a field nobody filled. The no-argument constructor and the getter and
 * setter pairs let bean-style JSON mapping fill the object one property at a time.
 */
package de.solnotor.bpc.api.opensearch;

import java.util.Set;

/**
 * What the index listing tells about one OpenSearch index (also sent as JSON between BPC servers).
 */
public class IndexInfo {

    private String index;
    private String health;
    private String state;
    /**
     * Kept apart from docsCountLucene; nothing in this class relates the two counts.
     */
    private long docsCount;
    private long docsCountLucene;
    private long docsDeletedLucene;
    private long storeSizeInBytes;
    private long primaryStoreSizeInBytes;
    private int numberOfShards;
    private int numberOfReplicas;
    /**
     * Null until set, not an empty set; the setter keeps the given set itself rather than a copy.
     */
    private Set<String> aliases;
    /**
     * Defaults to false, and this class never computes it, so whoever fills the object decides it.
     */
    private boolean bpcConform;
    private boolean hidden;

    public IndexInfo() {
    }

    /**
     * Sets only the index name; the rest stays at defaults until the setters run.
     */
    public IndexInfo(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getHealth() {
        return health;
    }

    public void setHealth(String health) {
        this.health = health;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getDocsCount() {
        return docsCount;
    }

    public void setDocsCount(long docsCount) {
        this.docsCount = docsCount;
    }

    public long getDocsCountLucene() {
        return docsCountLucene;
    }

    public void setDocsCountLucene(long docsCountLucene) {
        this.docsCountLucene = docsCountLucene;
    }

    public long getDocsDeletedLucene() {
        return docsDeletedLucene;
    }

    public void setDocsDeletedLucene(long docsDeletedLucene) {
        this.docsDeletedLucene = docsDeletedLucene;
    }

    public long getStoreSizeInBytes() {
        return storeSizeInBytes;
    }

    public void setStoreSizeInBytes(long storeSizeInBytes) {
        this.storeSizeInBytes = storeSizeInBytes;
    }

    public long getPrimaryStoreSizeInBytes() {
        return primaryStoreSizeInBytes;
    }

    public void setPrimaryStoreSizeInBytes(long primaryStoreSizeInBytes) {
        this.primaryStoreSizeInBytes = primaryStoreSizeInBytes;
    }

    public int getNumberOfShards() {
        return numberOfShards;
    }

    public void setNumberOfShards(int numberOfShards) {
        this.numberOfShards = numberOfShards;
    }

    public int getNumberOfReplicas() {
        return numberOfReplicas;
    }

    public void setNumberOfReplicas(int numberOfReplicas) {
        this.numberOfReplicas = numberOfReplicas;
    }

    public Set<String> getAliases() {
        return aliases;
    }

    public void setAliases(Set<String> aliases) {
        this.aliases = aliases;
    }

    public boolean isBpcConform() {
        return bpcConform;
    }

    public void setBpcConform(boolean bpcConform) {
        this.bpcConform = bpcConform;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

}
