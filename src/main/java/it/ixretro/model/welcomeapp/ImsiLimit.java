/*
 * A Gson-bound record of four integer limits, minsid, maxsid, minsn and maxsn, plus a type string.
 * Each is read from the JSON key of the same name. The setters store values as given and do not
 * compare the min and max values.
 */
package it.ixretro.model.welcomeapp;

import com.google.gson.annotations.SerializedName;

public class ImsiLimit {
  
  /**
   * Boxed Integers, so a key missing from the JSON leaves null rather than 0. Callers must check
   * for null before unboxing.
   */
  @SerializedName("maxsid")
  private Integer maxsid = null;
  @SerializedName("maxsn")
  private Integer maxsn = null;
  @SerializedName("minsid")
  private Integer minsid = null;
  @SerializedName("minsn")
  private Integer minsn = null;
  @SerializedName("type")
  private String type = null;

   /**
   * Get maxsid
   * @return maxsid
  **/
  public Integer getMaxsid() {
    return maxsid;
  }

  public void setMaxsid(Integer maxsid) {
    this.maxsid = maxsid;
  }

   /**
   * Get maxsn
   * @return maxsn
  **/
  public Integer getMaxsn() {
    return maxsn;
  }

  public void setMaxsn(Integer maxsn) {
    this.maxsn = maxsn;
  }

   /**
   * Get minsid
   * @return minsid
  **/
  public Integer getMinsid() {
    return minsid;
  }

  public void setMinsid(Integer minsid) {
    this.minsid = minsid;
  }

   /**
   * Get minsn
   * @return minsn
  **/
  public Integer getMinsn() {
    return minsn;
  }

  public void setMinsn(Integer minsn) {
    this.minsn = minsn;
  }

   /**
   * Get type
   * @return type
  **/
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }


  /**
   * Prints every field on its own line, in declaration order; nulls print as null.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ImsiLimit {\n");
    
    sb.append("  maxsid: ").append(maxsid).append("\n");
    sb.append("  maxsn: ").append(maxsn).append("\n");
    sb.append("  minsid: ").append(minsid).append("\n");
    sb.append("  minsn: ").append(minsn).append("\n");
    sb.append("  type: ").append(type).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
