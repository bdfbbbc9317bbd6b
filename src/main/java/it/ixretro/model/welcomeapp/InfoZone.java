package it.ixretro.model.welcomeapp;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Gson model of an item's zone block: typez is the zone kind (N, C, A, V or empty).
 */
public class InfoZone {
  
  @SerializedName("name")
  private String name = null;
  @SerializedName("typez")
  private String typez = null;
  /**
   * Null, not empty, when the JSON has no zones.
   */
  @SerializedName("zones")
  private List<Zone> zones = null;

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
   * Get typez
   * @return typez
  **/
  public String getTypez() {
    return typez;
  }

  public void setTypez(String typez) {
    this.typez = typez;
  }

   /**
   * Get zones
   * @return zones
  **/
  public List<Zone> getZones() {
    return zones;
  }

  public void setZones(List<Zone> zones) {
    this.zones = zones;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class InfoZone {\n");
    
    sb.append("  name: ").append(name).append("\n");
    sb.append("  typez: ").append(typez).append("\n");
    sb.append("  zones: ").append(zones).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
