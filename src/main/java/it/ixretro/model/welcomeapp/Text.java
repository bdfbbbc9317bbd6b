package it.ixretro.model.welcomeapp;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a card text: the text itself, a color string and a font style (bold, italic,
 * bold_italic).
 */
public class Text {
  
  /**
   * There is no setter for text, so it can only be filled by parsing JSON.
   */
  @SerializedName("text")
  private String text = null;
  @SerializedName("color")
  private String color = null;
  /**
   * The JSON key is camel-case fontStyle. A value other than bold, italic or bold_italic is
   * accepted here without error.
   */
  @SerializedName("fontStyle")
  private String fontStyle = null;

   /**
   * Get text
   * @return text
  **/
  public String getText() {
    return text;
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

   /**
   * Get fontStyle
   * @return fontStyle
  **/
  public String getFontStyle() {
    return fontStyle;
  }

  public void setFontStyle(String fontStyle) {
    this.fontStyle = fontStyle;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class Text {\n");
    
    sb.append("  text: ").append(text).append("\n");
    sb.append("  color: ").append(color).append("\n");
    sb.append("  fontStyle: ").append(fontStyle).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
