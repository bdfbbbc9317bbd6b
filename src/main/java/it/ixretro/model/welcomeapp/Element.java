package it.ixretro.model.welcomeapp;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Gson model of one home element; mode is BUTTON or BANNER, state VISIBLE or hidden.
 */
public class Element {
  
  /**
   * Strings rather than enums, so any mode or state sent by the server still parses.
   */
  @SerializedName("mode")
  private String mode = null;
  @SerializedName("state")
  private String state = null;
  /**
   * Null when the JSON has no position. Check before reading row, column or span.
   */
  @SerializedName("position")
  private Position position = null;
  /**
   * Null, not empty, when the JSON has no cards, so check before iterating.
   */
  @SerializedName("cards")
  private List<Card> cards = null;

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
   * Get position
   * @return position
  **/
  public Position getPosition() {
    return position;
  }

  public void setPosition(Position position) {
    this.position = position;
  }

   /**
   * Get cards
   * @return cards
  **/
  public List<Card> getCards() {
    return cards;
  }

  public void setCards(List<Card> cards) {
    this.cards = cards;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class Element {\n");
    
    sb.append("  mode: ").append(mode).append("\n");
    sb.append("  state: ").append(state).append("\n");
    sb.append("  position: ").append(position).append("\n");
    sb.append("  cards: ").append(cards).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
