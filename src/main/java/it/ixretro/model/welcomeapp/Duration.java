package it.ixretro.model.welcomeapp;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of an item's validity: type is "fromPurchaseTime" or "fromMidnight", interval is in
 * seconds.
 */
public class Duration {
  
  /**
   * A plain string: values other than the two named ones are accepted here without error.
   */
  @SerializedName("type")
  private String type = null;
  @SerializedName("description")
  private String description = null;
  /**
   * Boxed, so a missing interval reads null rather than 0; check before unboxing. Example: 3600 is
   * one hour.
   */
  @SerializedName("interval")
  private Long interval = null;

   /**
   * Get type
   * @return type
  **/
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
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
   * Get interval
   * @return interval
  **/
  public Long getInterval() {
    return interval;
  }

  public void setInterval(Long interval) {
    this.interval = interval;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class Duration {\n");
    
    sb.append("  type: ").append(type).append("\n");
    sb.append("  description: ").append(description).append("\n");
    sb.append("  interval: ").append(interval).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
