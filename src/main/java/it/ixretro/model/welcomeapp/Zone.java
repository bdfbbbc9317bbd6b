package it.ixretro.model.welcomeapp;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one zone with its price and SMS text; value holds a "min-max" range where used.
 */
public class Zone {
  
  @SerializedName("id")
  private Long id = null;
  /**
   * The id of the parent ServiceItem, held as a number; the JSON key is all lowercase.
   */
  @SerializedName("serviceitem")
  private Long serviceitem = null;
  @SerializedName("name")
  private String name = null;
  /**
   * A plain string. For a range such as "10-20", the reader has to split out the two bounds
   * itself.
   */
  @SerializedName("value")
  private String value = null;
  /**
   * Boxed, so a missing price reads null, not 0, and an unpriced zone stays distinct from a free
   * one.
   */
  @SerializedName("price")
  private Double price = null;
  /**
   * Null when absent, so unboxing it while sorting throws for such zones.
   */
  @SerializedName("order")
  private Integer order = null;
  @SerializedName("shape")
  private String shape = null;
  /**
   * The JSON key is smstext, all lowercase.
   */
  @SerializedName("smstext")
  private String smstext = null;

   /**
   * Get id
   * @return id
  **/
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

   /**
   * Get serviceitem
   * @return serviceitem
  **/
  public Long getServiceitem() {
    return serviceitem;
  }

  public void setServiceitem(Long serviceitem) {
    this.serviceitem = serviceitem;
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
   * Get value
   * @return value
  **/
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

   /**
   * Get price
   * @return price
  **/
  public Double getPrice() {
    return price;
  }

  public void setPrice(Double price) {
    this.price = price;
  }

   /**
   * Get order
   * @return order
  **/
  public Integer getOrder() {
    return order;
  }

  public void setOrder(Integer order) {
    this.order = order;
  }

   /**
   * Get shape
   * @return shape
  **/
  public String getShape() {
    return shape;
  }

  public void setShape(String shape) {
    this.shape = shape;
  }

   /**
   * Get smstext
   * @return smstext
  **/
  public String getSmstext() {
    return smstext;
  }

  public void setSmstext(String smstext) {
    this.smstext = smstext;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class Zone {\n");
    
    sb.append("  id: ").append(id).append("\n");
    sb.append("  serviceitem: ").append(serviceitem).append("\n");
    sb.append("  name: ").append(name).append("\n");
    sb.append("  value: ").append(value).append("\n");
    sb.append("  price: ").append(price).append("\n");
    sb.append("  order: ").append(order).append("\n");
    sb.append("  shape: ").append(shape).append("\n");
    sb.append("  smstext: ").append(smstext).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
