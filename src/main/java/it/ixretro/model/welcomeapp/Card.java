/*
 * Data holder for one menu card: an action, a background, logo and state strings, and two Text
 * fields for title and description. Gson binds each field to the JSON key of the same name. Every
 * field starts null, and the menu parser in CreateMenuUILayout fills only action, background, logo
 * and state, so title and description can stay null.
 */
package it.ixretro.model.welcomeapp;

import com.google.gson.annotations.SerializedName;

public class Card {
  
  @SerializedName("action")
  private Action action = null;
  @SerializedName("background")
  private Background background = null;
  @SerializedName("description")
  private Text description = null;
  @SerializedName("logo")
  private String logo = null;
  @SerializedName("state")
  private String state = null;
  @SerializedName("title")
  private Text title = null;

   /**
   * Get action
   * @return action
  **/
  public Action getAction() {
    return action;
  }

  public void setAction(Action action) {
    this.action = action;
  }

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
   * Get description
   * @return description
  **/
  public Text getDescription() {
    return description;
  }

  public void setDescription(Text description) {
    this.description = description;
  }

   /**
   * Get logo
   * @return logo
  **/
  public String getLogo() {
    return logo;
  }

  public void setLogo(String logo) {
    this.logo = logo;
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

   /**
   * Get title
   * @return title
  **/
  public Text getTitle() {
    return title;
  }

  public void setTitle(Text title) {
    this.title = title;
  }


  /**
   * Nested values print through their own toString, so their multi-line output is embedded as is;
   * nulls print as null.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class Card {\n");
    
    sb.append("  action: ").append(action).append("\n");
    sb.append("  background: ").append(background).append("\n");
    sb.append("  description: ").append(description).append("\n");
    sb.append("  logo: ").append(logo).append("\n");
    sb.append("  state: ").append(state).append("\n");
    sb.append("  title: ").append(title).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
