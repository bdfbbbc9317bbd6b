package it.ixretro.model.welcomeapp;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of an element's place in the grid; absent values read 0.
 */
public class Position {
  
  /**
   * Primitives: a missing key keeps 0, so an absent row or column cannot be told apart from row 0
   * or column 0.
   */
  @SerializedName("row")
  private int row = 0;
  @SerializedName("column")
  private int column = 0;
  /**
   * A missing span also reads 0. What 0 means is up to the code that lays out the grid.
   */
  @SerializedName("span")
  private int span = 0;

   /**
   * Get row
   * @return row
  **/
  public int getRow() {
    return row;
  }

  public void setRow(int row) {
    this.row = row;
  }

   /**
   * Get column
   * @return column
  **/
  public int getColumn() {
    return column;
  }

  public void setColumn(int column) {
    this.column = column;
  }

   /**
   * Get span
   * @return span
  **/
  public int getSpan() {
    return span;
  }

  public void setSpan(int span) {
    this.span = span;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class Position {\n");
    
    sb.append("  row: ").append(row).append("\n");
    sb.append("  column: ").append(column).append("\n");
    sb.append("  span: ").append(span).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
