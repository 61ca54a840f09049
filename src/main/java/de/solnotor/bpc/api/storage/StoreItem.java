/*
 * Describes one stored item: its id, owning module and module instance, name, value, favorite
 * flag, read and write restrictions, and optional custom fields. Items can only be created through
 * StoreItemBuilder, which the static with* methods start. build() rejects an item that lacks an id
 * or either restriction. The access checks grant everything to sessions with the bpcadmin role and
 * otherwise defer to the matching StoreItemRestriction. asJsonString and asJsonMap serialize the
 * item through JsonUtil and wrap failures in StoreItemJsonException.
 */
package de.solnotor.bpc.api.storage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.storage.exception.StoreItemJsonException;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * ignoreUnknown = false makes Jackson reject JSON with properties it does not know, instead of
 * dropping them.
 */
@JsonIgnoreProperties(ignoreUnknown = false)
public class StoreItem {

  private final String id;
  private final String moduleId;
  private final String moduleInstanceId;
  private final String name;
  private final Object value;
  private final boolean favorite;
  private final StoreItemRestriction readRestriction;
  private final StoreItemRestriction writeRestriction;
  /**
   * The map is kept exactly as the builder received it, so later changes by the caller show
   * through in this item.
   */
  private final Map<String, Object> customFields;

  /**
   * This constructor is private and only build() calls it, so the checks in build() run for every
   * instance.
   */
  private StoreItem(final StoreItemBuilder storeItemBuilder) {

    this.id = storeItemBuilder.id;
    this.moduleId = storeItemBuilder.moduleId;
    this.moduleInstanceId = storeItemBuilder.moduleInstanceId;
    this.name = storeItemBuilder.name;
    this.value = storeItemBuilder.value;
    this.favorite = storeItemBuilder.favorite;
    this.readRestriction = storeItemBuilder.readRestriction;
    this.writeRestriction = storeItemBuilder.writeRestriction;
    this.customFields = storeItemBuilder.customFields;

  }

  /**
   * Each static entry point starts a fresh builder and sets one field. Further with* calls chain
   * from there, ending in build().
   */
  public static StoreItemBuilder withId(String id) {

    return StoreItemBuilder.newInstance().withId(id);
  }

  public static StoreItemBuilder withModuleId(String moduleId) {

    return StoreItemBuilder.newInstance().withModuleId(moduleId);
  }

  public static StoreItemBuilder withModuleInstanceId(String moduleInstanceId) {

    return StoreItemBuilder.newInstance().withModuleInstanceId(moduleInstanceId);
  }

  public static StoreItemBuilder withName(String name) {

    return StoreItemBuilder.newInstance().withName(name);
  }

  public static StoreItemBuilder withValue(Object value) {

    return StoreItemBuilder.newInstance().withValue(value);
  }

  public static StoreItemBuilder withFavorite(boolean favorite) {

    return StoreItemBuilder.newInstance().withFavorite(favorite);
  }

  public static StoreItemBuilder withReadRestriction(StoreItemRestriction readRestriction) {

    return StoreItemBuilder.newInstance().withReadRestriction(readRestriction);
  }

  public static StoreItemBuilder withWriteRestriction(StoreItemRestriction writeRestriction) {

    return StoreItemBuilder.newInstance().withWriteRestriction(writeRestriction);
  }

  public static StoreItemBuilder withCustomFields(Map<String, Object> storeItemCustomFields) {

    return StoreItemBuilder.newInstance().withCustomFields(storeItemCustomFields);
  }

  public String getId() {

    return this.id;
  }

  public String getModuleId() {

    return this.moduleId;
  }

  public String getModuleInstanceId() {

    return moduleInstanceId;
  }

  public String getName() {

    return this.name;
  }

  public Object getValue() {

    return this.value;
  }

  public boolean isFavorite() {

    return this.favorite;
  }

  public StoreItemRestriction getReadRestriction() {

    return this.readRestriction;
  }

  public StoreItemRestriction getWriteRestriction() {

    return this.writeRestriction;
  }

  /**
   * NON_NULL leaves customFields out of the JSON entirely when it is null.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Map<String, Object> getCustomFields() {

    return this.customFields;
  }

  @Override
  public boolean equals(final Object o) {

    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    final StoreItem storeItem = (StoreItem) o;
    // id is compared with equals() directly; build() guarantees it is non-null. value may be null
    // (the storage service refuses such items with its validation).
    return this.favorite == storeItem.favorite &&
      this.id.equals(storeItem.id) &&
      Objects.equals(
        this.moduleId, storeItem.moduleId) &&
      Objects.equals(
        this.moduleInstanceId, storeItem.moduleInstanceId) &&
      Objects.equals(
        this.name, storeItem.name) &&
      Objects.equals(this.value, storeItem.value) &&
      Objects.equals(this.readRestriction, storeItem.readRestriction) &&
      Objects.equals(this.writeRestriction, storeItem.writeRestriction) &&
      Objects.equals(this.customFields, storeItem.customFields);
  }

  @Override
  public int hashCode() {

    // This uses the same fields as equals, so equal items hash alike.
    return Objects.hash(this.id, this.moduleId, this.moduleInstanceId, this.name, this.value, this.favorite, this.readRestriction, this.writeRestriction, this.customFields);
  }

  @Override
  public String toString() {

    return "StoreItem{" +
      "id='" + this.id + '\'' +
      ", moduleId='" + this.moduleId + '\'' +
      ", moduleInstanceId='" + this.moduleInstanceId + '\'' +
      ", name='" + this.name + '\'' +
      ", value=" + this.value +
      ", favorite=" + this.favorite +
      ", readRestriction=" + this.readRestriction +
      ", writeRestriction=" + this.writeRestriction +
      ", customFields=" + this.customFields +
      '}';
  }

  /**
   * A null session is refused, and a bpcadmin session is allowed regardless of the restriction.
   * Items built through build() always have a non-null readRestriction, so the last line normally
   * comes down to hasAccess.
   */
  public boolean isReadableBy(final UserSession userSession) {

    if (userSession == null)
      return false;
    if (userSession.hasRole("bpcadmin"))
      return true;
    return this.readRestriction != null && this.readRestriction.hasAccess(userSession);
  }

  /**
   * Same pattern as isReadableBy, but it checks writeRestriction.
   */
  public boolean isWriteableBy(final UserSession userSession) {

    if (userSession == null)
      return false;
    if (userSession.hasRole("bpcadmin"))
      return true;
    return this.writeRestriction != null && this.writeRestriction.hasAccess(userSession);
  }

  /**
   * Deletion is decided by the write restriction, so this always agrees with isWriteableBy.
   */
  public boolean isDeletableBy(final UserSession userSession) {

    if (userSession == null)
      return false;
    if (userSession.hasRole("bpcadmin"))
      return true;
    return this.writeRestriction != null && this.writeRestriction.hasAccess(userSession);
  }

  /**
   * The message placeholders ${itemId} and ${error} are filled from the map built next to them.
   */
  public String asJsonString() throws StoreItemJsonException {

    try {
      return JsonUtil.getInstance().convertPojoToJsonString(this);
    } catch (JsonProcessingException ex) {
      throw new StoreItemJsonException("Failed to convert the store item with the ID '${itemId}' to JSON: ${error}", MapUtil.mapOf("itemId", getId(), "error", ex.getMessage()), ex);
    }
  }

  /**
   * The item is serialized to a JSON string and parsed back, so the map has the same keys as the
   * JSON output. For example, customFields is absent when null. The catch takes IOException, which
   * also covers the JsonProcessingException from serialization.
   */
  public Map asJsonMap() throws StoreItemJsonException {

    try {
      return JsonUtil.getInstance().jsonStringAsMap(JsonUtil.getInstance().convertPojoToJsonString(this));
    } catch (IOException ex) {
      throw new StoreItemJsonException("Failed to convert the store item with the ID '${itemId}' to JSON: ${error}", MapUtil.mapOf("itemId", getId(), "error", ex.getMessage()), ex);
    }
  }

  /**
   * This builder is mutable and not tied to one item. Calling build() twice returns two items that
   * share the same customFields map and restriction objects.
   */
  public static class StoreItemBuilder {

    private String id;
    private String moduleId;
    private String moduleInstanceId;
    private String name;
    private Object value;
    private boolean favorite;
    private StoreItemRestriction readRestriction;
    private StoreItemRestriction writeRestriction;
    private Map<String, Object> customFields;

    /**
     * The constructor and newInstance are private, so callers get builders only through
     * StoreItem's static methods.
     */
    private StoreItemBuilder() {

    }

    private static StoreItemBuilder newInstance() {

      return new StoreItemBuilder();
    }

    public StoreItemBuilder withId(final String id) {

      this.id = id;
      return this;
    }

    public StoreItemBuilder withModuleId(final String moduleId) {

      this.moduleId = moduleId;
      return this;
    }

    public StoreItemBuilder withModuleInstanceId(final String moduleInstanceId) {

      this.moduleInstanceId = moduleInstanceId;
      return this;
    }

    public StoreItemBuilder withName(final String name) {

      this.name = name;
      return this;
    }

    public StoreItemBuilder withValue(final Object value) {

      this.value = value;
      return this;
    }

    public StoreItemBuilder withFavorite(final boolean favorite) {

      this.favorite = favorite;
      return this;
    }

    public StoreItemBuilder withReadRestriction(final StoreItemRestriction readRestriction) {

      this.readRestriction = readRestriction;
      return this;
    }

    public StoreItemBuilder withWriteRestriction(final StoreItemRestriction writeRestriction) {

      this.writeRestriction = writeRestriction;
      return this;
    }

    public StoreItemBuilder withCustomFields(final Map<String, Object> customFields) {

      this.customFields = customFields;
      return this;
    }

    /**
     * id and both restrictions are required; name, module ids and custom fields may stay null. A
     * missing value is left to the storage service's validation (406). Favorite defaults to false.
     */
    public StoreItem build() {

      // The checks run in order, id first, then readRestriction, then writeRestriction, so only
      // the first missing one is reported.
      if (this.id == null)
        throw new IllegalStateException("id required");

      if (this.readRestriction == null)
        throw new IllegalStateException("readRestriction required");

      if (this.writeRestriction == null)
        throw new IllegalStateException("writeRestriction required");

      return new StoreItem(this);
    }
  }

}
