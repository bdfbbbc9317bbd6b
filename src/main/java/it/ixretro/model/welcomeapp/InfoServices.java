/*
 * A Gson-bound record of service information: five strings named assets, costmsg, faq, name and
 * tec, plus an InfoPrivacy value under privacy. Each field maps from the same-named JSON key and
 * is null by default. Getters and setters pass values straight through.
 */
package it.ixretro.model.welcomeapp;

import com.google.gson.annotations.SerializedName;

public class InfoServices {
  
  @SerializedName("assets")
  private String assets = null;
  @SerializedName("costmsg")
  private String costmsg = null;
  @SerializedName("faq")
  private String faq = null;
  @SerializedName("name")
  private String name = null;
  /**
   * The only field that isn't a string; toString prints it through its own toString.
   */
  @SerializedName("privacy")
  private InfoPrivacy privacy = null;
  @SerializedName("tec")
  private String tec = null;

   /**
   * Get assets
   * @return assets
  **/
  public String getAssets() {
    return assets;
  }

  public void setAssets(String assets) {
    this.assets = assets;
  }

   /**
   * Get costmsg
   * @return costmsg
  **/
  public String getCostmsg() {
    return costmsg;
  }

  public void setCostmsg(String costmsg) {
    this.costmsg = costmsg;
  }

   /**
   * Get faq
   * @return faq
  **/
  public String getFaq() {
    return faq;
  }

  public void setFaq(String faq) {
    this.faq = faq;
  }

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
   * Get privacy
   * @return privacy
  **/
  public InfoPrivacy getPrivacy() {
    return privacy;
  }

  public void setPrivacy(InfoPrivacy privacy) {
    this.privacy = privacy;
  }

   /**
   * Get tec
   * @return tec
  **/
  public String getTec() {
    return tec;
  }

  public void setTec(String tec) {
    this.tec = tec;
  }


  /**
   * Builds a multi-line dump in field order, printing nulls as null and embedding the privacy
   * value as its own toString renders it.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class InfoServices {\n");
    
    sb.append("  assets: ").append(assets).append("\n");
    sb.append("  costmsg: ").append(costmsg).append("\n");
    sb.append("  faq: ").append(faq).append("\n");
    sb.append("  name: ").append(name).append("\n");
    sb.append("  privacy: ").append(privacy).append("\n");
    sb.append("  tec: ").append(tec).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
