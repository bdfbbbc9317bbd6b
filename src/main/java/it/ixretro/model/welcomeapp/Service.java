package it.ixretro.model.welcomeapp;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Gson model of one service (ticketing, parking, ztl or recharging) in a city; lat and lon are
 * primitives and read 0 when the JSON omits them.
 */
public class Service {
  
  /**
   * Boxed, so a missing id reads null. ServiceItem.service holds this id, not a reference to this
   * object.
   */
  @SerializedName("id")
  private Long id = null;
  @SerializedName("code")
  private String code = null;
  @SerializedName("name")
  private String name = null;
  @SerializedName("city")
  private String city = null;
  /**
   * Any string parses, so a type outside the four listed in the class comment is not rejected
   * here.
   */
  @SerializedName("type")
  private String type = null;
  @SerializedName("icon")
  private String icon = null;
  /**
   * A missing coordinate reads 0, so a service without a location lands at 0,0 and looks like a
   * real point.
   */
  @SerializedName("lat")
  private double lat = 0;
  @SerializedName("lon")
  private double lon = 0;
  @SerializedName("info")
  private String info = null;
  @SerializedName("web")
  private String web = null;
  @SerializedName("email")
  private String email = null;
  /**
   * Telephone, sms and sender are strings, so a leading + or leading zeros in a number are kept.
   */
  @SerializedName("telephone")
  private String telephone = null;
  @SerializedName("sms")
  private String sms = null;
  @SerializedName("sender")
  private String sender = null;
  /**
   * Null, not empty, when the JSON has no items.
   */
  @SerializedName("items")
  private List<ServiceItem> items = null;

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
   * Get code
   * @return code
  **/
  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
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
   * Get city
   * @return city
  **/
  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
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
   * Get icon
   * @return icon
  **/
  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

   /**
   * Get lat
   * @return lat
  **/
  public double getLat() {
    return lat;
  }

  public void setLat(double lat) {
    this.lat = lat;
  }

   /**
   * Get lon
   * @return lon
  **/
  public double getLon() {
    return lon;
  }

  public void setLon(double lon) {
    this.lon = lon;
  }

   /**
   * Get info
   * @return info
  **/
  public String getInfo() {
    return info;
  }

  public void setInfo(String info) {
    this.info = info;
  }

   /**
   * Get web
   * @return web
  **/
  public String getWeb() {
    return web;
  }

  public void setWeb(String web) {
    this.web = web;
  }

   /**
   * Get email
   * @return email
  **/
  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

   /**
   * Get telephone
   * @return telephone
  **/
  public String getTelephone() {
    return telephone;
  }

  public void setTelephone(String telephone) {
    this.telephone = telephone;
  }

   /**
   * Get sms
   * @return sms
  **/
  public String getSms() {
    return sms;
  }

  public void setSms(String sms) {
    this.sms = sms;
  }

   /**
   * Get sender
   * @return sender
  **/
  public String getSender() {
    return sender;
  }

  public void setSender(String sender) {
    this.sender = sender;
  }

   /**
   * Get items
   * @return items
  **/
  public List<ServiceItem> getItems() {
    return items;
  }

  public void setItems(List<ServiceItem> items) {
    this.items = items;
  }


  /**
   * Prints items too, so each ServiceItem shows in full, with its Duration and InfoZone.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class Service {\n");
    
    sb.append("  id: ").append(id).append("\n");
    sb.append("  code: ").append(code).append("\n");
    sb.append("  name: ").append(name).append("\n");
    sb.append("  city: ").append(city).append("\n");
    sb.append("  type: ").append(type).append("\n");
    sb.append("  icon: ").append(icon).append("\n");
    sb.append("  lat: ").append(lat).append("\n");
    sb.append("  lon: ").append(lon).append("\n");
    sb.append("  info: ").append(info).append("\n");
    sb.append("  web: ").append(web).append("\n");
    sb.append("  email: ").append(email).append("\n");
    sb.append("  telephone: ").append(telephone).append("\n");
    sb.append("  sms: ").append(sms).append("\n");
    sb.append("  sender: ").append(sender).append("\n");
    sb.append("  items: ").append(items).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
