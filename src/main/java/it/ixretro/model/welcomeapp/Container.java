/*
 * Grid-level menu settings: background, column count and state. Gson binds them to the same-named
 * JSON keys, and all are null by default.
 */
package it.ixretro.model.welcomeapp;

import com.google.gson.annotations.SerializedName;

public class Container {
  
  @SerializedName("background")
  private Background background = null;
  /**
   * Boxed, so an absent count is null. CreateMenuUILayout passes it straight to GridLayoutManager,
   * where a null fails on unboxing.
   */
  @SerializedName("columns")
  private Integer columns = null;
  @SerializedName("state")
  private String state = null;

   /**
   * Get background
   * @return background
  **/
  public Background getBackground() {
    return background;
  }

  public void setBackground(Background background) {
    this.background = background;
  }

   /**
   * Get columns
   * @return columns
  **/
  public Integer getColumns() {
    return columns;
  }

  public void setColumns(Integer columns) {
    this.columns = columns;
  }

   /**
   * Get state
   * @return state
  **/
  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class Container {\n");
    
    sb.append("  background: ").append(background).append("\n");
    sb.append("  columns: ").append(columns).append("\n");
    sb.append("  state: ").append(state).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
