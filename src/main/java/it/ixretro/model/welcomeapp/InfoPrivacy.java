package it.ixretro.model.welcomeapp;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the privacy notice: its text and the url of the page.
 */
public class InfoPrivacy {
  
  /**
   * Both are null when absent. The url is kept as given and is not checked here.
   */
  @SerializedName("text")
  private String text = null;
  @SerializedName("url")
  private String url = null;

   /**
   * Get text
   * @return text
  **/
  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

   /**
   * Get url
   * @return url
  **/
  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class InfoPrivacy {\n");
    
    sb.append("  text: ").append(text).append("\n");
    sb.append("  url: ").append(url).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
