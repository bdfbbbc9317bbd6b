/*
 * Wraps the list of ImsiLimit entries under the JSON key limits. The list is null until it is set
 * or deserialized.
 */
package it.ixretro.model.welcomeapp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ImsiLimits {
  
  @SerializedName("limits")
  private List<ImsiLimit> limits = null;

   /**
   * Get limits
   * @return limits
  **/
  public List<ImsiLimit> getLimits() {
    return limits;
  }

  public void setLimits(List<ImsiLimit> limits) {
    this.limits = limits;
  }


  /**
   * The list prints through its own toString, which calls each ImsiLimit's toString in turn.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ImsiLimits {\n");
    
    sb.append("  limits: ").append(limits).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
