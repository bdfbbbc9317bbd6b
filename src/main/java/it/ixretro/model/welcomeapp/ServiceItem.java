/*
 * Holds one item as Gson reads it, each field mapped by its SerializedName key. The item links up
 * by a numeric id and down to two nested models, Duration for its validity and InfoZone for its
 * zones. Plain getters and setters expose the fields, and toString prints all of them for logging.
 */
package it.ixretro.model.welcomeapp;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one purchasable item of a service; service holds the parent service id.
 */
public class ServiceItem {
  
  /**
   * Every field is a boxed or object type, so a key missing from the JSON leaves it null rather
   * than 0. Readers must check for null before unboxing, for example on getId.
   */
  @SerializedName("id")
  private Long id = null;
  @SerializedName("service")
  private Long service = null;
  @SerializedName("name")
  private String name = null;
  @SerializedName("description")
  private String description = null;
  @SerializedName("currency")
  private String currency = null;
  @SerializedName("duration")
  private Duration duration = null;
  /**
   * The "zone" key maps to an InfoZone, a block that holds a list of zones, not to a single Zone.
   */
  @SerializedName("zone")
  private InfoZone zone = null;

   /**
   * Get id
   * @return id
  **/
  public Long getId() {
    return id;
  }

  /**
   * Setters store the given value or reference as is, with no checks.
   */
  public void setId(Long id) {
    this.id = id;
  }

   /**
   * Get service
   * @return service
  **/
  public Long getService() {
    return service;
  }

  public void setService(Long service) {
    this.service = service;
  }

   /**
   * Get name
   * @return name
  **/
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

   /**
   * Get description
   * @return description
  **/
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

   /**
   * Get currency
   * @return currency
  **/
  public String getCurrency() {
    return currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

   /**
   * Get duration
   * @return duration
  **/
  public Duration getDuration() {
    return duration;
  }

  public void setDuration(Duration duration) {
    this.duration = duration;
  }

   /**
   * Get zone
   * @return zone
  **/
  public InfoZone getZone() {
    return zone;
  }

  public void setZone(InfoZone zone) {
    this.zone = zone;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ServiceItem {\n");
    
    sb.append("  id: ").append(id).append("\n");
    sb.append("  service: ").append(service).append("\n");
    sb.append("  name: ").append(name).append("\n");
    sb.append("  description: ").append(description).append("\n");
    sb.append("  currency: ").append(currency).append("\n");
    // Nested objects are appended through their own multi-line toString, which starts with "class
    // Duration {" and is not indented. A null field prints as "null".
    sb.append("  duration: ").append(duration).append("\n");
    sb.append("  zone: ").append(zone).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
