/*
 * Holds an action as two strings, launch and mode, which Gson maps from the same-named JSON keys.
 * Both start null.
 */
package it.ixretro.model.welcomeapp;

import com.google.gson.annotations.SerializedName;

public class Action {
  
  @SerializedName("launch")
  private String launch = null;
  @SerializedName("mode")
  private String mode = null;
  
   /**
   * Get launch
   * @return launch
  **/
  public String getLaunch() {
    return launch;
  }

  public void setLaunch(String launch) {
    this.launch = launch;
  }

   /**
   * Get mode
   * @return mode
  **/
  public String getMode() {
    return mode;
  }

  public void setMode(String mode) {
    this.mode = mode;
  }


  /**
   * Prints each field on its own line; a null prints as null.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class Action {\n");
    
    sb.append("  launch: ").append(launch).append("\n");
    sb.append("  mode: ").append(mode).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
