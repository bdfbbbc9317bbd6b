package it.ixretro.model.welcomeapp;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a background: an image path and a color string, either may be null.
 */
public class Background {
  
  /**
   * Both fields start null, so a key missing from the JSON reads as null.
   */
  @SerializedName("image")
  private String image = null;
  /**
   * The color is kept as the raw string; this class never parses or checks it.
   */
  @SerializedName("color")
  private String color = null;

   /**
   * Get image
   * @return image
  **/
  public String getImage() {
    return image;
  }

  public void setImage(String image) {
    this.image = image;
  }

   /**
   * Get color
   * @return color
  **/
  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class Background {\n");
    
    sb.append("  image: ").append(image).append("\n");
    sb.append("  color: ").append(color).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
