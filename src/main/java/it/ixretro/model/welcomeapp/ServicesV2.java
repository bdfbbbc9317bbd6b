package it.ixretro.model.welcomeapp;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of the service catalogue; the list starts empty rather than null, so readers can
 * add services to a new instance.
 */
public class ServicesV2 {
  
  /**
   * Starts empty, but setServices(null) leaves the list null. Only a fresh instance is sure to
   * have a list.
   */
  @SerializedName("services")
  private List<Service> services = new ArrayList<Service>();

   /**
   * Get services
   * @return services
  **/
  public List<Service> getServices() {
    return services;
  }

  /**
   * Stores the given list itself, so later changes made through the caller's reference show up
   * here.
   */
  public void setServices(List<Service> services) {
    this.services = services;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ServicesV2 {\n");
    
    sb.append("  services: ").append(services).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
