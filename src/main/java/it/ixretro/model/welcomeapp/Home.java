package it.ixretro.model.welcomeapp;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Gson model of the home menu: its container and the elements laid out in it.
 */
public class Home {
  
  /**
   * Both fields are null when their keys are absent. An absent elements key gives null, not an
   * empty list.
   */
  @SerializedName("container")
  private Container container = null;
  @SerializedName("elements")
  private List<Element> elements = null;

   /**
   * Get container
   * @return container
  **/
  public Container getContainer() {
    return container;
  }

  public void setContainer(Container container) {
    this.container = container;
  }

   /**
   * Get elements
   * @return elements
  **/
  public List<Element> getElements() {
    return elements;
  }

  public void setElements(List<Element> elements) {
    this.elements = elements;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class Home {\n");
    
    sb.append("  container: ").append(container).append("\n");
    sb.append("  elements: ").append(elements).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
